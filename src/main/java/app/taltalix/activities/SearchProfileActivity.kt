/*
 * Lets the user describe someone through a form (clothing, physical traits, date, place, time of
 * day, flight or train number), runs it as a search and shows the matching users in a list that
 * takes the form's place. onCreate wires the spinners, the date field and the location selector.
 * The search button turns the form into a Search, passes it to ManageContacts.searchContacts,
 * copies the returned users into searchList and switches to the results view. Row buttons report
 * back through onClick, which looks up the user in searchList by the row's position tag, so a
 * search must finish before any row is clicked. Location permission and place-picker results are
 * handed on to SelectLocation.
 */
package app.taltalix.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.v4.widget.NestedScrollView
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView

import app.taltalix.R
import app.taltalix.adapters.SearchAdapter
import app.taltalix.api.DailyDescription
import app.taltalix.api.Search
import app.taltalix.api.User
import app.taltalix.commands.ManageContacts
import app.taltalix.commands.SelectLocation
import app.taltalix.helpers.AccountHelper
import app.taltalix.helpers.FormsHelper
import app.taltalix.helpers.UsersHelper

import com.google.android.gms.location.places.ui.PlacePicker

import org.jetbrains.anko.find
import org.jetbrains.anko.startActivity

class SearchProfileActivity : BaseActivity(), View.OnClickListener {

    /**
     * Stays null until the first search returns; each search replaces it with a fresh list.
     * populateResults and onClick dereference it with !!, so neither may run before a search
     * completes.
     */
    var searchList: ArrayList<User>? = null
    private val formsHelper = FormsHelper(this)
    private var responseAdapter: SearchAdapter? = null
    private lateinit var manageContacts: ManageContacts
    /**
     * Set in onCreate by setupLocationSelector, which runs before either the place-picker or the
     * permission callback can deliver a result.
     */
    private lateinit var selectLocation: SelectLocation

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_profile)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
        manageContacts = ManageContacts(this, currentUser)
        setupSpinners()
        formsHelper.setupDate(find<EditText>(R.id.date))
        setupLocationSelector()

        // Each tap starts a new search. The callback replaces searchList, rebuilds the results
        // list, then passes the credits value from the response to AccountHelper.
        find<Button>(R.id.search_button).setOnClickListener { _ ->
            manageContacts.searchContacts(buildSearch()) { searchResults ->
                searchList = ArrayList(searchResults.users.size)
                searchList!!.addAll(searchResults.users)
                populateResults()
                AccountHelper(this, currentUser).notifyCredits(searchResults.credits)
            }
        }
    }

    /**
     * Only a picker result with RESULT_OK updates the selected place. A cancelled pick leaves the
     * current place unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == PLACE_PICKER_REQUEST) {
            if (resultCode == RESULT_OK) {
                val place = PlacePicker.getPlace(this, data)
                selectLocation.updatePlaceInfo(place)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<out String>,
                                            grantResults: IntArray) {
        if (requestCode == REQUEST_LOCATION) {
            // An empty grant array, as from an interrupted request, is handled like a denial.
            // Either case closes the screen instead of continuing without location.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                selectLocation.setCurrentPlace(REQUEST_LOCATION)
            } else {
                finish()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item!!.itemId == android.R.id.home) {
            // A hidden form means the results are showing, so Up returns to the form rather than
            // leaving the activity. The item counts as handled on both paths.
            if (find<NestedScrollView>(R.id.form_view).visibility == View.GONE) {
                toggleDisplayResults()
            } else {
                onBackPressed()
            }
            return true
        } else {
            return super.onOptionsItemSelected(item)
        }
    }

    /**
     * The spinner ids set up here are the ones buildSearch reads back, so adding a field means
     * changing both methods.
     */
    private fun setupSpinners() {
        formsHelper.setupSpinner(find<Spinner>(R.id.eye_color), R.array.profile_eye_color_options)
        formsHelper.setupSpinner(find<Spinner>(R.id.hair_type), R.array.profile_hair_type_options)
        formsHelper.setupSpinner(find<Spinner>(R.id.hair_color), R.array.profile_hair_color_options)
        formsHelper.setupSpinner(find<Spinner>(R.id.moustache), R.array.profile_moustache_options)
        formsHelper.setupSpinner(find<Spinner>(R.id.beard), R.array.profile_beard_options)
        formsHelper.setupSpinner(find<Spinner>(R.id.glasses), R.array.profile_glasses_options)
        formsHelper.setupSpinner(find<Spinner>(R.id.freckles), R.array.profile_freckles_options)
        formsHelper.setupSpinner(find<Spinner>(R.id.tattoo_placement), R.array.profile_tattoo_placement_options)
        formsHelper.setupSpinner(find<Spinner>(R.id.piercing_placement), R.array.profile_piercing_placement_options)
        formsHelper.setupSpinner(find<Spinner>(R.id.upper_garment), R.array.search_upper_garments)
        formsHelper.setupSpinner(find<Spinner>(R.id.upper_garment_color), R.array.daily_description_garment_colors)
        formsHelper.setupSpinner(find<Spinner>(R.id.lower_garment), R.array.search_lower_garments)
        formsHelper.setupSpinner(find<Spinner>(R.id.footwear), R.array.daily_description_footwear)
        formsHelper.setupSpinner(find<Spinner>(R.id.accessory), R.array.daily_description_accessories)
        formsHelper.setupSpinner(find<Spinner>(R.id.outerwear), R.array.daily_description_outerwear)
    }

    private fun setupLocationSelector() {
        selectLocation = SelectLocation(this, find<TextInputEditText>(R.id.search_place_input),
                find<ImageView>(R.id.search_place_photo))
        selectLocation.setupGooglePlaces(PLACE_PICKER_REQUEST, REQUEST_LOCATION)
    }

    /**
     * Reads every form control at the moment the button is tapped and packs the values into one
     * Search object.
     */
    internal fun buildSearch(): Search {
        val upperGarment = formsHelper.extractSpinner(R.id.upper_garment, DailyDescription.UPPER_GARMENT)
        val upperGarmentColor = formsHelper.extractSpinner(R.id.upper_garment_color,
                DailyDescription.UPPER_GARMENT_COLOR)
        val lowerGarment = formsHelper.extractSpinner(R.id.lower_garment, DailyDescription.LOWER_GARMENT)
        val footwear = formsHelper.extractSpinner(R.id.footwear, DailyDescription.FOOTWEAR)
        val accessory = formsHelper.extractSpinner(R.id.accessory, DailyDescription.ACCESSORY)
        val outerwear = formsHelper.extractSpinner(R.id.outerwear, DailyDescription.OUTERWEAR)
        val date =
                if (find<TextInputEditText>(R.id.date).text!!.isNotBlank()) formsHelper.extractDate(R.id.date) else null
        // The coordinates come from SelectLocation's current place, whether the user picked it or
        // it was set after the permission grant.
        val place = selectLocation.extractCoordinates(selectLocation.currentPlace)
        val flightArrival = formsHelper.extractText(R.id.search_flight_number)
        val trainArrival = formsHelper.extractText(R.id.search_train_number)
        val morning = formsHelper.extractBoolean(R.id.morning)
        val afternoon = formsHelper.extractBoolean(R.id.afternoon)
        val night = formsHelper.extractBoolean(R.id.night)
        val gender = formsHelper.extractGender(R.id.gender_group)
        val eyeColor = formsHelper.extractSpinner(R.id.eye_color, User.EYE_COLORS)
        val hairType = formsHelper.extractSpinner(R.id.hair_type, User.HAIR_TYPES)
        val hairColor = formsHelper.extractSpinner(R.id.hair_color, User.HAIR_COLORS)
        val moustache = formsHelper.extractBooleanSpinner(R.id.moustache)
        val beard = formsHelper.extractBooleanSpinner(R.id.beard)
        val glasses = formsHelper.extractBooleanSpinner(R.id.glasses)
        val freckles = formsHelper.extractBooleanSpinner(R.id.freckles)
        val tattooPlacement = formsHelper.extractSpinner(R.id.tattoo_placement, User.TATTOO_PLACEMENTS, false)
        val piercingPlacement = formsHelper.extractSpinner(R.id.piercing_placement, User.PIERCING_PLACEMENTS, false)

        // The arguments are positional, so their order must match the Search constructor's
        // parameter list exactly.
        return Search(upperGarment, upperGarmentColor, lowerGarment, footwear, accessory, outerwear,
                date, place, flightArrival, trainArrival, morning, afternoon, night, gender,
                eyeColor, hairType, hairColor, moustache, beard, glasses, freckles,
                tattooPlacement, piercingPlacement)
    }

    internal fun populateResults() {
        // Toggling assumes the form is showing. Calling this while the results are visible would
        // flip back to the form.
        toggleDisplayResults()
        val searchResultsList = find<ListView>(R.id.search_list)
        // The activity is passed in as the click listener, which routes the like, link, photo and
        // remove buttons on each row to onClick.
        responseAdapter = SearchAdapter(this, R.layout.search_results_item, this, searchList!!)
        searchResultsList.adapter = responseAdapter
        // The info text appears only when the search returned no users; for example, zero results
        // show it, and three results hide it.
        find<TextView>(R.id.info).visibility = if (searchList!!.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun toggleDisplayResults() {
        val formView = find<NestedScrollView>(R.id.form_view)
        val responseView = find<LinearLayout>(R.id.response_view)
        // Each view is flipped on its own, so the two stay opposite only if exactly one of them is
        // visible at the start.
        formView.visibility =
                if (formView.visibility == View.GONE) View.VISIBLE else View.GONE
        responseView.visibility =
                if (responseView.visibility == View.GONE) View.VISIBLE else View.GONE
    }

    override fun onClick(view: View) {
        // The clicked view must carry an Int tag under key_position; the cast fails if the tag is
        // missing.
        val position = view.getTag(R.id.key_position) as Int
        val searchResult = searchList!![position]
        // Per-row state, such as the contact id, is stored on the row's parent view, so the like
        // and remove branches share it.
        val parentView = view.parent as View

        if (view.id == R.id.like) {
            // After the contact is created, its id is stored on the row and the remove button is
            // shown. The remove branch reads that id back, so removal depends on a like having
            // completed for that row.
            manageContacts.createContact(searchResult) { contact ->
                parentView.setTag(R.id.key_contact_id, contact.id)
                UsersHelper.setLiked(parentView)
                val removeButton = parentView.findViewById<ImageView>(R.id.remove)
                removeButton.visibility = View.VISIBLE
            }
        } else if (view.id == R.id.link || view.id == R.id.photo) {
            startActivity<ContactProfileActivity>("firebase_uid" to searchResult.firebase_uid)
        } else if (view.id == R.id.remove) {
            // The cast fails if the row has no contact id tag, for example when the remove button
            // is tapped on a row that was never liked.
            val contactId = parentView.getTag(R.id.key_contact_id) as Int
            manageContacts.removeContact(contactId) {
                // Clearing the tag after removal means a second remove tap on the same row fails
                // at the cast until the row is liked again.
                parentView.setTag(R.id.key_contact_id, null)
                UsersHelper.unsetLiked(parentView)
                parentView.findViewById<ImageView>(R.id.remove).visibility = View.GONE
            }
        }
    }

    /**
     * The two request codes must stay different, because they are what separate the place-picker
     * result from the permission result.
     */
    companion object {
        private const val PLACE_PICKER_REQUEST = 20
        private const val REQUEST_LOCATION = 10
    }
}
