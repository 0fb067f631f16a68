/*
 * Runs the account flows end to end under Robolectric: sign-in through LoginActivity, the profile
 * form for new and existing users, the own-profile screen and sign-out. A java.util.logging
 * handler on okhttp's logger records every log line into lines, and the request lines into sent.
 * This lets tests assert which HTTP calls were made, and in what order. The helpers type into
 * fields, tap the toolbar's save item, pick dates in the picker dialog and fetch uploaded files.
 * Results are checked both on screen and against the server copy that server() reads.
 */
package app.taltalix

import android.app.Activity
import android.app.DatePickerDialog
import android.app.NotificationManager
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.support.design.widget.TextInputLayout
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import app.taltalix.activities.EditProfileActivity
import app.taltalix.activities.LoginActivity
import app.taltalix.activities.MainActivity
import app.taltalix.activities.UserProfileActivity
import app.taltalix.api.TaltalixService
import app.taltalix.api.User
import app.taltalix.helpers.PreferenceHelper
import app.taltalix.helpers.UploadsHelper
import com.facebook.drawee.view.SimpleDraweeView
import com.firebase.ui.auth.ErrorCodes
import com.firebase.ui.auth.IdpResponse
import com.firebase.ui.auth.StandInSignInActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.iid.FirebaseInstanceId
import com.sun.net.httpserver.HttpServer
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileNotFoundException
import java.net.InetSocketAddress
import java.util.Calendar
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

/** Jobs of the account: sign in, create or edit one's profile, see it, sign out. */
class AccountJobsTest : AppTest() {
    /** Requests the app sends ("POST users", "PATCH users/1", ...), read from its HTTP log. */
    private val sent = CopyOnWriteArrayList<String>()
    /**
     * Every okhttp log message, used to check what header lines were written.
     */
    private val lines = CopyOnWriteArrayList<String>()
    /**
     * This logger is process-wide, so the handler has to be added and removed around each test.
     */
    private val log = Logger.getLogger("okhttp3.OkHttpClient")
    private val recorder = object : Handler() {
        // For example, "--> PATCH <backend url>users/1" loses its first four characters and the
        // backend url, which leaves the request as sent records it.
        override fun publish(r: LogRecord) {
            lines += r.message
            if (r.message.matches(Regex("--> [A-Z]+ http.*"))) sent += r.message.drop(4).replace(backend.url, "")
        }
        override fun flush() {}
        override fun close() {}
    }

    @Before fun record() = log.addHandler(recorder)
    /**
     * Without the removal, handlers from earlier tests would keep recording into their own lists.
     */
    @After fun stopRecording() = log.removeHandler(recorder)

    /**
     * Nearly every profile field is set, and the birth date is 30 years back, so the profile
     * screen has a value for each of its rows. The empty piercing_placement is what shows as "No
     * piercings".
     */
    private val ann = User(name = "Ann", places = "Old town", description = "Reader", job = "Baker", gender = "female",
        interested_in = "male", birth_date = yearsAgo(30).time, eye_color = "blue", hair_type = "wavy", hair_color = "black",
        moustache = true, glasses = true, tattoo_placement = "arm", piercing_placement = "")

    /**
     * The date is now minus the given years, plus the given days. For example, yearsAgo(18, 1) is
     * one day short of the 18th birthday.
     */
    private fun yearsAgo(years: Int, days: Int = 0) =
        Calendar.getInstance().apply { add(Calendar.YEAR, -years); add(Calendar.DATE, days) }

    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun Activity.type(id: Int, text: String) = v<EditText>(id).setText(text)
    /**
     * Fires the toolbar's save item as a tap would.
     */
    private fun Activity.save() = v<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_menu_save, 0)
    private fun Activity.saveItem() = v<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_menu_save)
    private fun Activity.started() = shadowOf(this).nextStartedActivity?.component?.className
    /**
     * Downloads on the background executor while the main looper idles. The bytes come back as a
     * List so they can be compared by content.
     */
    private fun bytes(url: String) = call { OkHttpClient().newCall(Request.Builder().url(url).build()).execute().body()!!.bytes() }.toList()

    /** Picks the date in the birth date field's picker. */
    private fun Activity.birthDate(c: Calendar) {
        // The tap opens a DatePickerDialog, which is then the latest dialog.
        v<View>(R.id.birth_date).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // The picker takes a zero-based month, which is what Calendar.MONTH already holds.
            updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE))
            getButton(BUTTON_POSITIVE).performClick()
        }
        // The picked date reaches the field only after the main looper runs the dialog's callback.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun form(newUser: Boolean): EditProfileActivity {
        // Clearing first means the request lists below hold only the calls made from this form
        // onwards.
        sent.clear()
        val form = start<EditProfileActivity>(Intent(context, EditProfileActivity::class.java)
            .putExtra(LoginActivity.COMPLETE_USER_DATA, newUser))
        // The name field is filled only after the form has loaded its data.
        idleUntil { form.text(R.id.name).isNotEmpty() }
        return form
    }

    @Test
    fun signInWithNewAccountCompletesProfileAndGoesHome() {
        val login = start<LoginActivity>()
        // LoginActivity registers two notification channels as it starts.
        assertEquals(2, context.getSystemService(NotificationManager::class.java).notificationChannels.size)
        val signInScreen = shadowOf(login).nextStartedActivityForResult.intent
        assertEquals(StandInSignInActivity::class.java.name, signInScreen.component!!.className)
        signIn("cat@example.com")
        // The sign-in screen's OK result lets the login go on to fetch the profile.
        shadowOf(login).receiveResult(signInScreen, Activity.RESULT_OK, null)
        // The form is started only after an asynchronous profile lookup, so the test waits for it.
        idleUntil { shadowOf(login).peekNextStartedActivityForResult() != null }
        val form = shadowOf(login).nextStartedActivityForResult.intent
        assertEquals(EditProfileActivity::class.java.name, form.component!!.className)
        assertTrue(form.getBooleanExtra(LoginActivity.COMPLETE_USER_DATA, false))

        // The profile is made here as the form would; the form's return fetches it again.
        val created = account("cat@example.com", mine = false)
        // The form's OK result makes LoginActivity fetch the profile, store it as its own and open
        // MainActivity.
        shadowOf(login).receiveResult(form, Activity.RESULT_OK, null)
        idleUntil { login.isFinishing }
        assertEquals(MainActivity::class.java.name, login.started())
        assertEquals(created.id, PreferenceHelper(context).getMyProfile().id)
        // The profile's token ("") is not the device's: the device's is sent.
        idleUntil { server().fcm_token == FirebaseInstanceId.getInstance().token }
    }

    @Test
    fun signedInAccountSkipsSignInAndKeepsSameToken() {
        // Dan's stored profile already holds the device token, so there is no reason to patch it.
        account("dan@example.com", User(name = "Dan", fcm_token = FirebaseInstanceId.getInstance().token!!))
        val login = start<LoginActivity>()
        idleUntil { login.isFinishing }
        assertEquals(MainActivity::class.java.name, login.started())
        // Only MainActivity was started, nothing after it.
        assertNull(login.started())
        // server() idles the main looper while it waits, which gives any queued update time to be
        // sent and logged before the check below.
        server()
        // An unchanged token causes no PATCH at all.
        assertFalse(sent.any { it.startsWith("PATCH") })
        // The token is not written to the log.
        assertEquals(setOf("X-Authorization: ██"), lines.filter { it.startsWith("X-Authorization") }.toSet())
    }

    @Test
    fun failedSignInShowsItsToastAndCancelledShowsNone() {
        val login = start<LoginActivity>()
        val signInScreen = shadowOf(login).nextStartedActivityForResult.intent
        // Delivers RESULT_CANCELED from the sign-in screen, with or without an error code.
        fun fail(data: Intent?) = shadowOf(login).receiveResult(signInScreen, Activity.RESULT_CANCELED, data)
        fail(null)
        // A cancel with no data is taken as the user backing out, so no toast is shown.
        assertEquals(0, ShadowToast.shownToastCount())
        fail(Intent().putExtra(IdpResponse.EXTRA_ERROR_CODE, ErrorCodes.NO_NETWORK))
        assertEquals(login.getString(R.string.no_internet_connection), toast())
        fail(Intent().putExtra(IdpResponse.EXTRA_ERROR_CODE, ErrorCodes.UNKNOWN_ERROR))
        // An error code with no message of its own falls to the general error text.
        assertEquals(login.getString(R.string.fui_general_error), toast())
    }

    @Test
    fun newUserPicksPhotosSavesAndGoesHome() {
        signIn("eve@example.com", "Eve")
        val form = form(true)
        // For a new user the email is editable and the legal terms box is shown. Both change for
        // an existing user in the next test.
        assertTrue(form.v<View>(R.id.email).isEnabled)
        assertEquals(View.VISIBLE, form.v<View>(R.id.legal_terms_agreement_layout).visibility)
        assertEquals("eve@example.com", form.text(R.id.email))
        assertEquals("Eve", form.text(R.id.name))

        val views = listOf(R.id.photo, R.id.photo_2, R.id.photo_3, R.id.photo_4)
        // The first photo is picked with its button, and the other three by tapping their own
        // image views. Each tap opens a chooser, and the chooser's result fills the view at the
        // same index.
        val photos = listOf(R.id.choose_photo_button, R.id.photo_2, R.id.photo_3, R.id.photo_4).mapIndexed { i, button ->
            form.v<View>(button).performClick()
            val chooser = shadowOf(form).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            // The last one's extension has no known MIME type.
            val file = File(context.cacheDir, "pick$i.${if (i < 3) "jpg" else "zzq"}").apply { writeBytes(byteArrayOf(i.toByte(), 1, 2)) }
            shadowOf(form).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            // The drawee's controller description includes the picked file's path, which shows the
            // image was loaded from that file.
            assertTrue(form.v<SimpleDraweeView>(views[i]).controller.toString().contains(file.path))
            file
        }
        form.type(R.id.places, "Old town")
        form.type(R.id.description, "Reader")
        form.type(R.id.job, "Baker")
        form.birthDate(yearsAgo(30))
        // Selecting position 1 in each spinner is what satisfies the colour and hair checks.
        listOf(R.id.eye_color, R.id.hair_type, R.id.hair_color).forEach { form.v<Spinner>(it).setSelection(1) }
        form.v<CheckBox>(R.id.legal_terms_agreement).isChecked = true
        form.save()
        // The request waits for the main looper (sign-in token): task by task, the item is seen hidden.
        repeat(20) { if (form.saveItem().isVisible) shadowOf(Looper.getMainLooper()).runOneTask() }
        // At most 20 single tasks are run, to catch the save item while it is hidden during the
        // request.
        assertFalse(form.saveItem().isVisible)
        idleUntil { toast() == form.getString(R.string.profile_save_message_success) }
        // The item comes back once the save has finished.
        assertTrue(form.saveItem().isVisible)
        assertEquals(MainActivity::class.java.name, form.started())
        // A new user is created with a POST.
        assertTrue("POST users" in sent)
        val saved = server()
        // The profile stored on the device is exactly the one the server now holds.
        assertEquals(saved, PreferenceHelper(context).getMyProfile())
        assertEquals("Old town", saved.places)
        // Each uploaded photo is served back byte for byte, including the one whose extension has
        // no MIME type.
        listOf(saved.photo_url, saved.photo_2_url, saved.photo_3_url, saved.photo_4_url).forEachIndexed { i, url ->
            assertEquals(photos[i].readBytes().toList(), bytes(url!!))
        }
    }

    @Test
    fun existingUserUpdatesSavedProfileWithoutLegalTerms() {
        val me = account("ann@example.com", ann)
        val form = form(false)
        // For a saved profile, the email is locked and the legal terms are hidden.
        assertFalse(form.v<View>(R.id.email).isEnabled)
        assertEquals(View.GONE, form.v<View>(R.id.legal_terms_agreement_layout).visibility)
        assertEquals("Old town", form.text(R.id.places))
        // The saved eye colour "blue" is shown as spinner position 1.
        assertEquals(1, form.v<Spinner>(R.id.eye_color).selectedItemPosition)
        form.type(R.id.job, "Cook")
        form.save()
        idleUntil { toast() != null }
        assertEquals(form.getString(R.string.profile_save_message_success), toast())
        // The form loads the profile by firebase uid and updates it by numeric id. Nothing else is
        // sent, and no POST.
        assertEquals(listOf("GET users/${me.firebase_uid}", "PATCH users/${me.id}"), sent)
        // Editing a saved profile stays on the form.
        assertNull(form.started())
        assertEquals("Cook", PreferenceHelper(context).getMyProfile().job)
        assertEquals("Cook", server().job)
        // Up on an existing user's form just closes it, with no sign-out.
        form.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(form.isFinishing)
    }

    @Test
    fun offlineFormShowsAccountAndSaveFails() {
        account("ann@example.com", ann)
        // With the server down before the form opens, the name still comes from the stored
        // profile.
        backend.stop()
        val form = form(false)
        assertEquals("Ann", form.text(R.id.name))
        form.birthDate(yearsAgo(30))
        listOf(R.id.places, R.id.description, R.id.job).forEach { form.type(it, "x") }
        listOf(R.id.eye_color, R.id.hair_type, R.id.hair_color).forEach { form.v<Spinner>(it).setSelection(1) }
        form.save()
        // The error toast appears and the save item is shown again, so the user can retry.
        idleUntil { toast() == form.getString(R.string.profile_save_message_error) }
        assertTrue(form.saveItem().isVisible)
    }

    @Test
    fun checksRunInOrderAndNothingIsSentUntilAllPass() {
        signIn("fay@example.com", "Fay")
        // The account's photo is served slowly, and no content provider serves an http Uri (as on a device).
        val photo = byteArrayOf(7, 8, 9)
        // Port 0 lets the system pick a free port, which is read back below.
        val host = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // The response is held for 300 ms before the three bytes are sent, so the photo
            // arrives slowly.
            createContext("/fay.jpg") { Thread.sleep(300); it.sendResponseHeaders(200, 3); it.responseBody.use { o -> o.write(photo) } }
            start()
        }
        val url = Uri.parse("http://127.0.0.1:${host.address.port}/fay.jpg")
        // The content resolver can't open the http Uri, so the photo has to be downloaded over
        // HTTP.
        shadowOf(context.contentResolver).registerInputStreamSupplier(url) { throw FileNotFoundException() }
        // Replaces the signed-in user with a copy whose photo URL points at the slow host.
        FirebaseAuth.getInstance().currentUser!!.run { FirebaseAuth.getInstance().currentUser = FirebaseUser(uid, email, displayName, url) }
        val form = form(true)
        // Emptying the name and the birth date makes the first two checks fail.
        form.type(R.id.name, "")
        form.type(R.id.birth_date, "")
        // (error, layout showing it or 0, what mends it)
        val steps = listOf<Triple<Int, Int, () -> Unit>>(
            Triple(R.string.profile_error_name, R.id.name_layout) { form.type(R.id.name, "Fay") },
            Triple(R.string.profile_error_birth_date, R.id.birth_date_layout) { form.birthDate(yearsAgo(18, 1)) },
            Triple(R.string.profile_error_places, R.id.places_layout) { form.type(R.id.places, "Old town") },
            Triple(R.string.profile_error_description, R.id.description_layout) { form.type(R.id.description, "Reader") },
            Triple(R.string.profile_error_job, R.id.job_layout) { form.type(R.id.job, "Baker") },
            Triple(R.string.profile_error_eye_color, 0) { form.v<Spinner>(R.id.eye_color).setSelection(1) },
            Triple(R.string.profile_error_hair_type, 0) { form.v<Spinner>(R.id.hair_type).setSelection(1) },
            Triple(R.string.profile_error_hair_color, 0) { form.v<Spinner>(R.id.hair_color).setSelection(1) },
            // One day short of 18 years fails; 18 years to the day passes.
            Triple(R.string.profile_error_under_18, 0) { form.birthDate(yearsAgo(18)) },
            Triple(R.string.profile_error_accept_legal_terms, 0) { form.v<CheckBox>(R.id.legal_terms_agreement).isChecked = true })
        // Each save must stop at the next unmet check in list order. It shows that check's toast
        // and, where a layout is given, the same text as the layout's error. Mending the field
        // then moves the failure on to the next check.
        for ((error, layout, mend) in steps) {
            form.save()
            assertEquals(form.getString(error), toast())
            if (layout != 0) assertEquals(form.getString(error), form.v<TextInputLayout>(layout).error)
            mend()
        }
        // The only request so far is the one that opened the form. None of the rejected saves sent
        // anything.
        assertEquals(1, sent.size)
        form.save()
        idleUntil { toast() == form.getString(R.string.profile_save_message_success) }
        // The photo stored on the server has the slow host's bytes, so the save waited for the
        // download.
        assertEquals(photo.toList(), bytes(server().photo_url!!))
        // The created user's id is kept: the next save updates it.
        val id = server().id
        // The toast count is compared because the second save's toast has the same text as the
        // first.
        val toasts = ShadowToast.shownToastCount()
        form.save()
        idleUntil { ShadowToast.shownToastCount() > toasts }
        // The second save updates the record it created rather than creating another.
        assertEquals(listOf("POST users", "PATCH users/$id"), sent.filter { !it.startsWith("GET") })
        // Shuts the photo host down at once.
        host.stop(0)
    }

    @Test
    fun ownProfileShowsServerProfileOnEveryResume() {
        val me = account("ann@example.com", ann)
        // Keeps the controller so that the activity can be paused and resumed later.
        val controller = Robolectric.buildActivity(UserProfileActivity::class.java).setup()
        val profile = controller.get()
        idleUntil { profile.text(R.id.job).isNotEmpty() }
        // The age of 30 follows from the birth date. The wording of each row comes from ann's
        // fields.
        assertEquals(listOf("Ann", "Ann, 30", "Old town", "Reader", "Baker", "Interested in men", "Eye colour: Blue",
            "Hair: Wavy, Black", "Face: moustache, glasses", "Tattoo: Arm", "No piercings"),
            listOf(R.id.title, R.id.full_name, R.id.city, R.id.description, R.id.job, R.id.interested_in, R.id.eye_color,
                R.id.hair, R.id.face, R.id.tattoo, R.id.piercing).map { profile.text(it) })
        // The pager has one page for each of the profile's photos.
        assertEquals(me.photos().size, profile.v<ViewPager>(R.id.photo_pager).adapter!!.count)

        // The profile is changed on the server directly, not through the app.
        call { TaltalixService.create().updateUser(me.id, UploadsHelper.setupDataParts(
            me.copy(job = "Cook", moustache = false, glasses = false, tattoo_placement = ""))).execute() }
        // Resuming reloads the profile from the server.
        controller.pause().resume()
        idleUntil { profile.text(R.id.job) == "Cook" }
        // With no moustache and no glasses, the face row is hidden. An empty tattoo placement
        // reads "No tattoos".
        assertEquals(View.GONE, profile.v<View>(R.id.face).visibility)
        assertEquals("No tattoos", profile.text(R.id.tattoo))
        // The edit button opens the profile form.
        profile.v<View>(R.id.fab).performClick()
        assertEquals(EditProfileActivity::class.java.name, profile.started())
    }

    @Test
    fun ownProfileWithoutServerProfileShowsAccountName() {
        signIn("gus@example.com", "Gus")
        val profile = start<UserProfileActivity>()
        idleUntil { profile.text(R.id.title).isNotEmpty() }
        // With no profile on the server, the signed-in account's name is shown.
        assertEquals("Gus", profile.text(R.id.full_name))
        // Offline, the account's name shows too.
        backend.stop()
        val offline = start<UserProfileActivity>()
        idleUntil { offline.text(R.id.title).isNotEmpty() }
        assertEquals("Gus", offline.text(R.id.full_name))
    }

    @Test
    fun signOutFromHomeAndFromNewUserForm() {
        account("hal@example.com")
        val home = start<MainActivity>()
        // Logging out from the home menu clears the Firebase user and returns to LoginActivity.
        shadowOf(home).clickMenuItem(R.id.action_logout)
        idleUntil { FirebaseAuth.getInstance().currentUser == null }
        assertEquals(LoginActivity::class.java.name, home.started())

        signIn("ivy@example.com", "Ivy")
        val form = form(true)
        // On a new user's form, up signs out instead of just closing.
        form.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        idleUntil { FirebaseAuth.getInstance().currentUser == null }
        assertEquals(LoginActivity::class.java.name, form.started())
    }
}
