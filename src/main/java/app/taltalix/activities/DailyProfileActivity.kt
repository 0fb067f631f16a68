/*
 * Collects a daily description (clothing, date, place, time of day and an optional flight or train
 * number), shows it back on a confirmation panel, then posts it to the API. The save button
 * validates the form, swaps the edit panel for the confirmation panel and fills it. Cancel swaps
 * back, and submit sends the request on a background thread before handing the answer to
 * processOutcome on the UI thread. SelectLocation is shared state: it is created in onCreate,
 * updated by the picker and permission callbacks, and read for both the confirmation texts and the
 * request body.
 */
package app.taltalix.activities

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.v4.widget.NestedScrollView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import app.taltalix.R
import app.taltalix.api.DailyDescription
import app.taltalix.api.executeOrNull
import app.taltalix.commands.SelectLocation
import app.taltalix.helpers.AccountHelper
import app.taltalix.helpers.FormsHelper
import app.taltalix.helpers.PreferenceHelper

import com.google.android.gms.location.places.ui.PlacePicker

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.find
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.uiThread

import retrofit2.Response

class DailyProfileActivity : BaseActivity() {
    /**
     * Assigned only in setupLocationSelector during onCreate. The picker and permission callbacks
     * dereference it, and touching it before assignment throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var selectLocation: SelectLocation
    /**
     * Built with the activity before any layout exists. Its id-based lookups are only called here
     * after setContentView.
     */
    private val formsHelper = FormsHelper(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_daily_profile)

        setSupportActionBar(find<Toolbar>(R.id.toolbar))
        // The !! holds because setSupportActionBar was just given a toolbar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        setupSpinners()
        formsHelper.setupDate(find<EditText>(R.id.date))

        setupLocationSelector()

        // The panels swap only when validation passes. buildResponse rereads every field each
        // time, so saving again after a cancel refreshes the confirmation.
        find<Button>(R.id.save).setOnClickListener {
            if (validateFields()) {
                find<NestedScrollView>(R.id.editView).visibility = View.GONE
                find<NestedScrollView>(R.id.confirmView).visibility = View.VISIBLE
                buildResponse()
            }
        }

        // Only the panels swap here; the form keeps everything already entered.
        find<Button>(R.id.responseCancel).setOnClickListener {
            find<NestedScrollView>(R.id.editView).visibility = View.VISIBLE
            find<NestedScrollView>(R.id.confirmView).visibility = View.GONE
        }

        // The body is rebuilt from the form fields via buildDailyDescription, not taken from the
        // confirmation texts.
        find<Button>(R.id.responseSubmit).setOnClickListener {
            saveDailyDescription()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any other result code, such as a cancelled picker, leaves the current place unchanged.
        if (requestCode == PLACE_PICKER_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                val place = PlacePicker.getPlace(this, data)
                selectLocation.updatePlaceInfo(place)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            REQUEST_LOCATION -> {
                // An empty grantResults array, as when the request is interrupted, counts as a
                // denial.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    selectLocation.setCurrentPlace(REQUEST_LOCATION)
                } else {
                    // Refusing location closes the whole screen, not just the place field.
                    finish()
                }
            }
        }
    }

    private fun setupLocationSelector() {
        selectLocation = SelectLocation(this, find<TextInputEditText>(R.id.daily_description_place_input),
                find<ImageView>(R.id.daily_description_place_photo))
        // The request codes passed here are the ones the two callbacks above match on.
        selectLocation.setupGooglePlaces(PLACE_PICKER_REQUEST, REQUEST_LOCATION)
    }

    private fun setupSpinners() {
        formsHelper.setupSpinner(find<Spinner>(R.id.upper_garment), R.array.daily_description_upper_garments)
        formsHelper.setupSpinner(find<Spinner>(R.id.upper_garment_color), R.array.daily_description_garment_colors)
        formsHelper.setupSpinner(find<Spinner>(R.id.lower_garment), R.array.daily_description_lower_garments)
        formsHelper.setupSpinner(find<Spinner>(R.id.footwear), R.array.daily_description_footwear)
        formsHelper.setupSpinner(find<Spinner>(R.id.accessory), R.array.daily_description_accessories)
        formsHelper.setupSpinner(find<Spinner>(R.id.outerwear), R.array.daily_description_outerwear)
    }

    private fun validateFields(): Boolean {
        // Checks run in order: garments, then date, then schedule, and the first failure stops the
        // rest. Because || short-circuits, an error on the upper garment means the lower garment
        // is not checked or marked.
        if (formsHelper.applySpinnerError(R.id.upper_garment) || formsHelper.applySpinnerError(R.id.lower_garment)) {
            Toast.makeText(this, R.string.daily_description_error_daily_description, Toast.LENGTH_SHORT).show()
            return false
        }
        // The sense is the opposite of applySpinnerError: applyTextError returns true when the
        // field is valid, hence the negation.
        if (!formsHelper.applyTextError(R.id.date, R.id.daily_date_layout, R.string.daily_description_error_date)) return false
        if (applyBooleanError()) {
            Toast.makeText(this, R.string.daily_description_error_schedule, Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    /**
     * True only when all three boxes are unchecked. For example, with only night checked it
     * returns false and the schedule passes.
     */
    private fun applyBooleanError(): Boolean {
        return !formsHelper.extractBoolean(R.id.morning)
                && !formsHelper.extractBoolean(R.id.afternoon)
                && !formsHelper.extractBoolean(R.id.night)
    }

    private fun saveDailyDescription() {
        val dailyDescription = buildDailyDescription()

        // The profile read and the network call both run off the main thread.
        doAsync {
            val myProfile = PreferenceHelper(this@DailyProfileActivity).getMyProfile()
            // A failed request (no network) gives null, handled as an error answer.
            val response = apiService.createDailyDescriptions(myProfile.id, dailyDescription).executeOrNull()

            uiThread {
                processOutcome(response)
            }
        }
    }

    private fun buildDailyDescription(): DailyDescription {
        // Validation has already required an upper garment, which is what the !! on upperGarment
        // below depends on. The other spinner values may be passed through as null.
        val upperGarment = formsHelper.extractSpinner(R.id.upper_garment, DailyDescription.UPPER_GARMENT)
        val upperGarmentColor = formsHelper.extractSpinner(R.id.upper_garment_color, DailyDescription.UPPER_GARMENT_COLOR)
        val lowerGarment = formsHelper.extractSpinner(R.id.lower_garment, DailyDescription.LOWER_GARMENT)
        val footWear = formsHelper.extractSpinner(R.id.footwear, DailyDescription.FOOTWEAR)
        val accessory = formsHelper.extractSpinner(R.id.accessory, DailyDescription.ACCESSORY)
        val outerwear = formsHelper.extractSpinner(R.id.outerwear, DailyDescription.OUTERWEAR)
        val date = formsHelper.extractDate(R.id.date)
        // Coordinates come from whichever place the picker or current-location lookup last stored.
        val coords = selectLocation.extractCoordinates(selectLocation.currentPlace)
        val morning = formsHelper.extractBoolean(R.id.morning)
        val afternoon = formsHelper.extractBoolean(R.id.afternoon)
        val night = formsHelper.extractBoolean(R.id.night)
        val flight = extractFlightNumber()
        val train = extractTrainNumber()

        // Arguments are positional: flight and train come before the three schedule flags, and
        // must stay in that order.
        return DailyDescription(upperGarment!!, upperGarmentColor, lowerGarment, footWear, accessory, outerwear, date,
                coords, flight, train, morning, afternoon, night)
    }

    private fun getSchedule(): String {
        val schedule = mutableListOf<String>()

        // Order is fixed at morning, afternoon, night. With morning and night checked,
        // joinToString's default separator gives "<morning>, <night>".
        if (formsHelper.extractBoolean(R.id.morning))
            schedule += resources.getString(R.string.daily_description_morning)

        if (formsHelper.extractBoolean(R.id.afternoon))
            schedule += resources.getString(R.string.daily_description_afternoon)

        if (formsHelper.extractBoolean(R.id.night))
            schedule += resources.getString(R.string.daily_description_night)

        return schedule.joinToString()
    }

    private fun buildResponse() {
        buildBackgroundImage()

        find<TextView>(R.id.response_date).text = formsHelper.extractText(R.id.date)
        find<TextView>(R.id.response_schedule).text = getSchedule()
        find<TextView>(R.id.response_place).text = selectLocation.currentPlace.name
        find<TextView>(R.id.response_address).text = selectLocation.currentPlace.address

        buildPremiumFields()

        // Garment and colour are joined with a single space. For example, spinner values "Shirt"
        // and "Blue" give "Shirt Blue".
        val garment = formsHelper.spinnerValue(R.id.upper_garment) + " " + formsHelper.spinnerValue(R.id.upper_garment_color)
        find<TextView>(R.id.response_upper_garment).text = garment
        formsHelper.displaySpinnerValue(R.id.response_lower_garment, R.id.lower_garment)
        formsHelper.displaySpinnerValue(R.id.response_footwear, R.id.footwear)
        formsHelper.displaySpinnerValue(R.id.response_accessory, R.id.accessory)
        formsHelper.displaySpinnerValue(R.id.response_outerwear, R.id.outerwear)
    }

    private fun buildBackgroundImage() {
        // Starts from the place photo, which is then overridden or discarded below.
        var background = find<ImageView>(R.id.daily_description_place_photo).drawable

        // Priority is flight, then train, then the place photo. The photo is kept only if it is a
        // BitmapDrawable; any other drawable leaves no background.
        if (extractFlightNumber().isNotBlank()) {
            background = getDrawable(R.drawable.flight_background)
        } else if (extractTrainNumber().isNotBlank()) {
            background = getDrawable(R.drawable.train_background)
        } else if (background !is BitmapDrawable) {
            background = null
        }

        // With no background, an image set on an earlier pass is hidden.
        if (background != null) {
            val responsePhoto = find<ImageView>(R.id.response_photo)
            responsePhoto.setImageDrawable(background)
            responsePhoto.visibility = View.VISIBLE
        } else {
            find<ImageView>(R.id.response_photo).visibility = View.GONE
        }
    }

    private fun buildPremiumFields() {
        val flight = extractFlightNumber()
        val train = extractTrainNumber()

        // Each row is set to shown or hidden explicitly on every pass, so a row from an earlier
        // confirmation disappears once its field is cleared.
        if (flight.isNotBlank()) {
            find<LinearLayout>(R.id.response_flight_number).visibility = View.VISIBLE
            // The flight number is formatted into the string resource's placeholder.
            find<TextView>(R.id.response_in_flight).text = getString(R.string.daily_description_in_flight, flight)
        } else {
            find<LinearLayout>(R.id.response_flight_number).visibility = View.GONE
        }

        if (train.isNotBlank()) {
            find<LinearLayout>(R.id.response_train_number).visibility = View.VISIBLE
            find<TextView>(R.id.response_in_train).text = getString(R.string.daily_description_in_train, train)
        } else {
            find<LinearLayout>(R.id.response_train_number).visibility = View.GONE
        }
    }

    /**
     * Callers treat a blank result, including whitespace only, as "no flight".
     */
    private fun extractFlightNumber(): String {
        return formsHelper.extractText(R.id.daily_description_flight_number)
    }

    private fun extractTrainNumber(): String {
        return formsHelper.extractText(R.id.daily_description_train_number)
    }

    fun processOutcome(response: Response<DailyDescription>?) {
        // A null response (request failed) and a non-successful status both show the same error
        // toast and leave the user on the confirmation panel.
        if (response != null && response.isSuccessful) {
            Toast.makeText(this, R.string.daily_description_save_success, Toast.LENGTH_SHORT).show()
            val accountHelper = AccountHelper(this, currentUser)
            // The !! assumes a successful answer always carries a body. Its credits value is
            // handed to AccountHelper before navigating away.
            accountHelper.notifyCredits(response.body()!!.credits)
            // MainActivity is started without finishing this activity.
            startActivity<MainActivity>()
        } else {
            Toast.makeText(this, R.string.daily_description_save_error, Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        /**
         * The two codes differ so onActivityResult and onRequestPermissionsResult can tell their
         * own requests apart.
         */
        private const val PLACE_PICKER_REQUEST = 20
        private const val REQUEST_LOCATION = 10
    }
}
