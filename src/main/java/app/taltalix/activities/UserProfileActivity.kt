package app.taltalix.activities

import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView

import app.taltalix.R
import app.taltalix.api.User
import app.taltalix.api.executeOrNull
import app.taltalix.helpers.UsersHelper

import com.google.firebase.auth.FirebaseAuth

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.uiThread

/**
 * Activity for displaying and editing current user's profile
 */
class UserProfileActivity : BaseProfileActivity() {

    /**
     * Read once when the activity is created, so a later sign-in or sign-out is not reflected
     * until the activity is recreated.
     */
    val firebaseUser = FirebaseAuth.getInstance().currentUser

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Initialize photo pager
        photoPager = findViewById(R.id.photo_pager)
        photoPagerIndicator = findViewById(R.id.photo_pager_indicator)
        setupPhotoPager()

        // Set on click listeners
        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            this.startActivity<EditProfileActivity>()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so edits made in EditProfileActivity show on return.
        resetIndicator() // Make sure that first photo is selected
        retrieveUser()
    }

    /**
     * Retrieves current user and its info from the server
     */
    private fun retrieveUser() {
        showProgressBar()
        doAsync {
            // Throws if no user was signed in at creation time; this runs off the main thread.
            val uid = firebaseUser!!.uid
            // execute() blocks until the response arrives, which is why it sits inside doAsync.
            // A failed request (no network) gives null, shown like a failed response.
            val response = apiService.getUser(uid).executeOrNull()
            // Views may only be touched on the UI thread, so all display work happens here.
            uiThread {
                if (response != null && response.isSuccessful) {
                    // A successful response is assumed to carry a body.
                    displayFullInfo(response.body()!!)
                } else {
                    // On failure, the name and photo known to Firebase are shown instead of the
                    // server profile.
                    displayBasicInfo()
                    //TODO - display error message?
                }
                hideProgressBar()
            }
        }
    }

    /**
     * Displays full information about current user on the activity.

     * @param user populated User class
     */
    private fun displayFullInfo(user: User) {
        // Display photos
        displayPhotos(user.photos())

        // Set title and full name
        findViewById<TextView>(R.id.title).text = user.name
        findViewById<TextView>(R.id.full_name).text =
                resources.getString(R.string.profile_full_name).format(user.name, user.age())

        // Set other info
        findViewById<TextView>(R.id.city).text = user.places
        findViewById<TextView>(R.id.description).text = user.description
        findViewById<View>(R.id.description_separator).visibility = View.VISIBLE
        findViewById<TextView>(R.id.job).text = user.job
        findViewById<View>(R.id.job_separator).visibility = View.VISIBLE

        findViewById<TextView>(R.id.interested_in).text = UsersHelper.extractPreferredGender(user, this)

        val eyeColor = getValue(R.array.profile_eye_color_options, User.EYE_COLORS, user.eye_color)
        findViewById<TextView>(R.id.eye_color).text =
                resources.getString(R.string.profile_eye_color).format(eyeColor)
        findViewById<View>(R.id.eye_color_separator).visibility = View.VISIBLE
        val hairType = getValue(R.array.profile_hair_type_options, User.HAIR_TYPES, user.hair_type)
        val hairColor = getValue(R.array.profile_hair_color_options, User.HAIR_COLORS, user.hair_color)
        findViewById<TextView>(R.id.hair).text =
                resources.getString(R.string.profile_hair).format(hairType, hairColor)
        findViewById<View>(R.id.hair_separator).visibility = View.VISIBLE
        val face = getFace(user)
        // An empty string means no face feature is set, so the whole row is hidden.
        if (face.isEmpty()) {
            findViewById<TextView>(R.id.face).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.face).visibility = View.VISIBLE
            findViewById<TextView>(R.id.face).text =
                    resources.getString(R.string.profile_face).format(face)
            findViewById<View>(R.id.face_separator).visibility = View.VISIBLE
        }
        // A null or empty placement ("" is what the form sends for none) shows the "none" text, so
        // the separator below is shown either way.
        if (!user.tattoo_placement.isNullOrEmpty()) {
            val tattooPlacement = getValue(R.array.profile_tattoo_placement_options,
                    User.TATTOO_PLACEMENTS, user.tattoo_placement)
            findViewById<TextView>(R.id.tattoo).text = resources.getString(R.string.profile_tattoo).format(tattooPlacement)
        } else {
            findViewById<TextView>(R.id.tattoo).text = resources.getString(R.string.profile_tattoo_none)
        }
        findViewById<View>(R.id.tattoo_separator).visibility = View.VISIBLE
        if (!user.piercing_placement.isNullOrEmpty()) {
            val piercingPlacement = getValue(R.array.profile_piercing_placement_options,
                    User.PIERCING_PLACEMENTS, user.piercing_placement)
            findViewById<TextView>(R.id.piercing).text = resources
                    .getString(R.string.profile_piercing).format(piercingPlacement)
        } else {
            findViewById<TextView>(R.id.piercing).text = resources.getString(R.string.profile_piercing_none)
        }
    }

    /**
     * Extracts face appearance options set by the user.
     */
    private fun getFace(user: User): String {
        val featureList: MutableList<String> = arrayListOf()
        if (user.moustache) {
            featureList.add(resources.getString(R.string.profile_face_moustache))
        }
        if (user.beard) {
            featureList.add(resources.getString(R.string.profile_face_beard))
        }
        if (user.glasses) {
            featureList.add(resources.getString(R.string.profile_face_glasses))
        }
        if (user.freckles) {
            featureList.add(resources.getString(R.string.profile_face_freckles))
        }
        // The default separator is ", ", so two features give "A, B". No features give "", which
        // the caller hides.
        return featureList.joinToString()
    }

    /**
     * Extracts string value from given strings array according to a given key and
     * its corresponding values array. Used to display profile remaining attributes
     */
    private fun getValue(resourceId: Int, types: Array<String>, value: String): String {
        // The resource array must list labels in the same order as types. A value not in types
        // gives -1, and the lookup then throws.
        val position = types.indexOf(value)
        return resources.getStringArray(resourceId)[position]
    }

    private fun displayBasicInfo() {
        val name = firebaseUser?.displayName
        findViewById<TextView>(R.id.title).text = name
        findViewById<TextView>(R.id.full_name).text = name
        // With no photo URL, the list holds the text "null".
        displayPhotos(listOf(firebaseUser?.photoUrl.toString()))
    }
}
