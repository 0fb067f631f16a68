/*
 * Turns incoming Firebase push messages into Android notifications: chatMessage posts one chat
 * notification plus a group summary, and contactRequest posts a contact-request notification. Each
 * notification opens an activity through a PendingIntent that carries fields from the message's
 * data map. On Android O and later, createChannels has to run before anything is posted, because
 * every builder names one of the two channel IDs. Notification IDs and request codes come from
 * UsersHelper.generateId, except for the summary, which always uses SUMMARY_NOTIFICATION_ID.
 */
package app.taltalix.commands

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.PendingIntent.FLAG_IMMUTABLE
import android.app.PendingIntent.FLAG_UPDATE_CURRENT
import android.content.Context
import android.content.Context.NOTIFICATION_SERVICE
import android.content.Intent
import android.os.Build
import android.support.annotation.RequiresApi
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationCompat.PRIORITY_DEFAULT
import android.support.v4.app.NotificationManagerCompat

import app.taltalix.R
import app.taltalix.activities.ContactProfileActivity
import app.taltalix.activities.MessagingActivity
import app.taltalix.helpers.UsersHelper

import com.google.firebase.messaging.RemoteMessage

import org.jetbrains.anko.intentFor

class NotifyEvents(
    private val context: Context,
    private val notificationManager: NotificationManagerCompat = NotificationManagerCompat.from(context)) {

    /**
     * NotificationChannel only exists from Android O, so callers must check the version before
     * calling this.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    fun createChannels() {
        val requestsChannel = NotificationChannel(
            CONTACT_REQUESTS_CHANNEL_ID,
            context.getString(R.string.channel_contact_requests_name),
            NotificationManager.IMPORTANCE_DEFAULT)
        val messagesChannel = NotificationChannel(
            CHAT_MESSAGES_CHANNEL_ID,
            context.getString(R.string.channel_chat_messages_name),
            NotificationManager.IMPORTANCE_DEFAULT)
        // getSystemService returns a plain object, so it is cast before the channels are
        // registered.
        context.getSystemService(NOTIFICATION_SERVICE)
            .let { it as NotificationManager }
            .apply {
                createNotificationChannel(requestsChannel)
                createNotificationChannel(messagesChannel)
            }
    }

    fun chatMessage(message: RemoteMessage) {
        sendChatNotification(message, context.intentFor<MessagingActivity>(
            "firebase_uid" to message.data["firebase_uid"]))
        // The summary is posted after its child, so the group already holds a message when the
        // summary appears.
        sendSummaryNotification(message)
    }

    fun contactRequest(message: RemoteMessage) {
        sendRequestNotification(message, context.intentFor<ContactProfileActivity>(
            "contact_id" to message.data["contact_id"],
            "is_request" to "true"))
    }

    private fun sendRequestNotification(message: RemoteMessage, intent: Intent) {
        // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent with the same
        // request code, so the request code from generateId decides whether notifications share
        // one. FLAG_IMMUTABLE stops the intent from being changed by whoever fires it.
        PendingIntent.getActivity(
            context,
            UsersHelper.generateId(),
            intent,
            FLAG_UPDATE_CURRENT or FLAG_IMMUTABLE).let {
            NotificationCompat.Builder(context, CONTACT_REQUESTS_CHANNEL_ID)
                .setLargeIcon(UsersHelper.bitmapFromUrl(message.data["user_photo"]!!))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(message.notification!!.title)
                .setContentText(message.notification!!.body)
                .setPriority(PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(it)
        }.run {
            sendNotification(this)
        }
    }

    private fun sendChatNotification(message: RemoteMessage, intent: Intent) {
        PendingIntent.getActivity(
            context,
            UsersHelper.generateId(),
            intent,
            FLAG_UPDATE_CURRENT or FLAG_IMMUTABLE).let {
            NotificationCompat.Builder(context, CHAT_MESSAGES_CHANNEL_ID)
                .setLargeIcon(UsersHelper.bitmapFromUrl(message.data["user_photo"]!!))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(message.data["title"])
                .setContentText(message.data["body"])
                .setPriority(PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(it)
                .setGroup(CHAT_MESSAGES_GROUP_KEY)
        }
            .run {
                sendNotification(this)
            }
    }

    private fun sendSummaryNotification(message: RemoteMessage) {
        // The summary has no content intent and reuses the latest message's title over a fixed
        // body string.
        NotificationCompat.Builder(context, CHAT_MESSAGES_CHANNEL_ID)
            .setContentTitle(message.data["title"])
            .setContentText(context.getString(R.string.messaging_notifications_body))
            .setSmallIcon(R.drawable.ic_notification)
            .setGroup(CHAT_MESSAGES_GROUP_KEY)
            .setAutoCancel(true)
            .setGroupSummary(true)
            .also {
                // The fixed ID 0 makes each new summary replace the previous one instead of
                // stacking another.
                sendNotification(it, SUMMARY_NOTIFICATION_ID)
            }
    }

    private fun sendNotification(notificationBuilder: NotificationCompat.Builder,
                                 id: Int = UsersHelper.generateId()) {
        notificationManager.notify(id, notificationBuilder.build())
    }

    companion object {
        const val CONTACT_REQUESTS_CHANNEL_ID = "app.taltalix.channels.contact-requests"
        const val SUMMARY_NOTIFICATION_ID = 0
        const val CHAT_MESSAGES_CHANNEL_ID = "app.taltalix.channels.chat-messages"
        const val CHAT_MESSAGES_GROUP_KEY = "app.taltalix.groups.chat-messages"
    }
}
