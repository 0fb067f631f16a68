/*
 * Makes a fresh UserDataSource each time the Paging library asks, and publishes it through
 * mutableLiveData so observers can reach the current source.
 */
package app.taltalix.api

import android.arch.lifecycle.MutableLiveData
import android.arch.paging.DataSource

class UserDataSourceFactory: DataSource.Factory<Long, User>() {

    val mutableLiveData = MutableLiveData<UserDataSource>()

    override fun create(): DataSource<Long, User> {
        //means we will create a new datasource here
        val userDataSource = UserDataSource()
        mutableLiveData.postValue(userDataSource)
        return userDataSource
    }

}
