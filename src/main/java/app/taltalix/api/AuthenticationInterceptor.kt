package app.taltalix.api

import com.google.firebase.auth.FirebaseAuth
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.Response

class AuthenticationInterceptor() : Interceptor  {
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()

        var jwtToken = StringBuilder()
        var failure: Exception? = null

        // intercept must return a response, so the latch makes this call wait for the asynchronous
        // token listener.
        val signal = CountDownLatch(1)

        // Passing true forces a token refresh rather than reusing a cached one.
        FirebaseAuth.getInstance().currentUser!!.getIdToken(true).addOnCompleteListener {
            if (it.isSuccessful) {
                jwtToken.append(it.result!!.token)
                signal.countDown()
            } else {
                // Kept for the calling thread: thrown here it would crash the main thread.
                failure = it.exception
                signal.countDown()
            }
        }

        // Wait for the fresh ID token, at most 30 seconds; a failed or late refresh fails the
        // request.
        if (!signal.await(30, TimeUnit.SECONDS)) throw IOException("ID token not received")
        failure?.let { throw IOException(it) }

        val request = original.newBuilder()
                .header("X-Authorization", jwtToken.toString())
                .build()

        return chain.proceed(request)
    }
}
