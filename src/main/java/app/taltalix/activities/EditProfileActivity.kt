/*
 * Edits the signed-in user's profile, or completes it for a new user, and saves it to the app's
 * API. onCreate sets up the form and starts retrieveUser, which fills the form from the server
 * profile or, failing that, from the Firebase account. Picked images come back through
 * onActivityResult into currentPhotos. Saving runs validate, then buildUser, then a background
 * create or update call, whose answer processOutcome handles. currentUserId and isLoading are
 * shared across these steps and decide which call is made and whether the save item is shown.
 */
package app.taltalix.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.TextInputEditText
import android.support.v4.widget.NestedScrollView
import android.support.v7.widget.Toolbar
import android.text.method.LinkMovementMethod
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.Toast

import app.taltalix.R
import app.taltalix.api.User
import app.taltalix.api.executeOrNull
import app.taltalix.helpers.FormsHelper
import app.taltalix.helpers.PreferenceHelper
import app.taltalix.helpers.UploadsHelper
import app.taltalix.helpers.UsersHelper

import com.facebook.drawee.view.SimpleDraweeView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.iid.FirebaseInstanceId

import java.io.IOException
import java.util.Calendar

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.uiThread

import retrofit2.Response

class EditProfileActivity : BaseActivity() {

    private var isLoading = false
    /**
     * Set from the intent extra in onCreate. It is later read with !!, so every method that reads
     * it assumes onCreate has already run.
     */
    private var isNewUser: Boolean? = null
    /**
     * Read once, when the activity is constructed. retrieveUser and buildUser dereference it with
     * !!, so opening this screen requires a signed-in Firebase user.
     */
    val firebaseUser = FirebaseAuth.getInstance().currentUser
    private val formsHelper = FormsHelper(this)
    /**
     * -1 means no server profile is known yet, and saveUser then calls createUser instead of
     * updateUser. retrieveUser and processOutcome overwrite it with the server id, so every save
     * after the first successful one is an update.
     */
    var currentUserId = -1

    /**
     * Four photo slots, with index 0 as the main photo. Slots stay null until onActivityResult or
     * populateBasic fills them, and all four are passed to UploadsHelper.setupPhotoParts on save.
     */
    private val currentPhotos = arrayOfNulls<Uri>(4)

    companion object {
        // Each request code is its slot index plus one. For example, tapping photo_3 sends code 3,
        // and its result is stored in currentPhotos[2] and shown in R.id.photo_3.
        private val PICK_IMAGE_PHOTO_1 = 1
        private val PICK_IMAGE_PHOTO_2 = 2
        private val PICK_IMAGE_PHOTO_3 = 3
        private val PICK_IMAGE_PHOTO_4 = 4
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        isNewUser = intent.getBooleanExtra(LoginActivity.COMPLETE_USER_DATA, false)
        // Only a new user may edit the email and must accept the terms. LinkMovementMethod makes
        // the links in the checkbox text clickable.
        if (isNewUser!!) {
            val email = findViewById<TextInputEditText>(R.id.email)
            email.isEnabled = true

            val legalTermsAgreementLayout = findViewById<LinearLayout>(R.id.legal_terms_agreement_layout)
            legalTermsAgreementLayout.visibility = LinearLayout.VISIBLE

            val legalTermsAgreement = findViewById<CheckBox>(R.id.legal_terms_agreement)
            legalTermsAgreement.movementMethod = LinkMovementMethod.getInstance()
        }

        // The background lookup can only post its result after onCreate returns, because the main
        // thread is busy until then. The date field and spinners below are therefore set up before
        // populate writes into them.
        retrieveUser()
        formsHelper.setupDate(findViewById<EditText>(R.id.birth_date))
        setupSpinners()

        val choosePhotoButton = findViewById<FloatingActionButton>(R.id.choose_photo_button)
        // The floating button takes the default request code, so it replaces the main photo.
        choosePhotoButton.setOnClickListener { choosePhoto() }

        findViewById<View>(R.id.photo_2).setOnClickListener { choosePhoto(PICK_IMAGE_PHOTO_2) }
        findViewById<View>(R.id.photo_3).setOnClickListener { choosePhoto(PICK_IMAGE_PHOTO_3) }
        findViewById<View>(R.id.photo_4).setOnClickListener { choosePhoto(PICK_IMAGE_PHOTO_4) }

        // Hide the photo button while scrolling down, show it again when scrolling up
        val profileView = findViewById<NestedScrollView>(R.id.profileView)
        // A growing scrollY means the content moved down, so the button hides. Any other change,
        // including no movement, shows it.
        profileView.setOnScrollChangeListener { _: NestedScrollView, _: Int, scrollY: Int, _: Int, oldScrollY: Int ->
            if (scrollY > oldScrollY) {
                choosePhotoButton.hide()
            } else {
                choosePhotoButton.show()
            }
        }
    }

    /**
     * Asks any app that handles ACTION_GET_CONTENT for an image. The requestCode comes back
     * unchanged in onActivityResult and selects the slot there.
     */
    private fun choosePhoto(requestCode: Int = PICK_IMAGE_PHOTO_1) {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        val chooserIntentTitle = resources.getString(R.string.profile_select_picture)
        startActivityForResult(Intent.createChooser(intent, chooserIntentTitle), requestCode)
    }

    /**
     * A cancelled pick, or a result without data, leaves the slot and its image as they were. This
     * class only issues request codes 1 to 4.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        val photoLayouts = intArrayOf(R.id.photo, R.id.photo_2, R.id.photo_3, R.id.photo_4)

        if (resultCode == Activity.RESULT_OK) {
            if (data == null) return
            // Request codes 1..4 map to photo slots 0..3
            currentPhotos[requestCode - 1] = data.data
            findViewById<SimpleDraweeView>(photoLayouts[requestCode - 1]).setImageURI(currentPhotos[requestCode - 1], this)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_edit_profile, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)
        // Hides Save while a request is in flight, so a second save cannot start before the first
        // answer arrives.
        menu.findItem(R.id.action_menu_save).isVisible = !isLoading
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_menu_save -> {
                saveUser()
                return true
            }

            android.R.id.home -> {
                // A new user who goes back is signed out through UsersHelper instead of being left
                // in the app without a profile.
                if (isNewUser!!) {
                    UsersHelper.signOut(this)
                } else {
                    finish()
                }
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Nothing is sent unless every check passes. The request data is built on the main thread
     * because it reads the form views; the photos are copied in the background, as one may be
     * fetched by URL.
     */
    private fun saveUser() {
        if (validate()) {
            showActionProgressBar()

            // This is built before doAsync because it reads the form views, which are only touched
            // on the main thread.
            val user = buildUser(currentUserId)
            val data = UploadsHelper.setupDataParts(user)

            doAsync {
                // A failed photo copy or request (no network) gives null, handled as an error answer.
                val response = try {
                    val photos = UploadsHelper.setupPhotoParts(this@EditProfileActivity, currentPhotos)
                    // The id is checked on the background thread. processOutcome is the only other
                    // writer during a save, and it runs afterwards on the UI thread.
                    if (currentUserId == -1) {
                        apiService.createUser(photos[0], photos[1], photos[2], photos[3], data).execute()
                    } else {
                        apiService.updateUser(currentUserId, photos[0], photos[1], photos[2], photos[3], data).execute()
                    }
                } catch (e: IOException) {
                    null
                }

                // The progress bar is hidden after the outcome is handled, which makes the Save
                // item visible again whether the call succeeded or failed.
                uiThread {
                    processOutcome(response)
                    hideActionProgressBar()
                }
            }
        }
    }

    /**
     * A null response, such as a failed photo copy or a network failure, is treated like an
     * unsuccessful HTTP answer and shows the error toast. The activity is not finished in either
     * case.
     */
    internal fun processOutcome(response: Response<User>?) {
        val message: Int

        if (response != null && response.isSuccessful) {
            // The body is assumed to be present on every successful answer.
            val user = response.body()!!
            // Keeping the returned id makes the next save an update, so a user who saves twice
            // does not create two profiles.
            currentUserId = user.id

            val preferences = PreferenceHelper(this)
            // The saved profile is the server's copy, not the one built from the form.
            preferences.saveMyProfile(user)

            if (isNewUser!!) {
                // Only a new user is sent to MainActivity. An existing user stays on this screen
                // and sees the toast.
                startActivity<MainActivity>()
            }
            message = R.string.profile_save_message_success
        } else {
            message = R.string.profile_save_message_error
        }

        val toast = Toast.makeText(this, message, Toast.LENGTH_SHORT)
        toast.show()
    }

    private fun showActionProgressBar() {
        val toolbarProgressBar = findViewById<ProgressBar>(R.id.toolbar_progress_bar)
        toolbarProgressBar.visibility = ProgressBar.VISIBLE
        isLoading = true
        // invalidateOptionsMenu makes onPrepareOptionsMenu run again with the new isLoading value.
        invalidateOptionsMenu()
    }

    internal fun hideActionProgressBar() {
        val toolbarProgressBar = findViewById<ProgressBar>(R.id.toolbar_progress_bar)
        toolbarProgressBar.visibility = ProgressBar.GONE
        isLoading = false
        invalidateOptionsMenu()
    }

    /**
     * Looks the profile up by Firebase uid. Any unsuccessful response, or a failed request, falls
     * back to the name, email and photo of the Firebase account.
     */
    private fun retrieveUser() {
        doAsync {
            val response = apiService.getUser(firebaseUser!!.uid).executeOrNull()
            uiThread {
                if (response != null && response.isSuccessful) {
                    currentUserId = response.body()!!.id
                    populate(response.body()!!)
                } else {
                    populateBasic(firebaseUser)
                }
            }
        }
    }

    /**
     * Shows all four server photos by URL, but currentPhotos is left unchanged. Only slots picked
     * in this session, or slot 0 from populateBasic, are handed to setupPhotoParts.
     */
    internal fun populate(user: User) {
        findViewById<SimpleDraweeView>(R.id.photo).setImageURI(user.photo_url)
        findViewById<SimpleDraweeView>(R.id.photo_2).setImageURI(user.photo_2_url)
        findViewById<SimpleDraweeView>(R.id.photo_3).setImageURI(user.photo_3_url)
        findViewById<SimpleDraweeView>(R.id.photo_4).setImageURI(user.photo_4_url)
        findViewById<EditText>(R.id.email).setText(user.email)
        findViewById<EditText>(R.id.name).setText(user.name)
        findViewById<EditText>(R.id.description).setText(user.description)
        findViewById<EditText>(R.id.job).setText(user.job)
        findViewById<EditText>(R.id.places).setText(user.places)
        // FormsHelper.populateDate takes a Calendar, so the stored Date is wrapped in one first.
        val calendar = Calendar.getInstance()
        calendar.time = user.birth_date
        formsHelper.populateDate(findViewById<EditText>(R.id.birth_date), calendar)
        // Each spinner is matched against the same User constant list that buildUser later passes
        // to extractSpinner for that field.
        formsHelper.populateGender(R.id.gender_group, user.gender)
        formsHelper.populateSpinner(R.id.eye_color, user.eye_color, User.EYE_COLORS)
        formsHelper.populateSpinner(R.id.hair_type, user.hair_type, User.HAIR_TYPES)
        formsHelper.populateSpinner(R.id.hair_color, user.hair_color, User.HAIR_COLORS)
        formsHelper.populateSpinner(R.id.tattoo_placement, user.tattoo_placement, User.TATTOO_PLACEMENTS)
        formsHelper.populateSpinner(R.id.piercing_placement, user.piercing_placement, User.PIERCING_PLACEMENTS)
        formsHelper.populateSpinner(R.id.interested_in, user.interested_in, User.INTERESTED_IN)

        val moustache = findViewById<Switch>(R.id.moustache)
        moustache.isChecked = user.moustache

        val beard = findViewById<Switch>(R.id.beard)
        beard.isChecked = user.beard

        val glasses = findViewById<Switch>(R.id.glasses)
        glasses.isChecked = user.glasses

        val freckles = findViewById<Switch>(R.id.freckles)
        freckles.isChecked = user.freckles
    }

    /**
     * Used when no server profile exists, filling only the photo, email and name from the Firebase
     * account.
     */
    internal fun populateBasic(user: FirebaseUser) {
        val uri = user.photoUrl
        if (uri != null) {
            findViewById<SimpleDraweeView>(R.id.photo).setImageURI(uri, this)
            // The account photo goes into slot 0 so that it is uploaded with the first save, even
            // if the user never picks a main photo.
            currentPhotos[0] = uri
        }

        findViewById<EditText>(R.id.email).setText(user.email)

        findViewById<EditText>(R.id.name).setText(user.displayName)
    }

    /**
     * Each spinner gets its option array here. The array order has to line up with the User
     * constant list used for the same spinner in populate and buildUser.
     */
    private fun setupSpinners() {
        formsHelper.setupSpinner(findViewById<Spinner>(R.id.eye_color), R.array.profile_eye_color_options)
        formsHelper.setupSpinner(findViewById<Spinner>(R.id.hair_type), R.array.profile_hair_type_options)
        formsHelper.setupSpinner(findViewById<Spinner>(R.id.hair_color), R.array.profile_hair_color_options)
        formsHelper.setupSpinner(
                findViewById<Spinner>(R.id.tattoo_placement),
                R.array.profile_tattoo_placement_options
        )
        formsHelper.setupSpinner(
                findViewById<Spinner>(R.id.piercing_placement),
                R.array.profile_piercing_placement_options
        )
        formsHelper.setupSpinner(findViewById<Spinner>(R.id.interested_in), R.array.profile_interested_in_options)
    }

    /**
     * The parameter shadows the field. saveUser passes the field's current value, so -1 goes out
     * for a profile that has not been created yet.
     */
    private fun buildUser(currentUserId: Int): User {
        val firebaseUid = firebaseUser!!.uid
        val name = formsHelper.extractText(R.id.name)
        val email = formsHelper.extractText(R.id.email)
        // The token is null until it has been generated; "" is the profile's value for none.
        val fcmToken = FirebaseInstanceId.getInstance().token ?: ""
        // This value comes from the Firebase account, not from the photo slots.
        val photoUrl = firebaseUser.photoUrl.toString()
        val description = formsHelper.extractText(R.id.description)
        val job = formsHelper.extractText(R.id.job)
        val places = formsHelper.extractText(R.id.places)
        val gender = formsHelper.extractGender(R.id.gender_group)
        // Interested-in, tattoo and piercing may come back null. Eye colour, hair type and hair
        // colour are asserted non-null, and validate rejects an unset spinner for those three
        // before buildUser runs.
        val interestedIn = formsHelper.extractSpinner(R.id.interested_in, User.INTERESTED_IN, false)
        val birthDate = UsersHelper.parseDate(formsHelper.extractText(R.id.birth_date))
        val eyeColor = formsHelper.extractSpinner(R.id.eye_color, User.EYE_COLORS, false)!!
        val hairType = formsHelper.extractSpinner(R.id.hair_type, User.HAIR_TYPES, false)!!
        val hairColor = formsHelper.extractSpinner(R.id.hair_color, User.HAIR_COLORS, false)!!

        val moustache = findViewById<Switch>(R.id.moustache).isChecked
        val beard = findViewById<Switch>(R.id.beard).isChecked
        val glasses = findViewById<Switch>(R.id.glasses).isChecked
        val freckles = findViewById<Switch>(R.id.freckles).isChecked

        val tattooPlacement = formsHelper.extractSpinner(R.id.tattoo_placement, User.TATTOO_PLACEMENTS, false)
        val piercingPlacement = formsHelper.extractSpinner(R.id.piercing_placement, User.PIERCING_PLACEMENTS, false)

        // The three nulls follow photoUrl, in the positions where populate reads photo_2_url to
        // photo_4_url. Those images are sent as file parts instead.
        return User(
                currentUserId,
                firebaseUid,
                name,
                email,
                fcmToken,
                photoUrl,
                null,
                null,
                null,
                description,
                job,
                places,
                gender,
                interestedIn,
                birthDate,
                eyeColor,
                hairType,
                hairColor,
                moustache,
                beard,
                glasses,
                freckles,
                tattooPlacement,
                piercingPlacement
        )
    }

    /**
     * Checks run in a fixed order, and the first failure shows one toast and returns false. For
     * example, with a name filled in but no birth date, the check stops at the birth date, and
     * places, description, job and the spinners are not examined. applyTextError returns true when
     * the field is valid, while applySpinnerError returns true when the spinner has an error. The
     * age check comes only after the birth date is known to be non-empty.
     */
    private fun validate(): Boolean {
        if (!formsHelper.applyTextError(R.id.name, R.id.name_layout, R.string.profile_error_name)) {
            val toast = Toast.makeText(this, R.string.profile_error_name, Toast.LENGTH_SHORT)
            toast.show()
            return false
        } else if (!formsHelper.applyTextError(R.id.birth_date, R.id.birth_date_layout, R.string.profile_error_birth_date)) {
            val toast = Toast.makeText(this, R.string.profile_error_birth_date, Toast.LENGTH_SHORT)
            toast.show()
            return false
        } else if (!formsHelper.applyTextError(R.id.places, R.id.places_layout, R.string.profile_error_places)) {
            val toast = Toast.makeText(this, R.string.profile_error_places, Toast.LENGTH_SHORT)
            toast.show()
            return false
        } else if (!formsHelper.applyTextError(R.id.description, R.id.description_layout, R.string.profile_error_description)) {
            val toast = Toast.makeText(this, R.string.profile_error_description, Toast.LENGTH_SHORT)
            toast.show()
            return false
        } else if (!formsHelper.applyTextError(R.id.job, R.id.job_layout, R.string.profile_error_job)) {
            val toast = Toast.makeText(this, R.string.profile_error_job, Toast.LENGTH_SHORT)
            toast.show()
            return false
        } else if (formsHelper.applySpinnerError(R.id.eye_color)) {
            val toast = Toast.makeText(this, R.string.profile_error_eye_color, Toast.LENGTH_SHORT)
            toast.show()
            return false
        } else if (formsHelper.applySpinnerError(R.id.hair_type)) {
            val toast = Toast.makeText(this, R.string.profile_error_hair_type, Toast.LENGTH_SHORT)
            toast.show()
            return false
        } else if (formsHelper.applySpinnerError(R.id.hair_color)) {
            val toast = Toast.makeText(this, R.string.profile_error_hair_color, Toast.LENGTH_SHORT)
            toast.show()
            return false
        } else if (!validateAge(R.id.birth_date)) {
            val toast = Toast.makeText(this, R.string.profile_error_under_18, Toast.LENGTH_SHORT)
            toast.show()
            return false
        } else if (isNewUser!!) {
            val legalTermsAgreement = findViewById<CheckBox>(R.id.legal_terms_agreement)
            if (!legalTermsAgreement.isChecked) {
                val toast = Toast.makeText(this, R.string.profile_error_accept_legal_terms, Toast.LENGTH_SHORT)
                toast.show()
                return false
            } else {
                return true
            }
        } else {
            return true
        }
    }

    /**
     * The field is parsed the same way buildUser parses it. For example, a calculated age of 17
     * fails and triggers the under-18 toast, while 18 passes.
     */
    private fun validateAge(id: Int): Boolean {
        val parsedDate = UsersHelper.parseDate(findViewById<EditText>(id).text)
        val age = UsersHelper.calculateAge(parsedDate)
        return age >= 18
    }
}
