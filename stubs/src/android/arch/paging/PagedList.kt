// Stand-in for android.arch.paging's PagedList (the paging library is not served by any registry
// here): a small working replacement that loads forward only, without placeholders.
package android.arch.paging

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

/**
 * The items loaded so far from one data source. Changed only on the main thread; loads run on a
 * background thread.
 */
class PagedList<T> private constructor(
    private val source: PageKeyedDataSource<Any?, T>,
    val config: Config
) : AbstractList<T>() {
    private val items = ArrayList<T>()
    private var nextKey: Any? = null
    private var loading = false

    /** Set by the adapter showing this list. */
    internal var onInserted: ((position: Int, count: Int) -> Unit)? = null

    override val size: Int get() = items.size

    override fun get(index: Int): T = items[index]

    /** Asks for the next page when [index] is within one page of the end of what is loaded. */
    fun loadAround(index: Int) {
        val key = nextKey
        if (loading || key == null || source.isInvalid || index < size - config.pageSize) return
        loading = true
        background.execute {
            source.loadAfter(PageKeyedDataSource.LoadParams(key, config.pageSize), PageKeyedDataSource.LoadCallback { data, next ->
                main.post {
                    loading = false
                    if (!source.isInvalid) append(data, next)
                }
            })
        }
    }

    private fun append(data: List<T>, next: Any?) {
        nextKey = next
        val start = items.size
        items.addAll(data)
        if (data.isNotEmpty()) onInserted?.invoke(start, data.size)
    }

    class Config internal constructor(@JvmField val pageSize: Int, @JvmField val enablePlaceholders: Boolean) {
        class Builder {
            private var pageSize = 20
            private var enablePlaceholders = true

            fun setPageSize(pageSize: Int) = apply { this.pageSize = pageSize }

            /** Kept for callers; without a total count there are never placeholders. */
            fun setEnablePlaceholders(enablePlaceholders: Boolean) = apply { this.enablePlaceholders = enablePlaceholders }

            fun build() = Config(pageSize, enablePlaceholders)
        }
    }

    internal companion object {
        private val background = Executors.newCachedThreadPool { Thread(it, "paging").apply { isDaemon = true } }
        private val main by lazy { Handler(Looper.getMainLooper()) }

        /**
         * Creates a source with [factory] and loads its first page, both on a background thread;
         * [onLoaded] gets the list on the main thread, unless the source was invalidated first.
         */
        @Suppress("UNCHECKED_CAST")
        fun <K, V> load(factory: DataSource.Factory<K, V>, config: Config, onLoaded: (PagedList<V>, DataSource<K, V>) -> Unit) {
            background.execute {
                val source = factory.create()
                val list = PagedList(source as PageKeyedDataSource<Any?, V>, config)
                source.loadInitial(PageKeyedDataSource.LoadInitialParams(config.pageSize), PageKeyedDataSource.LoadInitialCallback { data, next ->
                    main.post {
                        list.append(data, next)
                        if (!source.isInvalid) onLoaded(list, source)
                    }
                })
            }
        }
    }
}
