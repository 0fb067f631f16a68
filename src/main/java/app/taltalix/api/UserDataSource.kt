/*
 * Loads users page by page for the Paging library, fetching numbered pages from the service on a
 * background thread through doAsync. loadInitial asks for page 1 and hands over 2 as the next key,
 * and each loadAfter asks for its key's page and hands over key + 1, so keys count pages upward.
 * loadBefore never loads anything. networkState reports every load and initialLoad only the first,
 * and an IOException or an unsuccessful response posts an error state instead of calling the
 * callback.
 */
package app.taltalix.api

import android.arch.lifecycle.MutableLiveData
import android.arch.paging.PageKeyedDataSource

import java.io.IOException

import org.jetbrains.anko.doAsync

//we want to get our information using Long
class UserDataSource : PageKeyedDataSource<Long, User>() {
    private val networkState = MutableLiveData<NetworkState>()
    //state of the initial load
    private val initialLoad = MutableLiveData<NetworkState>()
    private val apiService = TaltalixService.Factory.create()

    override fun loadInitial(params: LoadInitialParams<Long>, callback: LoadInitialCallback<Long, User>) {
        // The work runs off the main thread, which is why every state change uses postValue rather
        // than setValue.
        doAsync {
            // A failed request (no network, a timeout) posts an error state, as an error answer does.
            val response = try {
                apiService.getUsers(1).execute()
            } catch (e: IOException) {
                val state = NetworkState.error(e.message)
                networkState.postValue(state)
                initialLoad.postValue(state)
                return@doAsync
            }
            if (response.isSuccessful) {
                // A null previous key tells the pager there is nothing before page 1, and 2 is the
                // key the first loadAfter receives.
                callback.onResult(response.body()!!, null, 2)
                initialLoad.postValue(NetworkState.LOADED)
                networkState.postValue(NetworkState.LOADED)
            } else {
                val state = NetworkState.error(response.message())
                networkState.postValue(state)
                initialLoad.postValue(state)
            }
        }
    }

    override fun loadAfter(params: LoadParams<Long>, callback: LoadCallback<Long, User>) {
        doAsync {
            val response = try {
                // The Long key is narrowed to the Int page number, so key 3 fetches page 3.
                apiService.getUsers(params.key.toInt()).execute()
            } catch (e: IOException) {
                networkState.postValue(NetworkState.error(e.message))
                return@doAsync
            }
            if(response.isSuccessful) {
                // Having loaded page 2, this passes 3 as the key for the next call.
                callback.onResult(response.body()!!, params.key + 1)
                networkState.postValue(NetworkState.LOADED)
            } else {
                networkState.postValue(NetworkState.error(response.message()))
            }
        }
    }

    override fun loadBefore(params: LoadParams<Long>, callback: LoadCallback<Long, User>) {
        // The callback is never called, so no earlier page is ever added.
        return //never load before because we will be always loading next page
    }

}
