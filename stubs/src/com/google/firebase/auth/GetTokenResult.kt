// Stand-in for Firebase Authentication's GetTokenResult (not served by any registry here): only the
// members the app calls.
package com.google.firebase.auth

class GetTokenResult internal constructor(val token: String?)
