package app.taltalix.models

/**
 * One row of a conversation as MessageAdapter shows it; isMe puts it on the current user's side.
 */
data class ChatMessage(
    val id: Int,
    val isMe: Boolean,
    val message: String,
    val userId: Int,
    val date: String
)
