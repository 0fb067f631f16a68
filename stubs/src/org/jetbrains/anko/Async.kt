// Stand-in for Anko's doAsync/uiThread (Anko is not served by any registry here): only the members
// the app calls.
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

private val background = Executors.newCachedThreadPool { Thread(it, "anko-async").apply { isDaemon = true } }
private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

/** What a doAsync block runs in: it keeps the receiver for uiThread (a name no caller uses). */
class AnkoAsyncContext<T> internal constructor(internal val ankoReceiver: T)

/** Runs [task] on a background thread; an exception goes to that thread's uncaught handler. */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit) {
    val context = AnkoAsyncContext(this)
    background.execute { context.task() }
}

/** Posts [f] to the main looper (runs it at once when already on the main thread). */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) f(ankoReceiver) else mainHandler.post { f(ankoReceiver) }
}
