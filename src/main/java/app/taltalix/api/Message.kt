/*
 * Holds a message record whose fields are all mutable and default to null.
 */
package app.taltalix.api

import java.util.Date

data class Message(
    var id: Int? = null,
    var user_id: Int? = null,
    var receiver_id: Int? = null,
    var seen_by_receiver_at: Date? = null,
    var content: String? = null,
    var created_at: Date? = null
)
