// Stand-in for FirebaseUI's IdpResponse (not served by any registry here): only the members the app
// calls.
package com.firebase.ui.auth

import android.content.Intent

class IdpResponse private constructor(val error: FirebaseUiException?) {
    companion object {
        /** Extra (Int, an ErrorCodes value) of a failed sign-in's result Intent. */
        const val EXTRA_ERROR_CODE = "com.firebase.ui.auth.ERROR_CODE"

        /** Null when the flow was left without a result (the stand-in screen never fails). */
        @JvmStatic
        fun fromResultIntent(intent: Intent?): IdpResponse? =
            if (intent != null && intent.hasExtra(EXTRA_ERROR_CODE)) {
                IdpResponse(FirebaseUiException(intent.getIntExtra(EXTRA_ERROR_CODE, ErrorCodes.UNKNOWN_ERROR)))
            } else {
                null
            }
    }
}
