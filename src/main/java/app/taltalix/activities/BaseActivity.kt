/*
 * Base screen that loads the stored profile into currentUser on creation, fetches users from the
 * API off the main thread, and shows or hides a progress bar. retrieveUser runs the blocking
 * request on a background thread and passes the outcome to callbacks on the UI thread. The
 * progress bar helpers need the layout to contain a view with id progress_bar.
 */
package app.taltalix.activities

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.ProgressBar

import app.taltalix.R
import app.taltalix.api.TaltalixService
import app.taltalix.api.User
import app.taltalix.helpers.PreferenceHelper

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.find
import org.jetbrains.anko.uiThread

open class BaseActivity : AppCompatActivity() {

    protected val apiService: TaltalixService = TaltalixService.create()

    lateinit var currentUser: User

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set right after super.onCreate, so subclass code that runs after their own
        // super.onCreate call can read currentUser.
        currentUser = PreferenceHelper(this).getMyProfile()
    }

    /**
     * The uid default reads the firebase_uid intent extra at call time. The default failure
     * callback throws on the UI thread, so callers that can see a failed lookup should pass their
     * own.
     */
    fun retrieveUser(uid: String = intent.getStringExtra("firebase_uid"),
                     onSuccess: (User) -> Unit = {},
                     onFailure: () -> Unit = { throw RuntimeException("Can not retrieve user (uid=$uid)") }) {
        doAsync {
            val response = apiService.getUser(uid).execute()
            uiThread {
                if (response.isSuccessful) {
                    // A successful response is asserted to have a body; a null body throws instead
                    // of reaching onSuccess.
                    onSuccess(response.body()!!)
                } else {
                    onFailure()
                }
            }
        }
    }
    
    fun showProgressBar() {
        find<ProgressBar>(R.id.progress_bar).visibility = VISIBLE
    }

    fun hideProgressBar() {
        find<ProgressBar>(R.id.progress_bar).visibility = GONE
    }
}
