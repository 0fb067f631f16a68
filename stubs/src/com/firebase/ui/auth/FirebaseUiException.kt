// Stand-in for FirebaseUI's FirebaseUiException (not served by any registry here): only the members
// the app calls.
package com.firebase.ui.auth

class FirebaseUiException(val errorCode: Int) : Exception("Sign-in error $errorCode")
