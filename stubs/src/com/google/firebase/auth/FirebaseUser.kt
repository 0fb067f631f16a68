// Stand-in for Firebase Authentication's FirebaseUser (not served by any registry here): only the
// members the app calls.
package com.google.firebase.auth

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseUser internal constructor(
    val uid: String,
    val email: String?,
    val displayName: String?,
    val photoUrl: Uri?
) {
    /**
     * The token is the uid itself: the backend replacement knows the caller by it. Listeners on
     * the returned Task run on the main thread.
     */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = Tasks.forResult(GetTokenResult(uid))
}
