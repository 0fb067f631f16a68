// Stand-in for android.arch.paging's PagedListAdapter (the paging library is not served by any
// registry here): a small working replacement, a real RecyclerView.Adapter.
package android.arch.paging

import android.support.v7.util.DiffUtil
import android.support.v7.widget.RecyclerView

abstract class PagedListAdapter<T : Any, VH : RecyclerView.ViewHolder>(
    private val diffCallback: DiffUtil.ItemCallback<T>
) : RecyclerView.Adapter<VH>() {
    private var list: PagedList<T>? = null

    override fun getItemCount() = list?.size ?: 0

    /** Also asks the list for its next page when [position] is near the end of what is loaded. */
    protected fun getItem(position: Int): T? {
        val current = list ?: return null
        current.loadAround(position)
        return current[position]
    }

    /** Shows [pagedList]; rows are diffed against the previous list. Main thread only. */
    fun submitList(pagedList: PagedList<T>?) {
        val old = list
        if (pagedList === old) return
        old?.onInserted = null
        list = pagedList
        pagedList?.onInserted = { position, count -> notifyItemRangeInserted(position, count) }
        if (old == null || pagedList == null) {
            notifyDataSetChanged()
            return
        }
        val oldItems = old.toList()
        val newItems = pagedList.toList()
        DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = oldItems.size
            override fun getNewListSize() = newItems.size
            override fun areItemsTheSame(oldPosition: Int, newPosition: Int) =
                diffCallback.areItemsTheSame(oldItems[oldPosition], newItems[newPosition])
            override fun areContentsTheSame(oldPosition: Int, newPosition: Int) =
                diffCallback.areContentsTheSame(oldItems[oldPosition], newItems[newPosition])
        }).dispatchUpdatesTo(this)
    }
}
