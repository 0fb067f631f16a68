/*
 * Entry screen that either restores an existing Firebase session or starts FirebaseUI sign-in,
 * then looks up the backend profile for the signed-in uid. A found profile is cached in
 * preferences and the app moves on to MainActivity. A missing profile opens EditProfileActivity to
 * complete the data, and returning from that screen starts another lookup.
 */
package app.taltalix.activities

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Toast

import app.taltalix.R
import app.taltalix.commands.NotifyEvents
import app.taltalix.helpers.PreferenceHelper
import app.taltalix.helpers.UsersHelper

import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.ErrorCodes
import com.firebase.ui.auth.IdpResponse
import com.google.firebase.auth.FirebaseAuth

import org.jetbrains.anko.startActivity

class LoginActivity : BaseActivity() {

    companion object {
        /**
         * Intent extra key set to true when the edit screen is opened because the profile lookup
         * failed.
         */
        const val COMPLETE_USER_DATA = "COMPLETE_USER_DATA"
        /**
         * Distinct request codes let onActivityResult tell the edit screen's return apart from the
         * sign-in return.
         */
        private const val RC_NEW_USER = 100
        private const val RC_SIGN_IN = 200
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)

        // No path in this class hides the spinner.
        showProgressBar()

        // Notification channels exist only from API 26, so creating them is skipped on older
        // devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotifyEvents(this).createChannels()
        }
        // Initialize authentication session. Try to restore an existing user session from storage.
        if (FirebaseAuth.getInstance().currentUser != null) {
            loadUser()
        } else {
            signIn()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            RC_SIGN_IN -> {
                when (resultCode) {
                    RESULT_OK -> {
                        loadUser()
                    }
                    else -> {
                        // A null IdpResponse ends handling with no message shown.
                        val response = IdpResponse.fromResultIntent(data) ?: return

                        // Only network errors and unknown errors show a toast; any other error
                        // code is ignored.
                        when {
                            response.error!!.errorCode == ErrorCodes.NO_NETWORK -> {
                                val toast = Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT)
                                toast.show()
                            }

                            response.error!!.errorCode == ErrorCodes.UNKNOWN_ERROR -> {
                                val toast = Toast.makeText(this, R.string.fui_general_error, Toast.LENGTH_SHORT)
                                toast.show()
                            }
                        }
                    }
                }
            }
            RC_NEW_USER -> {
                // The lookup is retried regardless of the result code, so a profile that is still
                // missing opens the edit screen again.
                loadUser()
            }
        }
    }

    private fun loadUser() {
        val uid = FirebaseAuth.getInstance().currentUser!!.uid

        retrieveUser(uid, { user ->
            UsersHelper.checkMessagingToken(user)

            // Store the current profile
            val preferences = PreferenceHelper(this)
            preferences.saveMyProfile(user)

            startActivity<MainActivity>()
            // finish removes login from the back stack, and the zero animations make the switch
            // appear instant.
            finish()
            overridePendingTransition(0, 0)

        }, {
            // If the profile can't be retrieved, ask the user to complete it.
            val intent = Intent(this, EditProfileActivity::class.java)
            intent.putExtra(COMPLETE_USER_DATA, true)

            // Started for a result so that returning from the edit screen reaches onActivityResult
            // with RC_NEW_USER.
            startActivityForResult(intent, RC_NEW_USER)
        })
    }

    /**
     * Sign in with FirebaseUI.
     */
    private fun signIn() {
        // FirebaseUI configuration

        // Configuring FirebaseUI to its settings and to build a sign-in intent.
        val providers = listOf(AuthUI.IdpConfig.GoogleBuilder().build(),
                AuthUI.IdpConfig.FacebookBuilder().build(),
                AuthUI.IdpConfig.PhoneBuilder().build())

        // Create and launch sign-in intent.
        startActivityForResult(
                AuthUI.getInstance()
                        .createSignInIntentBuilder()
                        .setAvailableProviders(providers)
                        .setLogo(R.drawable.login_logo)
                        .setTheme(R.style.LoginTheme)
                        .setTosAndPrivacyPolicyUrls("https://legal.example/terms-of-service.pdf",
                                "https://legal.example/privacy-policy.pdf")
                        .build(),
                RC_SIGN_IN)
    }
}
