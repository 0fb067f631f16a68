// Stand-in for Firebase Authentication's FirebaseAuth (not served by any registry here): the
// signed-in account lives in memory for the process; only the members the app calls.
package com.google.firebase.auth

class FirebaseAuth private constructor() {
    /** Set by the stand-in sign-in screen, cleared by AuthUI.signOut. */
    @Volatile
    var currentUser: FirebaseUser? = null
        internal set

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }
}
