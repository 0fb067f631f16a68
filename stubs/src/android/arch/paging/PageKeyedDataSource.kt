// Stand-in for android.arch.paging's PageKeyedDataSource (the paging library is not served by any
// registry here): a small working replacement with only the members the app uses.
package android.arch.paging

/** A source whose pages are found by keys that each page hands out for its neighbours. */
abstract class PageKeyedDataSource<Key, Value> : DataSource<Key, Value>() {

    class LoadInitialParams<Key> internal constructor(@JvmField val requestedLoadSize: Int)

    class LoadParams<Key> internal constructor(@JvmField val key: Key, @JvmField val requestedLoadSize: Int)

    /** May be called on any thread. */
    class LoadInitialCallback<Key, Value> internal constructor(
        private val deliver: (List<Value>, Key?) -> Unit
    ) {
        fun onResult(data: List<Value>, previousPageKey: Key?, nextPageKey: Key?) = deliver(data, nextPageKey)
    }

    /** May be called on any thread. */
    class LoadCallback<Key, Value> internal constructor(private val deliver: (List<Value>, Key?) -> Unit) {
        fun onResult(data: List<Value>, adjacentPageKey: Key?) = deliver(data, adjacentPageKey)
    }

    abstract fun loadInitial(params: LoadInitialParams<Key>, callback: LoadInitialCallback<Key, Value>)

    abstract fun loadBefore(params: LoadParams<Key>, callback: LoadCallback<Key, Value>)

    abstract fun loadAfter(params: LoadParams<Key>, callback: LoadCallback<Key, Value>)
}
