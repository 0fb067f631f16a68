/*
 * Covers the contact profile, the chat screen and push handling, against the backend that AppTest
 * starts. users() makes Bob Ray and Carl, each with a PNG photo, then Ann Lee, who is signed in
 * and stored as the app's own profile. contact() sets up a relation between two users in any state
 * before a screen opens. Pushes are delivered by creating TaltalixMessagingService and calling
 * onMessageReceived directly. Notifications are read from the shadow NotificationManager, and each
 * one's target is recovered from its PendingIntent.
 */
package app.taltalix

import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.graphics.drawable.Icon
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import app.taltalix.activities.ContactProfileActivity
import app.taltalix.activities.MainActivity
import app.taltalix.activities.MessagingActivity
import app.taltalix.api.Contact
import app.taltalix.api.Message
import app.taltalix.api.TaltalixService
import app.taltalix.api.User
import app.taltalix.commands.NotifyEvents
import app.taltalix.helpers.PreferenceHelper
import com.google.firebase.messaging.RemoteMessage
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Date
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import javax.imageio.ImageIO

/** Jobs of the contact profile, the chat and the push notifications. */
class ContactChatJobsTest : AppTest() {
    /**
     * Builds a fresh client on each use.
     */
    private val api get() = TaltalixService.create()
    private val notifications
        get() = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /** A user, not mine, with a photo on the backend. */
    private fun person(name: String): User {
        // The profile is created without storing it as the device's own, so Ann stays the only one
        // stored.
        val u = account("$name@example.com", User(name = name), mine = false)
        // A blank 3 by 5 PNG, encoded in memory, gives the user a real image to upload.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(3, 5, BufferedImage.TYPE_INT_RGB), "png", it) }
        val photo = MultipartBody.Part.createFormData("user[photo]", "p.png", RequestBody.create(MediaType.parse("image/png"), png.toByteArray()))
        // Sends the photo as the user[photo] part, with every other part null and no fields. The
        // answer carries the new photo_url.
        return call { api.updateUser(u.id, photo, null, null, null, emptyMap()).execute().body()!! }
    }

    /** Bob Ray and Carl, then Ann Lee: mine and signed in. */
    private fun users() = listOf(person("Bob Ray"), person("Carl"), account("ann@example.com", User(name = "Ann Lee")))

    private fun contact(from: User, to: User, change: Contact.() -> Unit = {}): Contact {
        // Creates the contact from "from" to "to", then applies change and saves it. With the
        // default change, the contact is saved as created: a plain request.
        val c = call { api.createContact(from.id, Contact(target_id = to.id)).execute().body()!! }
        return call { api.updateContact(from.id, c.id, c.apply(change)).execute().body()!! }
    }

    private fun profile(extra: String, value: String) =
        start<ContactProfileActivity>(Intent(context, ContactProfileActivity::class.java).putExtra(extra, value))

    private fun chat(with: User) =
        start<MessagingActivity>(Intent(context, MessagingActivity::class.java).putExtra("firebase_uid", with.firebase_uid))

    private fun dialog(button: Int) {
        // Waits until the latest alert dialog is up, then taps the given button.
        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(button).performClick()
        // A condition that always holds makes this a single idle pass, which runs the click's
        // effects.
        idleUntil { true }
    }

    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun Activity.item(id: Int) = findViewById<Toolbar>(R.id.contactProfileToolbar).menu.findItem(id)
    /**
     * Visibility of clear, block and unblock, in that order.
     */
    private fun Activity.menu() = listOf(R.id.action_clear, R.id.action_block, R.id.action_unblock).map { item(it).isVisible }

    /**
     * Waits until the latest toast reads the given string.
     */
    private fun toastSaid(text: Int) = idleUntil { ShadowToast.getTextOfLatestToast() == context.getString(text) }
    private fun contacts(u: User) = call { api.getContacts(u.id).execute().body()!! }
    private fun send(from: User, to: User, text: String) =
        call { api.saveMessage(from.id, Message(receiver_id = to.id, content = text)).execute().body()!! }
    /**
     * Formats the time as the chat rows show it, day first with a 24-hour clock.
     */
    private fun time(m: Message) = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm").print(DateTime(m.created_at))

    /** Delivers [m] from [from] as the push service would. */
    private fun push(from: User, m: Message) = pushData(mapOf("user_id" to "${from.id}", "message_id" to "${m.id}",
        "body" to m.content!!, "created_at" to DateTime(m.created_at).toString(), "title" to from.name,
        "firebase_uid" to from.firebase_uid, "user_photo" to from.photo_url))

    /**
     * The RemoteMessage is built from the data map and an optional notification part. A contact_id
     * key sends it to the contact request path.
     */
    private fun pushData(data: Map<String, String>, n: RemoteMessage.Notification? = null) =
        Robolectric.buildService(TaltalixMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(data, n))

    /**
     * The Intent wrapped in the notification's PendingIntent.
     */
    private fun Notification.opens() = shadowOf(contentIntent).savedIntent

    @Test
    fun userProfileSendsRequest() {
        val (bob, _, ann) = users()
        val a = profile("firebase_uid", bob.firebase_uid)
        idleUntil { a.text(R.id.title) == "Bob Ray" }
        // With no contact yet, the profile offers the request button.
        assertTrue(a.shown(R.id.contactAction))
        a.findViewById<View>(R.id.contactAction).performClick()
        toastSaid(R.string.profile_contact_success)
        // The button hides once the request has been made.
        assertFalse(a.shown(R.id.contactAction))
        // Ann's single contact targets Bob.
        assertEquals(bob.id, contacts(ann).single().target.id)
        // Once the request exists the button is not offered again.
        val again = profile("firebase_uid", bob.firebase_uid)
        idleUntil { again.text(R.id.title) == "Bob Ray" }
        assertFalse(again.shown(R.id.contactAction))
    }

    @Test
    fun matchOpensChatClearsAndGoesUp() {
        val (bob, _, ann) = users()
        // Setting accepted_at makes the contact a match.
        val c = contact(ann, bob) { accepted_at = Date() }
        val a = profile("contact_id", "${c.id}")
        idleUntil { a.shown(R.id.chatAction) }
        assertEquals("Bob Ray", a.text(R.id.title))
        assertTrue(a.shown(R.id.liked))
        a.findViewById<View>(R.id.chatAction).performClick()
        val opened = shadowOf(a).nextStartedActivity
        assertEquals(MessagingActivity::class.java.name, opened.component!!.className)
        assertEquals(bob.firebase_uid, opened.getStringExtra("firebase_uid"))

        a.onOptionsItemSelected(a.item(R.id.action_clear))
        // Clearing deletes the contact and then opens MainActivity.
        idleUntil { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(contacts(ann).isEmpty())
        shadowOf(a).clickMenuItem(android.R.id.home)
        // Up finishes with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertTrue(a.isFinishing)
        // With the server unreachable the contact can't be fetched, so the profile closes.
        backend.stop()
        val offline = profile("contact_id", "${c.id}")
        idleUntil { offline.isFinishing }
    }

    @Test
    fun menuFollowsMatchAndBlocks() {
        val (bob, carl, ann) = users()
        val a = profile("contact_id", "${contact(ann, bob) { accepted_at = Date() }.id}")
        idleUntil { a.text(R.id.title) == "Bob Ray" }
        // For a match that isn't blocked, clear and block are offered.
        assertEquals(listOf(true, true, false), a.menu())
        a.onOptionsItemSelected(a.item(R.id.action_block))
        idleUntil { a.item(R.id.action_unblock).isVisible }
        // Blocking offers unblock in place of block, hides the chat and records Ann as the
        // blocker.
        assertEquals(listOf(true, false, true), a.menu())
        assertFalse(a.shown(R.id.chatAction))
        assertEquals(ann.id, contacts(ann).single().blocker_id)
        a.onOptionsItemSelected(a.item(R.id.action_unblock))
        idleUntil { a.item(R.id.action_block).isVisible }
        assertEquals(listOf(true, true, false), a.menu())

        val byThem = contact(carl, ann) { accepted_at = Date(); blocked_at = Date(); blocker_id = carl.id }
        val b = profile("contact_id", "${byThem.id}")
        idleUntil { b.text(R.id.title) == "Carl" }
        // When the other side blocked the contact, only clear is offered: Ann can neither block
        // nor unblock.
        assertEquals(listOf(true, false, false), b.menu())
    }

    @Test
    fun uncoverWithEnoughAndTooFewCredits() {
        val (bob, carl, ann) = users()
        val fromCarl = contact(carl, ann)
        // A request opened by its receiver first asks whether to uncover the sender.
        val declined = profile("contact_id", "${fromCarl.id}")
        dialog(BUTTON_NEGATIVE)
        // Declining closes the profile.
        assertTrue(declined.isFinishing)

        val fromBob = contact(bob, ann)
        val a = profile("contact_id", "${fromBob.id}")
        dialog(BUTTON_POSITIVE)
        toastSaid(R.string.profile_uncover_success)
        assertEquals("Bob Ray", a.text(R.id.title))
        // This uncover uses up Ann's whole balance: the server shows 0 credits afterwards.
        assertEquals(0, server(ann.firebase_uid).credits)
        // Answering from the profile accepts the request: a match, with the chat offered.
        a.findViewById<View>(R.id.contactAction).performClick()
        toastSaid(R.string.profile_contact_success)
        assertTrue(a.shown(R.id.chatAction))
        // Accepting the request turns it into a match.
        assertTrue(contacts(ann).single { it.id == fromBob.id }.isMatch)
        // Once uncovered, it opens at once and costs nothing more.
        val again = profile("contact_id", "${fromBob.id}")
        idleUntil { again.shown(R.id.chatAction) }
        assertEquals(listOf(true, true, false), again.menu())
        assertEquals(0, server(ann.firebase_uid).credits)
        // No new dialog is shown for an uncovered request.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)

        val poor = profile("contact_id", "${fromCarl.id}")
        // With 0 credits the dialog shown is the insufficient-credits one.
        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals(context.getString(R.string.credits_insufficient_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        dialog(BUTTON_POSITIVE)
        // Confirming it closes the profile.
        assertTrue(poor.isFinishing)
    }

    @Test
    fun chatShowsHistoryAndSends() {
        val (bob, _, ann) = users()
        val theirs = send(bob, ann, "hi ann")
        val mine = send(ann, bob, "hi bob")
        val a = chat(bob)
        val list = a.findViewById<ListView>(R.id.messagesContainer)
        // Both messages of the conversation are loaded, in the order they were sent.
        idleUntil { list.adapter?.count == 2 }
        assertEquals("Ann" to "Bob", a.text(R.id.meLabel) to a.text(R.id.friendLabel))
        val rows = (0..1).map { list.adapter.getView(it, null, list) }
        // A row counts as right-aligned when its content has a nonzero ALIGN_PARENT_RIGHT rule.
        // The pair is that flag with the text and time.
        fun View.row() = (findViewById<View>(R.id.content).layoutParams as RelativeLayout.LayoutParams).rules[RelativeLayout.ALIGN_PARENT_RIGHT].let { it != 0 } to
            findViewById<TextView>(R.id.txtMessage).text.toString() + " " + findViewById<TextView>(R.id.txtInfo).text
        // Bob's message sits on the left and Ann's own on the right.
        assertEquals(listOf(false to "hi ann ${time(theirs)}", true to "hi bob ${time(mine)}"), rows.map { it.row() })

        val field = a.findViewById<EditText>(R.id.messageEdit)
        // A message of spaces only is not sent: the list reaches 3, not 4, and the server holds
        // only three messages.
        field.setText("  ")
        a.findViewById<View>(R.id.chatSendButton).performClick()
        field.setText("how are you")
        a.findViewById<View>(R.id.chatSendButton).performClick()
        idleUntil { list.adapter.count == 3 }
        // The field is emptied after a successful send.
        assertEquals("", field.text.toString())
        assertEquals(listOf("hi ann", "hi bob", "how are you"), call { api.getMessages(ann.id, bob.id).execute().body()!! }.map { it.content })
    }

    @Test
    fun chatFailuresShowToasts() {
        val (bob, _, ann) = users()
        // A stored profile the server does not know makes both calls fail.
        PreferenceHelper(context).saveMyProfile(ann.copy(id = 99))
        val a = chat(bob)
        toastSaid(R.string.messaging_load_failure)
        // With no history shown, a pushed message is left to the notification.
        push(bob, send(bob, ann, "hi"))
        // The pushed message is notified: a group summary plus the message itself.
        idleUntil { notifications.size == 2 }
        a.findViewById<EditText>(R.id.messageEdit).setText("hello")
        a.findViewById<View>(R.id.chatSendButton).performClick()
        toastSaid(R.string.messaging_send_failure)

        // The server goes away once the chat has found bob: the history and a send fail with toasts.
        PreferenceHelper(context).saveMyProfile(ann)
        var found = false
        val log = Logger.getLogger("okhttp3.OkHttpClient")
        // Once a 200 response naming Bob's uid is logged, the backend is stopped at the end of
        // that response. This lets Bob's lookup succeed but makes the next calls fail.
        val stopper = object : Handler() {
            override fun publish(r: LogRecord) {
                if (r.message.startsWith("<-- 200") && bob.firebase_uid in r.message) found = true
                else if (found && r.message.startsWith("<-- END HTTP")) backend.stop()
            }
            override fun flush() {}
            override fun close() {}
        }
        log.addHandler(stopper)
        val toasts = ShadowToast.shownToastCount()
        val b = chat(bob)
        idleUntil { ShadowToast.shownToastCount() > toasts }
        log.removeHandler(stopper)
        assertEquals(context.getString(R.string.messaging_load_failure), ShadowToast.getTextOfLatestToast())
        // The progress bar is hidden after the failed load.
        assertFalse(b.shown(R.id.progress_bar))
        b.findViewById<EditText>(R.id.messageEdit).setText("hello")
        b.findViewById<View>(R.id.chatSendButton).performClick()
        idleUntil { ShadowToast.shownToastCount() > toasts + 1 }
        assertEquals(context.getString(R.string.messaging_send_failure), ShadowToast.getTextOfLatestToast())
        // The send button becomes clickable again after a failed send.
        assertTrue(b.findViewById<View>(R.id.chatSendButton).isClickable)
    }

    @Test
    fun pushesPostNotifications() {
        val (bob, _, ann) = users()
        push(bob, send(bob, ann, "hello"))
        idleUntil { notifications.size == 2 }
        // Splitting by FLAG_GROUP_SUMMARY must give exactly one summary and one child.
        val (summary, child) = notifications.partition { (it.flags and Notification.FLAG_GROUP_SUMMARY) != 0 }.toList().map { it.single() }
        for (n in listOf(summary, child)) assertEquals(NotifyEvents.CHAT_MESSAGES_CHANNEL_ID to NotifyEvents.CHAT_MESSAGES_GROUP_KEY, n.channelId to n.group)
        assertEquals(MessagingActivity::class.java.name, child.opens().component!!.className)
        assertEquals(bob.firebase_uid, child.opens().getStringExtra("firebase_uid"))
        // The sender's photo is attached as the large icon.
        assertNotNull(child.extras.getParcelable<Icon>(Notification.EXTRA_LARGE_ICON))

        val c = contact(bob, ann)
        // The push carries a notification part, whose title becomes the notification title.
        pushData(mapOf("contact_id" to "${c.id}", "user_photo" to bob.photo_url), RemoteMessage.Notification("New request", "Bob"))
        // Exactly one notification is on the contact requests channel.
        val request = notifications.single { it.channelId == NotifyEvents.CONTACT_REQUESTS_CHANNEL_ID }
        assertEquals("New request", request.extras.getString(Notification.EXTRA_TITLE))
        assertNotNull(request.extras.getParcelable<Icon>(Notification.EXTRA_LARGE_ICON))
        assertEquals(ContactProfileActivity::class.java.name, request.opens().component!!.className)
        // It opens the contact's profile, marked as a request.
        assertEquals("${c.id}" to "true", request.opens().getStringExtra("contact_id") to request.opens().getStringExtra("is_request"))
    }

    @Test
    fun openConversationTakesItsSendersMessagesOnly() {
        val (bob, carl, ann) = users()
        val a = chat(bob)
        val list = a.findViewById<ListView>(R.id.messagesContainer)
        // The conversation loads empty before any message arrives.
        idleUntil { list.adapter?.count == 0 }
        val m = send(bob, ann, "still there?")
        push(bob, m)
        // Bob's pushed message joins the open list, and the server then records it as seen by Ann.
        idleUntil { list.adapter.count == 1 }
        idleUntil { call { api.getMessages(ann.id, bob.id).execute().body()!! }.single().seen_by_receiver_at != null }
        // Carl's message is not this conversation's: it is notified, and Bob's was not.
        push(carl, send(carl, ann, "yo"))
        idleUntil { notifications.size == 2 }
        // Only notifications whose intent carries a firebase_uid are kept here. The only one is
        // Carl's, so Bob's message was not notified.
        assertEquals(listOf(carl.firebase_uid), notifications.mapNotNull { it.contentIntent?.let { _ -> it.opens().getStringExtra("firebase_uid") } })
    }
}
