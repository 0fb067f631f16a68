// Stand-in for FirebaseUI's AuthUI (not served by any registry here): the sign-in intent opens
// StandInSignInActivity; only the members the app calls.
package com.firebase.ui.auth

import android.app.ActivityThread
import android.content.Context
import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth

class AuthUI private constructor() {

    class IdpConfig internal constructor(val providerId: String) {
        open class Builder internal constructor(private val providerId: String) {
            fun build() = IdpConfig(providerId)
        }

        class GoogleBuilder : Builder("google.com")
        class FacebookBuilder : Builder("facebook.com")
        class PhoneBuilder : Builder("phone")
    }

    /** Only the theme reaches the stand-in screen; providers, logo and URLs are accepted and unused. */
    class SignInIntentBuilder internal constructor() {
        private var theme = 0

        fun setAvailableProviders(providers: List<IdpConfig>) = this
        fun setLogo(logo: Int) = this
        fun setTheme(theme: Int) = apply { this.theme = theme }
        fun setTosAndPrivacyPolicyUrls(tosUrl: String, privacyPolicyUrl: String) = this

        /** The stand-in has no app handle of its own, so it takes the process's Application. */
        fun build(): Intent = Intent(ActivityThread.currentApplication(), StandInSignInActivity::class.java)
            .putExtra(StandInSignInActivity.EXTRA_THEME, theme)
    }

    fun createSignInIntentBuilder() = SignInIntentBuilder()

    /** Forgets the current account; listeners on the Task run on the main thread. */
    fun signOut(context: Context): Task<Void> {
        FirebaseAuth.getInstance().currentUser = null
        return Tasks.forResult<Void>(null)
    }

    companion object {
        private val instance = AuthUI()

        @JvmStatic
        fun getInstance() = instance
    }
}
