/*
 * Describes a load's status, with shared LOADED and LOADING values and error(msg) building FAILED
 * states.
 */
package app.taltalix.api

data class NetworkState(val status: Status, val msg: String? = null) {
    companion object {
        val LOADED = NetworkState(Status.SUCCESS)
        val LOADING = NetworkState(Status.RUNNING)
        fun error(msg: String?) = NetworkState(Status.FAILED, msg)
    }
}
