/*
 * Response to a search: the remaining credits and the matched users.
 */
package app.taltalix.api

data class SearchResults(val credits: Int, val users: List<User>)
