// Stand-in for FirebaseUI's ErrorCodes (not served by any registry here): only the codes the app
// reads.
package com.firebase.ui.auth

object ErrorCodes {
    const val UNKNOWN_ERROR = 0
    const val NO_NETWORK = 1
}
