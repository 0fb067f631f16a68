/*
 * Holds a contact between two users, with flags derived from the timestamps alone: without
 * accepted_at it is a request, and once accepted it is blocked if blocked_at is set, else a match.
 */
package app.taltalix.api

import java.util.Date

data class Contact(
        var id: Int = -1,
        var accepted_at: Date? = null,
        var blocked_at: Date? = null,
        var uncovered_at: Date? = null,
        var blocker_id: Int? = null,
        var user: User = User(),
        var target: User = User(),
        var target_id: Int? = target.id,
        var unseen_messages: Int? = 0,
        var source: User? = null,
        var state: Char? = null
) {
    val isMatch: Boolean get() = blocked_at == null && accepted_at != null
    val isRequest: Boolean get() = accepted_at == null
    val isBlocked: Boolean get() = blocked_at != null && accepted_at != null
    /**
     * Also needs blocker_id to equal the given user's id.
     */
    fun isBlockedByCurrentUser(user: User): Boolean = isBlocked && (blocker_id != null && blocker_id == user.id)
    val isUncovered: Boolean get() = uncovered_at != null
}
