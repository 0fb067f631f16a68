// Stand-in for android.arch.paging's LivePagedListBuilder (the paging library is not served by any
// registry here): a small working replacement on the real android.arch.lifecycle.LiveData.
package android.arch.paging

import android.arch.lifecycle.LiveData

class LivePagedListBuilder<Key, Value>(
    private val factory: DataSource.Factory<Key, Value>,
    private val config: PagedList.Config
) {
    /**
     * Once observed, delivers the first page; each invalidate() of the current source delivers a
     * new list loaded again from the first page.
     */
    fun build(): LiveData<PagedList<Value>> = object : LiveData<PagedList<Value>>() {
        private var started = false

        override fun onActive() {
            if (!started) {
                started = true
                load()
            }
        }

        private fun load() {
            PagedList.load(factory, config) { list, source ->
                source.addInvalidatedCallback { load() }
                value = list
            }
        }
    }
}
