/*
 * Drives the daily-description and profile-search screens under Robolectric against the test
 * backend. It checks the form's validation, its confirm step, submit success and failure, the
 * location-permission answers and the search results with their like, remove and open actions.
 * locate must run before an activity starts, because the tests expect the place input to be filled
 * from the last known GPS location when the screen opens. open waits for that filled input.
 * postDaily posts as whichever account is current, so bobAndCarl calls account before each post.
 * search then runs as ann, who has no post.
 */
package app.taltalix

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import app.taltalix.activities.ContactProfileActivity
import app.taltalix.activities.DailyProfileActivity
import app.taltalix.activities.MainActivity
import app.taltalix.activities.SearchProfileActivity
import app.taltalix.api.TaltalixService
import app.taltalix.api.User
import app.taltalix.helpers.PreferenceHelper
import app.taltalix.helpers.UsersHelper
import com.google.android.gms.location.places.ui.StandInPlacePickerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.fakes.RoboMenuItem

class DailySearchJobsTest : AppTest() {
    /**
     * The place input shows the default coordinates of locate with five decimals, and the tests
     * compare against this text.
     */
    private val paris = "48.85660, 2.35220"

    /**
     * Grants fine location unless grant is false, then sets the GPS provider's last known
     * location. Calling it again with other coordinates, as the picker step does, changes what the
     * next location lookup returns.
     */
    private fun locate(lat: Double = 48.8566, lon: Double = 2.3522, grant: Boolean = true) {
        if (grant) shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(context.getSystemService(LocationManager::class.java))
            .setLastKnownLocation(LocationManager.GPS_PROVIDER, Location("gps").apply { latitude = lat; longitude = lon })
    }

    /**
     * Spinner positions are indexes into each list. From the assertions, upper garment 2 gives
     * "T-shirt" in the summary and "t-shirt" in a search, moustache 1 gives true and beard 2 gives
     * false. A spinner left untouched gives null in a search.
     */
    private fun Activity.pick(id: Int, position: Int) = v<Spinner>(id).setSelection(position)
    /**
     * Simulates the toolbar's home button. On the search screen it goes from the results back to
     * the form, and from the form it finishes the activity.
     */
    private fun Activity.up() = onOptionsItemSelected(RoboMenuItem(android.R.id.home))

    /**
     * The wait ends only once the location lookup has written the place. With no known location it
     * would never end, so the no-location case uses start and a fixed idle loop instead.
     */
    private inline fun <reified T : Activity> open(placeInput: Int): T =
        start<T>().also { a -> idleUntil { a.v<EditText>(placeInput).text.isNotEmpty() } }

    /** Gives today's daily description on the screen as the signed-in user: upper garment at [upper], jeans, morning. */
    private fun postDaily(upper: Int) {
        val a = open<DailyProfileActivity>(R.id.daily_description_place_input)
        a.pick(R.id.upper_garment, upper)
        a.pick(R.id.lower_garment, 2)
        a.v<Switch>(R.id.morning).isChecked = true
        a.v<View>(R.id.save).performClick()
        a.v<View>(R.id.responseSubmit).performClick()
        // Waiting for the next started activity makes sure the post has reached the server before
        // the caller signs in as someone else.
        idleUntil { shadowOf(a).peekNextStartedActivity() != null }
    }

    /** bob (t-shirt) is found by a t-shirt search near Paris; carl (shirt) is not. */
    private fun bobAndCarl(): User {
        // Both posts are placed near Paris, where the later search looks.
        locate()
        val bob = account("bob@example.com", User(name = "Bob", gender = "female", description = "Tall", places = "Lyon",
            birth_date = UsersHelper.parseDate("01/01/1990")))
        // Position 2 makes bob's post a t-shirt and position 1 makes carl's a shirt, so a t-shirt
        // search returns only bob.
        postDaily(2)
        account("carl@example.com", User(name = "Carl", gender = "female"))
        postDaily(1)
        // ann signs in last, so searches run as a third user who posted nothing.
        account("ann@example.com")
        return bob
    }

    /**
     * Female is checked because both posters are female, and a search with no gender chosen sends
     * "male". The date is cleared so that it is left out of the search. The form hiding is what
     * signals that results are shown.
     */
    private fun search(a: SearchProfileActivity, upper: Int): ListView {
        a.pick(R.id.upper_garment, upper)
        a.v<RadioButton>(R.id.gender_female).isChecked = true
        a.v<EditText>(R.id.date).setText("")
        a.v<View>(R.id.search_button).performClick()
        idleUntil { a.v<View>(R.id.form_view).visibility == View.GONE }
        return a.v(R.id.search_list)
    }

    @Test
    fun dailyDescriptionJob() {
        val ann = account("ann@example.com")
        locate()
        val a = open<DailyProfileActivity>(R.id.daily_description_place_input)
        val place = a.v<EditText>(R.id.daily_description_place_input)
        assertEquals(paris, place.text.toString())

        // Clicking the place input starts the place picker instead of editing the text.
        place.performClick()
        val request = shadowOf(a).nextStartedActivity
        assertEquals(StandInPlacePickerActivity::class.java.name, request.component!!.className)
        // The location is moved before the picker is built, so the picker offers 48.86, 2.34 and
        // the returned place differs from the original one.
        locate(48.86, 2.34)
        val picker = Robolectric.buildActivity(StandInPlacePickerActivity::class.java, request).setup().get()
        val select = views(picker.window.decorView).filterIsInstance<Button>().single()
        // The select button stays disabled until the picker has a place.
        idleUntil { select.isEnabled }
        select.performClick()
        // The picker runs as a separate activity, so its result is handed back to the form by
        // hand.
        shadowOf(a).receiveResult(request, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        assertEquals("48.86000, 2.34000", place.text.toString())

        a.pick(R.id.upper_garment, 2)
        a.pick(R.id.upper_garment_color, 2)
        a.pick(R.id.lower_garment, 2)
        a.v<Switch>(R.id.morning).isChecked = true
        a.v<Switch>(R.id.night).isChecked = true
        a.v<EditText>(R.id.daily_description_flight_number).setText("AF12")
        // Save only switches to the confirm view, and nothing is sent yet.
        a.v<View>(R.id.save).performClick()
        assertEquals(View.GONE, a.v<View>(R.id.editView).visibility)
        assertEquals(View.VISIBLE, a.v<View>(R.id.confirmView).visibility)
        // The place and address rows both show the coordinates. The date row repeats the form's
        // date field.
        val shown = listOf(R.id.response_date, R.id.response_schedule, R.id.response_place, R.id.response_address,
            R.id.response_upper_garment, R.id.response_lower_garment, R.id.response_in_flight).map { a.text(it) }
        assertEquals(listOf(a.text(R.id.date), "Morning, Night", "48.86000, 2.34000", "48.86000, 2.34000",
            "T-shirt Blue", "Jeans", "Arriving on flight AF12"), shown)
        // No footwear or train was entered, so those rows are hidden. The flight row and the photo
        // row stay visible.
        for ((id, visibility) in listOf(R.id.response_footwear to View.GONE, R.id.response_train_number to View.GONE,
                R.id.response_flight_number to View.VISIBLE, R.id.response_photo to View.VISIBLE))
            assertEquals(visibility, a.v<View>(id).visibility)

        // Cancel returns to the form with every entry kept.
        a.v<View>(R.id.responseCancel).performClick()
        assertEquals(View.VISIBLE, a.v<View>(R.id.editView).visibility)
        assertEquals(2, a.v<Spinner>(R.id.upper_garment).selectedItemPosition)
        assertEquals("AF12", a.v<EditText>(R.id.daily_description_flight_number).text.toString())

        a.v<View>(R.id.save).performClick()
        // Only submit sends the post, and success opens MainActivity.
        a.v<View>(R.id.responseSubmit).performClick()
        idleUntil { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(ShadowToast.showedToast("Daily description saved"))
        assertEquals("You earned 5 credits", ShadowToast.getTextOfLatestToast())
        // The server's credit count must be 15 after the "You earned 5 credits" toast.
        assertEquals(15, server(ann.firebase_uid).credits)
    }

    @Test
    fun dailyFormChecks() {
        account("ann@example.com")
        locate()
        val a = open<DailyProfileActivity>(R.id.daily_description_place_input)
        val save = a.v<View>(R.id.save)
        // Validation runs in order: garments, then date, then time of day. The two saves without
        // both garments each raise a toast.
        save.performClick()
        a.pick(R.id.upper_garment, 1)
        save.performClick()
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals("Please choose your upper and lower garment", ShadowToast.getTextOfLatestToast())
        a.pick(R.id.lower_garment, 1)
        val date = a.v<EditText>(R.id.date).text.toString()
        a.v<EditText>(R.id.date).setText("")
        // A missing date is shown as an error on the date layout, not as a toast.
        save.performClick()
        assertEquals("Please enter the date", a.v<android.support.design.widget.TextInputLayout>(R.id.daily_date_layout).error)
        a.v<EditText>(R.id.date).setText(date)
        save.performClick()
        // With no time-of-day switch on, save still shows a toast and stays on the form.
        assertEquals("Please choose a time of day", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, a.v<View>(R.id.editView).visibility)
        a.v<Switch>(R.id.afternoon).isChecked = true
        save.performClick()
        assertEquals(View.VISIBLE, a.v<View>(R.id.confirmView).visibility)
        assertEquals("Afternoon", a.text(R.id.response_schedule))
    }

    @Test
    fun failedSubmitKeepsSummary() {
        account("ann@example.com")
        // The locally stored profile is replaced by one with only id 99 set. The test expects the
        // server to reject the submit.
        PreferenceHelper(context).saveMyProfile(User(id = 99))
        locate()
        val a = open<DailyProfileActivity>(R.id.daily_description_place_input)
        a.pick(R.id.upper_garment, 1)
        a.pick(R.id.lower_garment, 1)
        a.v<Switch>(R.id.night).isChecked = true
        a.v<View>(R.id.save).performClick()
        a.v<View>(R.id.responseSubmit).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("The daily description could not be saved", ShadowToast.getTextOfLatestToast())
        // After a failed submit the summary stays up and no screen is started, so the user can
        // retry.
        assertEquals(View.VISIBLE, a.v<View>(R.id.confirmView).visibility)
        assertNull(shadowOf(a).peekNextStartedActivity())
        // Offline, the same.
        backend.stop()
        a.v<View>(R.id.responseSubmit).performClick()
        // The wait counts toasts, because the second failure shows the same text as the first.
        idleUntil { ShadowToast.shownToastCount() == 2 }
        assertEquals("The daily description could not be saved", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun locationPermissionAnswer() {
        account("ann@example.com")
        // The location is known but the permission is not granted, so opening the screen asks for
        // it.
        locate(grant = false)
        val daily = start<DailyProfileActivity>()
        val asked = shadowOf(daily).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), asked.requestedPermissions.toList())
        daily.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // Denying the permission closes the daily form.
        assertTrue(daily.isFinishing)

        val search = start<SearchProfileActivity>()
        val code = shadowOf(search).lastRequestedPermission.requestCode
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The permission array of the daily request is reused. Only the search screen's own
        // request code is taken from it.
        search.onRequestPermissionsResult(code, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        idleUntil { search.v<EditText>(R.id.search_place_input).text.isNotEmpty() }
        assertEquals(paris, search.v<EditText>(R.id.search_place_input).text.toString())

        // With no location known, the place is left empty.
        shadowOf(context.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null)
        val nowhere = start<DailyProfileActivity>()
        // Waits a fixed 30 rounds of 10 ms and an idle pass, because no filled input will ever
        // come to wait for.
        repeat(30) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
        assertEquals("", nowhere.text(R.id.daily_description_place_input))
        // The picker then offers no place.
        nowhere.v<EditText>(R.id.daily_description_place_input).performClick()
        val picker = Robolectric.buildActivity(StandInPlacePickerActivity::class.java, shadowOf(nowhere).nextStartedActivity).setup().get()
        // With no location, the picker says "No current place" and its only button stays disabled.
        idleUntil { views(picker.window.decorView).any { it is TextView && it.text == "No current place" } }
        assertFalse(views(picker.window.decorView).filterIsInstance<Button>().single().isEnabled)
    }

    @Test
    fun searchJob() {
        bobAndCarl()
        val a = open<SearchProfileActivity>(R.id.search_place_input)
        // The toast count is taken before the search, so a successful search can be checked to
        // show no toast.
        val toasts = ShadowToast.shownToastCount()
        val list = search(a, 2)
        assertEquals(1, list.adapter.count)
        val row = list.getChildAt(0)
        // The subtitle is the name plus the age computed from bob's birth date. The city and
        // description come from his profile.
        assertEquals(listOf("Bob", "Bob, ${UsersHelper.calculateAge(UsersHelper.parseDate("01/01/1990"))}", "Lyon", "Tall"),
            listOf(R.id.title, R.id.subtitle, R.id.city, R.id.description).map { row.findViewById<TextView>(it).text.toString() })
        // The info view stays hidden while there are results and appears when a search finds
        // nobody.
        assertEquals(View.GONE, a.v<View>(R.id.info).visibility)
        assertEquals(toasts, ShadowToast.shownToastCount())

        a.up()
        assertEquals(View.VISIBLE, a.v<View>(R.id.form_view).visibility)
        // Upper garment 3 matches neither post.
        assertEquals(0, search(a, 3).adapter.count)
        assertEquals(View.VISIBLE, a.v<View>(R.id.info).visibility)
        a.up()
        // Offline, the search says it failed.
        backend.stop()
        a.v<View>(R.id.search_button).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == a.getString(R.string.search_error) }
        a.up()
        assertTrue(a.isFinishing)
    }

    @Test
    fun searchSpinnersBecomeFields() {
        account("ann@example.com")
        locate()
        val a = open<SearchProfileActivity>(R.id.search_place_input)
        val unset = a.buildSearch()
        // With no spinner picked, every field is null, the gender defaults to "male" and the
        // coordinates come from the last known location.
        assertEquals(listOf(null, null, null, null, "male"), listOf(unset.upper_garment, unset.eye_color, unset.moustache, unset.beard, unset.gender))
        assertEquals(listOf(48.8566, 2.3522), unset.coordinates.toList())
        a.pick(R.id.upper_garment, 2)
        a.pick(R.id.eye_color, 2)
        a.pick(R.id.moustache, 1)
        a.pick(R.id.beard, 2)
        a.v<RadioButton>(R.id.gender_female).isChecked = true
        a.v<EditText>(R.id.date).setText("")
        val set = a.buildSearch()
        // Glasses stays null because it was never picked, and an empty date gives a null date.
        assertEquals(listOf("t-shirt", "brown", true, false, null, "female", null),
            listOf(set.upper_garment, set.eye_color, set.moustache, set.beard, set.glasses, set.gender, set.date))
    }

    @Test
    fun addThenRemoveOnResult() {
        val bob = bobAndCarl()
        val a = open<SearchProfileActivity>(R.id.search_place_input)
        val row = search(a, 2).getChildAt(0)
        // Reads ann's contacts from the server, so each check sees what the like and remove calls
        // stored.
        val contacts = { call { TaltalixService.create().getContacts(a.currentUser.id).execute().body()!! } }
        // Gives the visibility of the like icon, the liked icon and the remove button, in that
        // order.
        val shown = { listOf(R.id.likeIcon, R.id.likedIcon, R.id.remove).map { row.findViewById<View>(it).visibility } }

        row.findViewById<View>(R.id.like).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == "Contact saved" }
        // Liking bob swaps to the liked icon and shows remove. The server then holds one contact
        // targeting bob.
        assertEquals(listOf(View.GONE, View.VISIBLE, View.VISIBLE), shown())
        assertEquals(listOf(bob.id), contacts().map { it.target.id })

        row.findViewById<View>(R.id.remove).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == "Contact removed" }
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE), shown())
        assertEquals(0, contacts().size)

        // Both the name link and the photo open bob's profile, keyed by his firebase_uid.
        for (id in listOf(R.id.link, R.id.photo)) {
            row.findViewById<View>(id).performClick()
            val opened = shadowOf(a).nextStartedActivity
            assertEquals(ContactProfileActivity::class.java.name, opened.component!!.className)
            assertEquals(bob.firebase_uid, opened.getStringExtra("firebase_uid"))
        }
    }
}
