package app.taltalix

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import app.taltalix.commands.NotifyEvents

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import org.jetbrains.anko.doAsync

/**
 * Receives the pushes: contact requests become notifications; a chat message is first offered to
 * an open conversation with its sender (MessagingActivity, priority 1, aborts the broadcast).
 */
class TaltalixMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        if (message.data.containsKey("contact_id")) {
            NotifyEvents(this).contactRequest(message)
        } else {
            sendOrderedBroadcast(Intent(CHAT_MESSAGE_EVENT).setPackage(packageName).putExtra("message", message), null)
        }
    }

    /**
     * Declared in the manifest with priority 0, so it gets the chat message only when no open
     * conversation took it.
     */
    class ChatMessageNotifier : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val message = intent.getParcelableExtra<RemoteMessage>("message")
            // The sender's photo is fetched for the notification, so it runs off the main thread.
            doAsync { NotifyEvents(context).chatMessage(message) }
        }
    }

    companion object {
        const val CHAT_MESSAGE_EVENT = "app.taltalix.CHAT_MESSAGE_EVENT"
    }
}
