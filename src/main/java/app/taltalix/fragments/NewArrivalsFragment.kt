/*
 * Shows a two-column grid of users that the paging library loads ten at a time, with
 * pull-to-refresh. The fragment keeps one data source factory, so the refresh listener and
 * onResume can both reach the current data source through the factory's mutableLiveData.
 * Invalidating that data source makes the LivePagedList build a new list. The observer then passes
 * the new list to the adapter and stops the refresh spinner.
 */
package app.taltalix.fragments

import android.arch.lifecycle.Observer
import android.arch.paging.LivePagedListBuilder
import android.arch.paging.PagedList
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import app.taltalix.R
import app.taltalix.adapters.UserAdapter
import app.taltalix.api.User
import app.taltalix.api.UserDataSourceFactory

class NewArrivalsFragment : Fragment() {
    private lateinit var rootView: View
    private val factory = UserDataSourceFactory()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_new_arrivals, container, false)
        val adapter = UserAdapter(rootView.context)

        rootView.findViewById<RecyclerView>(R.id.new_users).apply {
            layoutManager = GridLayoutManager(this@NewArrivalsFragment.context, 2)
            this.adapter = adapter
        }

        // With placeholders enabled, the adapter can be told the full list size while items not
        // yet loaded are null.
        val config = PagedList.Config.Builder()
            .setPageSize(10)
            .setEnablePlaceholders(true)
            .build()

        val livePagedList = LivePagedListBuilder(factory, config).build()
        val layout = rootView.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)

        layout.apply {
            // Observing on the view lifecycle owner drops the observer when the view is destroyed,
            // so a recreated view does not stack observers.
            livePagedList.observe(
                this@NewArrivalsFragment.viewLifecycleOwner,
                Observer<PagedList<User>> { pagedList ->
                    adapter.submitList(pagedList)
                    // Clearing isRefreshing here ends the swipe spinner only once the reloaded
                    // list has arrived.
                    isRefreshing = false
                }
            )
            setColorSchemeResources(R.color.colorPrimaryDark)
            // Invalidating the current data source leads to a new PagedList, which reaches the
            // observer above.
            setOnRefreshListener { factory.mutableLiveData.value!!.invalidate() }
        }
        return rootView
    }

    override fun onResume() {
        // The null check skips invalidation while the factory holds no data source.
        if (factory.mutableLiveData.value != null) {
            factory.mutableLiveData.value!!.invalidate()
        }
        super.onResume()
    }

    companion object {
        fun newInstance() = NewArrivalsFragment()
    }
}
