/*
 * Shows another user's profile, either as an existing contact (when the launching intent carries a
 * contact id) or as a plain user fetched through the base class. onCreate picks the path. Then
 * loadContact or loadUser sets displayedUser and the button and toggle visibility, and
 * populateContact fills the photos and text views from it. The flags isMatch, isBlocked and
 * isBlockedByCurrentUser are written by loadContact and read by onPrepareOptionsMenu, so
 * loadContact calls invalidateOptionsMenu after each change. Contact operations go through
 * ManageContacts, and block and unblock results flow back into loadContact.
 */
package app.taltalix.activities

import android.app.Activity
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import app.taltalix.R
import app.taltalix.api.Contact
import app.taltalix.api.User
import app.taltalix.commands.ManageContacts
import app.taltalix.helpers.AccountHelper
import app.taltalix.helpers.UsersHelper

import org.jetbrains.anko.find
import org.jetbrains.anko.startActivity

/**
 * Uses the inherited currentUser, photo pager fields, retrieveUser, displayPhotos and progress bar
 * helpers.
 */
class ContactProfileActivity : BaseProfileActivity() {

    companion object {
        /**
         * Intent extra keys. CONTACT_ID is read as a string and must be a decimal number, since
         * toInt throws otherwise. The flag extras count as true only for "true" in any letter
         * case. FIREBASE_UID is the key handed to MessagingActivity.
         */
        const val CONTACT_ID = "contact_id"
        const val FIREBASE_UID = "firebase_uid"
        const val IS_REQUEST = "is_request"
        const val IS_UNCOVERED = "is_uncovered"
    }


    /**
     * Set by loadUser or loadContact. populateContact, the chat button and createContact read it,
     * so they must not run before one of those has.
     */
    lateinit var displayedUser: User
    /**
     * Menu state written only by loadContact and read by onPrepareOptionsMenu; the request branch
     * of loadContact does not change these.
     */
    private var isBlocked: Boolean = false
    private var isBlockedByCurrentUser: Boolean = false
    private var isMatch = false

    lateinit var manageContacts: ManageContacts
    /**
     * Holds only the id parsed from the intent until retrieveContact returns and loadContact
     * replaces it with the full record.
     */
    var currentContact: Contact = Contact()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created first because setupListeners and the retrieval below both use it.
        manageContacts = ManageContacts(this, currentUser)
        setContentView(R.layout.activity_contact_profile)

        setSupportActionBar(find<Toolbar>(R.id.contactProfileToolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        photoPager = find(R.id.photo_pager)
        photoPagerIndicator = find(R.id.photo_pager_indicator)
        setupPhotoPager()
        setupListeners()

        // The id must be parsed before isContact is checked; without the extra, the id stays at
        // whatever Contact() sets.
        parseContactId()
        showProgressBar()
        if (isContact()) {
            // Contact path: a request sent by someone else that the current user has not yet
            // uncovered needs explicit confirmation first. Declining closes the screen, as does a
            // failed retrieval; every other contact is shown at once.
            manageContacts.retrieveContact(
                currentContact.id,
                onSuccess = { contact ->
                    if (contact.isRequest && !contact.isUncovered && !isRequestedByMyself(contact)) {
                        // case where profile is a request from someone else and has not been uncovered yet
                        AccountHelper(this, currentUser).confirmProfileAccess(
                            onAccept = {
                                loadContact(contact)
                                hideProgressBar()
                                if (!currentContact.isUncovered && !isRequestedByMyself()) {
                                    // Rechecked against currentContact, which loadContact has just
                                    // set to this contact, so the uncover call happens only on
                                    // first view of another user's request.
                                    manageContacts.uncoverContact(currentContact)
                                }
                            },
                            onDecline = { finish() })
                    } else { // otherwise the profile can be shown directly
                        loadContact(contact)
                        hideProgressBar()
                    }
                },
                onFailure = { finish() })

        } else {
            // Without a contact id the profile is a plain user, so loadUser sets up the like
            // toggle and the request button instead.
            retrieveUser(
                onSuccess = { user ->
                    loadUser(user)
                    hideProgressBar()
                })
        }
    }

    private fun setupListeners() {
        val requestContactButton = find<FloatingActionButton>(R.id.contactAction)

        requestContactButton.setOnClickListener {
            // Sends a contact request for whoever is displayed. On success the button is hidden,
            // and the chat button appears only when currentContact indicates the request did not
            // come from this user.
            manageContacts.createContact(
                displayedUser,
                { contact ->
                    requestContactButton.visibility = View.GONE
                    if (!isRequestedByMyself()) {
                        displayChatAction()
                    }
                }
            )
        }
    }

    private fun parseContactId() {
        // A missing extra leaves the id unchanged; a non-numeric one throws NumberFormatException.
        intent.getStringExtra(CONTACT_ID)?.let { currentContact.id = it.toInt() }
    }

    private fun parseIsRequest(): Boolean {
        return intent.getStringExtra(IS_REQUEST)?.toBoolean() ?: false
    }

    private fun parseIsUncovered(): Boolean {
        return intent.getStringExtra(IS_UNCOVERED)?.toBoolean() ?: false
    }

    fun isRequestedByMyself(contact: Contact = currentContact): Boolean {
        // True when the current user is not the contact's target, that is, when the current user
        // sent it. Example: target.id 5 and currentUser.id 5 give false, so the request came from
        // the other side and displayedUser becomes contact.user.
        return contact.target.id != currentUser.id
    }

    private fun isContact(): Boolean {
        return currentContact.id != -1
    }

    private fun loadUser(user: User) {
        displayedUser = user

        if (!user.contact_request) {
            val requestContactButton = find<FloatingActionButton>(R.id.contactAction)
            requestContactButton.visibility = View.VISIBLE
        }
        val likeToggle = find<ImageView>(R.id.like)
        // The like toggle is shown for every non-contact profile.
        likeToggle.visibility = View.VISIBLE

        populateContact()
    }

    fun loadContact(contact: Contact) {
        currentContact = contact
        // Shows the other party: the target when this user sent the contact, otherwise its sender.
        displayedUser = if (isRequestedByMyself()) currentContact.target else currentContact.user

        // Branches are tested in order, so a contact flagged as both match and blocked is treated
        // as a match.
        if (contact.isMatch) {
            // case where contact is a match
            isMatch = true
            isBlocked = false
            val likedToggle = find<ImageView>(R.id.liked)
            likedToggle.visibility = View.VISIBLE
            val likeToggle = find<ImageView>(R.id.like)
            likeToggle.visibility = View.GONE
            displayChatAction()
        } else if (contact.isRequest) {
            // case where contact is a request
            val requestContactButton = find<FloatingActionButton>(R.id.contactAction)
            // Only the recipient of a request sees the action button, so they can answer it; the
            // sender's button stays hidden.
            requestContactButton.visibility =
                    if (!isRequestedByMyself()) View.VISIBLE else View.GONE
        } else if (contact.isBlocked) {
            // case where contact is blocked
            isBlocked = true
            isBlockedByCurrentUser = contact.isBlockedByCurrentUser(currentUser)
            isMatch = false
            val likedToggle = find<ImageView>(R.id.liked)
            likedToggle.visibility = View.GONE
            val likeToggle = find<ImageView>(R.id.like)
            likeToggle.visibility = View.VISIBLE
            val displayChatButton = find<FloatingActionButton>(R.id.chatAction)
            displayChatButton.visibility = View.GONE
        }


        // Makes onPrepareOptionsMenu run again so the block, unblock and clear items follow the
        // flags just set.
        invalidateOptionsMenu()

        populateContact()
    }

    private fun populateContact() {
        val photos = displayedUser.photos()
        displayPhotos(photos)
        val title = find<TextView>(R.id.title)
        title.text = displayedUser.name
        val fullName = find<TextView>(R.id.full_name)
        // The format string receives the name and then the age as its two arguments.
        fullName.text =
                String.format(
                    resources.getString(R.string.profile_full_name),
                    displayedUser.name,
                    displayedUser.age()
                )
        val city = find<TextView>(R.id.city)
        city.text = displayedUser.places
        val description = find<TextView>(R.id.description)
        description.text = displayedUser.description
        val job = find<TextView>(R.id.job)
        job.text = displayedUser.job
        val interestedIn = find<TextView>(R.id.interested_in)
        interestedIn.text = UsersHelper.extractPreferredGender(displayedUser, this)

        val eyeColor = getValue(
            R.array.profile_eye_color_options,
            User.EYE_COLORS,
            displayedUser.eye_color
        )
        val eyeColorEl = find<TextView>(R.id.eye_color)
        eyeColorEl.text = String.format(resources.getString(R.string.profile_eye_color), eyeColor)
        val hairType = getValue(
            R.array.profile_hair_type_options,
            User.HAIR_TYPES,
            displayedUser.hair_type
        )
        val hairColor = getValue(
            R.array.profile_hair_color_options,
            User.HAIR_COLORS,
            displayedUser.hair_color
        )
        val hairEl = find<TextView>(R.id.hair)
        hairEl.text = String.format(resources.getString(R.string.profile_hair), hairType, hairColor)
        val face = getFace()
        // The face string is empty when none of the four flags is set, and then the row is hidden.
        // The separator is made visible only in the other branch, so when empty its state comes
        // from the layout.
        if (face.isEmpty()) {
            val faceEl = find<TextView>(R.id.face)
            faceEl.visibility = View.GONE
        } else {
            val faceEl = find<TextView>(R.id.face)
            faceEl.text = String.format(resources.getString(R.string.profile_face), face)
            val faceSeparator = find<View>(R.id.face_separator)
            faceSeparator.visibility = View.VISIBLE
        }
        // Tattoo and piercing placements are optional; null shows the matching "none" string
        // instead of a looked-up label.
        if (displayedUser.tattoo_placement != null) {
            val tattooPlacement = getValue(
                R.array.profile_tattoo_placement_options, User.TATTOO_PLACEMENTS,
                displayedUser.tattoo_placement!!
            )
            val tattoo = find<TextView>(R.id.tattoo)
            tattoo.text = String.format(resources.getString(R.string.profile_tattoo), tattooPlacement)
        } else {
            val tattoo = find<TextView>(R.id.tattoo)
            tattoo.text = resources.getString(R.string.profile_tattoo_none)
        }
        if (displayedUser.piercing_placement != null) {
            val piercingPlacement = getValue(
                R.array.profile_piercing_placement_options,
                User.PIERCING_PLACEMENTS,
                displayedUser.piercing_placement!!
            )
            val piercing = find<TextView>(R.id.piercing)
            piercing.text =
                    String.format(resources.getString(R.string.profile_piercing), piercingPlacement)
        } else {
            val piercing = find<TextView>(R.id.piercing)
            piercing.text = resources.getString(R.string.profile_piercing_none)
        }
    }

    /**
     * Collects the localized word for each flag that is set and joins them with joinToString's
     * default ", " separator. For example, beard and glasses give the beard and glasses strings
     * separated by a comma, and no flags give an empty string.
     */
    private fun getFace(): String {
        val face = arrayListOf<String>()
        if (displayedUser.moustache) {
            face.add(resources.getString(R.string.profile_face_moustache))
        }
        if (displayedUser.beard) {
            face.add(resources.getString(R.string.profile_face_beard))
        }
        if (displayedUser.glasses) {
            face.add(resources.getString(R.string.profile_face_glasses))
        }
        if (displayedUser.freckles) {
            face.add(resources.getString(R.string.profile_face_freckles))
        }
        return face.joinToString()
    }

    /**
     * Translates a stored code into its display label by position, so the string-array resource
     * must list labels in the same order as types. A code at index 2 in types yields the third
     * label; a code missing from types gives index -1, and the array access throws.
     */
    private fun getValue(resourceId: Int, types: Array<String>, value: String): String {
        val index = types.indexOf(value)
        return resources.getStringArray(resourceId)[index]
    }

    fun displayChatAction() {
        val displayChatButton = find<FloatingActionButton>(R.id.chatAction)
        displayChatButton.visibility = View.VISIBLE
        // Each call replaces the listener. displayedUser is read at click time, and its
        // firebase_uid is passed to MessagingActivity.
        displayChatButton.setOnClickListener {
            startActivity<MessagingActivity>(
                FIREBASE_UID to displayedUser.firebase_uid
            )
        }
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_contact_profile, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Only contacts adjust items; for a plain user the items keep their visibility from the
        // menu resource. Block is offered for matches, and unblock only when this user placed the
        // block.
        if (isContact()) {
            menu.findItem(R.id.action_clear).isVisible = true
            menu.findItem(R.id.action_block).isVisible = isMatch
            menu.findItem(R.id.action_unblock).isVisible = isBlocked && isBlockedByCurrentUser
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var handled = true
        when {
            item.itemId == android.R.id.home -> {
                // Up reports RESULT_OK to the caller before closing.
                setResult(Activity.RESULT_OK)
                finish()
            }
            item.itemId == R.id.action_block -> {
                // Block and unblock feed the returned contact back through loadContact, which
                // refreshes the views and the menu.
                manageContacts.blockContact(currentContact, { contact -> loadContact(contact) })
            }
            item.itemId == R.id.action_unblock -> {
                manageContacts.unblockContact(currentContact, { contact -> loadContact(contact) })
            }
            item.itemId == R.id.action_clear -> {
                // After removal MainActivity is started; this activity is not finished here.
                manageContacts.removeContact(currentContact.id, {
                    startActivity<MainActivity>()
                })
            }
            else -> handled = super.onOptionsItemSelected(item)
        }

        // False only when the superclass did not handle the item.
        return handled
    }

}
