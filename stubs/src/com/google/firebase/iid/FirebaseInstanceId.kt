// Stand-in for Firebase's FirebaseInstanceId (not served by any registry here): a push token made
// once per process; only the members the app calls.
package com.google.firebase.iid

import java.util.UUID

class FirebaseInstanceId private constructor() {
    val token: String? = UUID.randomUUID().toString()

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance() = instance
    }
}
