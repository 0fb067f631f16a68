/*
 * Runs a chat screen between the signed-in user and one other user. Once retrieveUser yields the
 * other party, initControls wires the views and requests the history on a background thread, and
 * loadHistory then builds the list adapter. Outgoing text is saved through the API and shown only
 * after a successful response. A chat-event receiver is registered in onResume and removed in
 * onPause. While an adapter exists and the sender matches, it appends the message, marks it seen
 * on the server and aborts the broadcast.
 */
package app.taltalix.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import app.taltalix.R
import app.taltalix.TaltalixMessagingService
import app.taltalix.adapters.MessageAdapter
import app.taltalix.api.Message
import app.taltalix.api.User
import app.taltalix.api.executeOrNull
import app.taltalix.helpers.UsersHelper
import app.taltalix.models.ChatMessage
import com.facebook.drawee.view.SimpleDraweeView
import com.google.firebase.messaging.RemoteMessage
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.toast
import org.jetbrains.anko.uiThread
import java.util.ArrayList
import java.util.Date

class MessagingActivity : BaseActivity() {

    /**
     * Stays null until loadHistory converts the fetched history.
     */
    private var chatHistory: ArrayList<ChatMessage>? = null
    /**
     * Null until history has loaded; the broadcast receiver checks this to decide whether to
     * consume a message.
     */
    private var adapter: MessageAdapter? = null

    private var messagesContainer: ListView? = null
    private var sendBtn: Button? = null

    private lateinit var broadcastReceiver: BroadcastReceiver

    /**
     * Assigned in the retrieveUser callback; reading it before then throws.
     */
    private lateinit var receiver: User

    companion object {
        const val FIREBASE_UID = "firebase_uid"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_messaging)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        retrieveUser(onSuccess = { user: User ->
            this.receiver = user
            initControls()
        })

        // Built here so that onResume, which runs after onCreate, has an initialized receiver to
        // register.
        setupBroadcastReceiver()
    }

    override fun onPause() {
        super.onPause()

        // Pairs with the registration in onResume, so messages arriving while paused are not
        // consumed here.
        unregisterReceiver(broadcastReceiver)
    }

    override fun onResume() {
        super.onResume()

        var filter = IntentFilter(TaltalixMessagingService.CHAT_MESSAGE_EVENT)
        // For an ordered broadcast, priority 1 runs this receiver ahead of default-priority (0)
        // receivers, which is what lets abortBroadcast stop them.
        filter.priority = 1
        registerReceiver(broadcastReceiver, filter)
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        val id = menuItem.itemId
        if (id == android.R.id.home) {
            finish()
        }

        return super.onOptionsItemSelected(menuItem)
    }

    private fun setupBroadcastReceiver() {
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The adapter test runs first, and the adapter only exists after receiver was
                // assigned, so receiver is never read uninitialized.
                val message = intent.getParcelableExtra<RemoteMessage>("message")

                // Only messages from the open conversation are consumed here, once its history is
                // shown; earlier ones go on to the notification.
                if (adapter != null && receiver.id == message.data["user_id"]!!.toInt()) {
                    val messageObj = ChatMessage(
                            message.data["message_id"]!!.toInt(),
                            false,
                            message.data["body"]!!,
                            message.data["user_id"]!!.toInt(),
                            UsersHelper.printDate(message.data["created_at"]!!))
                    // The message is shown, then reported as seen, then kept from the receivers
                    // that follow.
                    displayMessage(messageObj)
                    markAsSeen(message)
                    abortBroadcast()
                }
            }
        }
    }

    private fun initControls() {
        val messageEdit = findViewById<EditText>(R.id.messageEdit)
        messagesContainer = findViewById<ListView>(R.id.messagesContainer)
        sendBtn = findViewById<Button>(R.id.chatSendButton)

        // Only the first word of the name is shown, e.g. "Ana Lopez" becomes "Ana".
        findViewById<TextView>(R.id.meLabel).text = currentUser.name.split(" ")[0]
        findViewById<SimpleDraweeView>(R.id.mePhoto).setImageURI(currentUser.availablePhoto())

        findViewById<TextView>(R.id.friendLabel).text = receiver.name.split(" ")[0]
        findViewById<SimpleDraweeView>(R.id.friendPhoto).setImageURI(receiver.availablePhoto())

        retrieveHistory()

        sendBtn!!.setOnClickListener({
            val messageText = messageEdit.text.toString()
            // Whitespace-only input such as "   " trims to empty and sends nothing.
            if (!TextUtils.isEmpty(messageText.trim())) {
                sendMessage(findViewById<Button>(R.id.chatSendButton))
            }
        })
    }

    private fun sendMessage(button: Button) {
        // Disabled to block duplicate sends while the request is in flight; it is re-enabled after
        // either outcome.
        button.isClickable = false
        val message = Message()
        message.receiver_id = receiver.id
        val messageEdit = findViewById<EditText>(R.id.messageEdit)
        message.content = messageEdit.text.toString()

        doAsync {
            val response = apiService.saveMessage(currentUser.id, message).executeOrNull()

            uiThread {
                // A null response from executeOrNull is treated like an unsuccessful one.
                if (response != null && response.isSuccessful) {
                    val m = response.body()!!
                    // Built from the server's saved copy and flagged as the current user's own
                    // message.
                    val chat = ChatMessage(m.id!!, true, m.content!!, m.user_id!!, UsersHelper.printDate(m.created_at!!))
                    // Cleared only on success, so failed text stays in the field for another try.
                    messageEdit.setText("")
                    displayMessage(chat)
                } else {
                    toast(R.string.messaging_send_failure)
                }
                button.isClickable = true
            }
        }
    }

    internal fun displayMessage(message: ChatMessage) {
        // Throws if called before loadHistory has created the adapter.
        adapter!!.add(message)
        adapter!!.notifyDataSetChanged()
        scroll()
    }

    private fun markAsSeen(remoteMessage: RemoteMessage) {
        doAsync {
            // Sends the device's current time as the seen timestamp; the response is not
            // inspected.
            apiService.updateMessage(
                currentUser.id,
                remoteMessage.data["message_id"]!!.toInt(),
                Message(seen_by_receiver_at = Date())
            ).execute()
        }
    }

    private fun scroll() {
        // Selecting the last row, count minus one, keeps the newest message in view.
        messagesContainer!!.setSelection(messagesContainer!!.count - 1)
    }

    private fun retrieveHistory() {
        showProgressBar()
        doAsync {
            val response = apiService.getMessages(currentUser.id, receiver.id).executeOrNull()
            uiThread {
                if (response != null && response.isSuccessful) {
                    loadHistory(response.body()!!)
                } else {
                    toast(R.string.messaging_load_failure)
                }
                // The progress bar is hidden whether loading succeeded or failed.
                hideProgressBar()
            }
        }
    }

    internal fun loadHistory(messages: List<Message>) {
        chatHistory = ArrayList()
        for (message in messages) {
            // A message counts as the user's own only when its sender id equals currentUser.id.
            val isCurrentUserMessage = message.user_id != null && message.user_id == currentUser.id
            val chat = ChatMessage(
                message.id!!,
                isCurrentUserMessage,
                message.content!!,
                message.user_id!!,
                UsersHelper.printDate(message.created_at!!)
            )
            chatHistory!!.add(chat)
        }
        // The adapter starts empty and is filled through displayMessage one message at a time.
        // Each add scrolls, so the list ends on the newest entry.
        adapter = MessageAdapter(this@MessagingActivity, ArrayList<ChatMessage>())
        messagesContainer!!.adapter = adapter

        for (i in chatHistory!!.indices) {
            val message = chatHistory!![i]
            displayMessage(message)
        }
    }
}
