/*
 * Drives the home screen against the test backend. Contacts, messages and users are made directly
 * through the API by other users, then home is opened to check how it splits incoming requests
 * from contacts, and the ordering, unseen markers, badge and name filter. Accept and remove flows,
 * menu navigation, and paging and reloading of the new-arrivals grid are covered too. Because home
 * fetches contacts on create and again on resume, home() waits in settle until no app work runs on
 * the async or paging threads and the main looper is idle before any check.
 */
package app.taltalix

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import app.taltalix.activities.*
import app.taltalix.api.Contact
import app.taltalix.api.Message
import app.taltalix.api.TaltalixService
import app.taltalix.api.User
import app.taltalix.extensions.BadgedTabLayout
import app.taltalix.helpers.UploadsHelper
import app.taltalix.host.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.util.Date

class HomeJobsTest : AppTest() {
    private val api by lazy { TaltalixService.create() }

    /**
     * Creates a contact from from to to, which home then shows as a request.
     */
    private fun request(from: User, to: User): Contact =
        call { api.createContact(from.id, Contact(target_id = to.id)).execute().body()!! }

    /** Another user, created through the API without signing in as them. */
    private fun other(name: String) = call {
        // Creates the user without signing in. The firebase_uid equals the name, so later checks
        // can use the name as the id.
        api.createUser(null, null, null, null, UploadsHelper.setupDataParts(User(name = name, firebase_uid = name))).execute().body()!!
    }

    /** [by] sets accepted_at or uncovered_at on [c] through the API. */
    private fun patch(by: User, c: Contact, accepted: Date? = null, uncovered: Date? = null) =
        call { api.updateContact(by.id, c.id, c.copy(accepted_at = accepted, uncovered_at = uncovered)).execute().body()!! }

    /** Waits until no app call runs in the background and the main looper has nothing left. */
    private fun settle() = idleUntil {
        // Only threads with those names that are running app, Anko or paging code count as busy. A
        // pooled thread that is just waiting does not block the wait.
        Thread.getAllStackTraces().none { (t, s) ->
            (t.name == "anko-async" || t.name == "paging") &&
                s.any { it.className.startsWith("app.taltalix") || it.className.startsWith("org.jetbrains.anko") || it.className.startsWith("android.arch.paging") }
        } && shadowOf(Looper.getMainLooper()).isIdle
    }

    /** The home screen once both contact fetches (create and resume) have answered. */
    private fun home(): MainActivity = start<MainActivity>().also { settle() }

    private fun MainActivity.list(id: Int) = findViewById<ListView>(id)
    /**
     * Gives only the laid-out child rows, while names reads every adapter item.
     */
    private fun MainActivity.rows(id: Int) = list(id).let { l -> (0 until l.childCount).map { l.getChildAt(it) } }
    private fun MainActivity.names() = list(R.id.contact_list).let { l -> (0 until l.adapter.count).map { (l.adapter.getItem(it) as Contact).source!!.name } }
    /**
     * Reads the second child of tab 1's custom view and returns null when that child is hidden, so
     * a null result means no badge.
     */
    private fun MainActivity.badge() = ((findViewById<BadgedTabLayout>(R.id.tabs).getTabAt(1)!!.customView as ViewGroup?)?.getChildAt(1) as TextView?)
        ?.takeIf { it.visibility == View.VISIBLE }?.text?.toString()
    private fun MainActivity.info() = findViewById<View>(R.id.info).visibility
    private fun icon(v: View, id: Int) = shadowOf(v.findViewById<ImageView>(id).drawable).createdFromResId
    private fun MainActivity.next() = shadowOf(this).nextStartedActivity

    @Test
    fun noProfileOpensTheForm() {
        signIn("new@example.com")
        // A signed-in user with no profile is sent straight to the profile form.
        assertEquals(EditProfileActivity::class.java.name, start<MainActivity>().next().component!!.className)
    }

    @Test
    fun offlineHomeStopsSpinnerAndSearchWaits() {
        account("me@example.com")
        backend.stop()
        val main = start<MainActivity>()
        main.onQueryTextChange("a")
        // While offline, typing in the search field still ends with the progress bar hidden.
        idleUntil { main.findViewById<View>(R.id.progress_bar).visibility == View.GONE }
    }

    @Test
    fun homeSplitsAndOrdersContacts() {
        val me = account("me@example.com")
        val ann = other("ann")
        val zed = other("zed")
        val carl = other("carl")
        val dora = other("dora")
        // ann's request to me stays pending, so it appears among the new contacts and counts for
        // the badge.
        request(ann, me)
        request(me, zed)
        patch(carl, request(me, carl), accepted = Date())
        patch(me, request(dora, me), accepted = Date())
        // dora's message makes her row show the unseen-messages marker, and the expected order
        // puts her first.
        call { api.saveMessage(dora.id, Message(receiver_id = me.id, content = "hi")).execute() }

        val main = home()
        assertEquals(listOf("ann"), main.rows(R.id.new_contacts).map { it.findViewById<TextView>(R.id.title).text.toString() })
        assertEquals("1", main.badge())
        assertEquals(listOf("dora", "carl", "zed"), main.names())
        val rows = main.rows(R.id.contact_list)
        // The two matches show the match icon, and the pending request to zed shows the request
        // icon.
        assertEquals(listOf(R.drawable.ic_match, R.drawable.ic_match, R.drawable.ic_request), rows.map { icon(it, R.id.contact_status) })
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE), rows.map { it.findViewById<View>(R.id.contact_unseen_messages).visibility })
        assertEquals(View.GONE, main.info())

        // The search field filters by name, case-insensitively; a row opens that contact.
        val toolbar = views(main.window.decorView).filterIsInstance<Toolbar>().first()
        val item = toolbar.menu.findItem(R.id.action_search)
        item.expandActionView()
        (item.actionView as SearchView).setQuery("AR", false)
        idleUntil { main.names() == listOf("carl") }
        main.list(R.id.contact_list).let { it.performItemClick(it.getChildAt(0), 0, 0) }
        val open = main.next()
        assertEquals(ContactProfileActivity::class.java.name, open.component!!.className)
        assertEquals(main.list(R.id.contact_list).adapter.getItem(0).let { (it as Contact).id.toString() }, open.getStringExtra("contact_id"))
        // A row from the contact list opens the profile as a non-request.
        assertEquals("false", open.getStringExtra("is_request"))
        (item.actionView as SearchView).setQuery("", false)
        idleUntil { main.names().size == 3 }
    }

    /** Me, signed in, and ann's request to me. */
    private fun requestFromAnn(): Pair<User, Contact> = account("me@example.com").let { me -> me to request(other("ann"), me) }

    /** Accepting a covered request asks to confirm access, pays for it, and later opens the profile as paid. */
    @Test
    fun acceptCoveredRequest() {
        val (me, c) = requestFromAnn()
        val main = home()
        // The info view shows while the contact list is empty.
        assertEquals(View.VISIBLE, main.info())
        val row = main.rows(R.id.new_contacts)[0]
        row.findViewById<View>(R.id.like).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Accepting a covered request asks for confirmation first.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { main.names() == listOf("ann") }
        // Settles again so the contact fetches triggered by the accept have finished before the
        // icon checks.
        settle()
        // row is the view taken from the new-contacts list before the accept, and it now shows the
        // liked icon.
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.likedIcon).visibility)
        assertEquals(View.GONE, row.findViewById<View>(R.id.likeIcon).visibility)
        assertEquals(View.GONE, main.info())
        assertEquals(R.drawable.ic_match, icon(main.rows(R.id.contact_list)[0], R.id.contact_status))
        val stored = call { api.getContact(me.id, c.id).execute().body()!! }
        assertEquals(true, stored.accepted_at != null && stored.isUncovered)
        // Accepting uncovers the contact, which costs UNCOVER_COST from the starting credits.
        assertEquals(Backend.START_CREDITS - Backend.UNCOVER_COST, server(me.firebase_uid).credits)
        row.findViewById<View>(R.id.photo).performClick()
        assertEquals("false", main.next().getStringExtra("is_request"))
    }

    @Test
    fun acceptUncoveredRequestAtOnce() {
        val (me, c) = requestFromAnn()
        // Once the request is already uncovered, accepting needs no dialog and no payment.
        patch(me, c, uncovered = Date())
        val main = home()
        val row = main.rows(R.id.new_contacts)[0]
        row.findViewById<View>(R.id.like).performClick()
        idleUntil { main.names() == listOf("ann") }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.likedIcon).visibility)
        assertEquals(true, call { api.getContact(me.id, c.id).execute().body()!!.accepted_at } != null)
    }

    @Test
    fun requestPhotoOpensRequestAndRemoveDeletes() {
        val (me, c) = requestFromAnn()
        val main = home()
        val row = main.rows(R.id.new_contacts)[0]
        row.findViewById<View>(R.id.photo).performClick()
        val open = main.next()
        assertEquals(ContactProfileActivity::class.java.name, open.component!!.className)
        assertEquals(c.id.toString(), open.getStringExtra("contact_id"))
        // A photo in the new-contacts list opens the contact as a request, keyed by the contact
        // id.
        assertEquals("true", open.getStringExtra("is_request"))

        row.findViewById<View>(R.id.remove).performClick()
        // Removing a request deletes it on the server and hides the badge.
        idleUntil { main.list(R.id.new_contacts).adapter.count == 0 }
        assertNull(main.badge())
        assertEquals(0, call { api.getContacts(me.id).execute().body()!!.size })
    }

    @Test
    fun menuAndButtonsOpenTheirScreens() {
        account("me@example.com")
        val main = home()
        // Three menu items, then the search and edit buttons, each start one screen, and the list
        // is compared in that order.
        val opened = listOf(R.id.action_account, R.id.action_terms_of_use, R.id.action_profile).map {
            shadowOf(main).clickMenuItem(it)
            main.next().component!!.className
        } + listOf(R.id.fab_search, R.id.fab_edit).map {
            main.findViewById<View>(it).performClick()
            main.next().component!!.className
        }
        assertEquals(listOf(UserAccountActivity::class, PrivacyPolicyActivity::class, UserProfileActivity::class,
            SearchProfileActivity::class, DailyProfileActivity::class).map { it.java.name }, opened)
        shadowOf(main).clickMenuItem(R.id.action_logout)
        // Logout starts the login screen only after work in the background, so the test waits for
        // it.
        idleUntil { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, main.next().component!!.className)
    }

    private fun MainActivity.grid() = findViewById<RecyclerView>(R.id.new_users)
    /**
     * Fails if the tile at that position has no bound view holder yet.
     */
    private fun MainActivity.tile(i: Int) = grid().findViewHolderForAdapterPosition(i)!!.itemView
    private fun MainActivity.tileName(i: Int) = tile(i).findViewById<TextView>(R.id.text).text.toString()

    @Test
    fun newArrivalsOpenAndLike() {
        val me = account("me@example.com")
        other("ann")
        other("bob")
        val main = home()
        idleUntil { main.grid().adapter!!.itemCount == 2 }
        // The newest user comes first, so bob, created after ann, is tile 0.
        assertEquals(listOf("bob", "ann"), listOf(main.tileName(0), main.tileName(1)))
        main.tile(1).performClick()
        val open = main.next()
        assertEquals(ContactProfileActivity::class.java.name, open.component!!.className)
        // The second user on page 1 of the API is the one tile 1 opens.
        assertEquals(call { api.getUsers(1).execute().body()!![1].firebase_uid }, open.getStringExtra("firebase_uid"))

        main.tile(1).findViewById<View>(R.id.like_image).performClick()
        idleUntil { shadowOf(main).peekNextStartedActivity() != null }
        // Liking a new arrival restarts MainActivity and stores one contact from me to ann.
        assertEquals(MainActivity::class.java.name, main.next().component!!.className)
        assertEquals(View.VISIBLE, main.tile(1).findViewById<View>(R.id.liked_image).visibility)
        assertEquals(View.GONE, main.tile(1).findViewById<View>(R.id.like_image).visibility)
        val sent = call { api.getContacts(me.id).execute().body()!! }.single()
        assertEquals(listOf(me.id, "ann"), listOf(sent.user.id, sent.target.name))
    }

    @Test
    fun newArrivalsPageOnAndReload() {
        account("me@example.com")
        (1..12).forEach { other("u$it") }
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(context, MainActivity::class.java)).setup()
        val main = controller.get()
        // The first page shows at least 10 users. Scrolling to the tenth loads the rest, up to 12.
        idleUntil { main.grid().adapter!!.itemCount >= 10 }
        main.grid().scrollToPosition(9)
        idleUntil { main.grid().adapter!!.itemCount == 12 }
        main.grid().scrollToPosition(11)
        idleUntil { main.grid().findViewHolderForAdapterPosition(11) != null }
        // u1 is the oldest of the 12, so it is last.
        assertEquals("u1", main.tileName(11))

        // Coming back reloads from the first page, as does a pull to refresh.
        other("v")
        // Pausing and resuming reloads the grid from page 1, which must then include v.
        controller.pause().resume()
        // A new first item keeps the grid on the rows shown before, so the check scrolls back up.
        fun top() = main.grid().run { scrollToPosition(0); findViewHolderForAdapterPosition(0)?.let { main.tileName(0) } }
        idleUntil { top() == "v" }
        other("w")
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        idleUntil { top() == "w" }
    }
}
