// Stand-in for android.arch.paging's DataSource (the paging library is not served by any registry
// here): a small working replacement with only the members the app and the stand-in use.
package android.arch.paging

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

abstract class DataSource<Key, Value> {
    private val invalid = AtomicBoolean()
    private val invalidatedCallbacks = CopyOnWriteArrayList<() -> Unit>()

    val isInvalid: Boolean get() = invalid.get()

    /** [callback] runs once, on the thread that calls [invalidate]. */
    fun addInvalidatedCallback(callback: () -> Unit) {
        invalidatedCallbacks.add(callback)
    }

    /** Marks this source stale: lists built on it stop loading and a fresh source is created. */
    fun invalidate() {
        if (invalid.compareAndSet(false, true)) invalidatedCallbacks.forEach { it() }
    }

    abstract class Factory<Key, Value> {
        abstract fun create(): DataSource<Key, Value>
    }
}
