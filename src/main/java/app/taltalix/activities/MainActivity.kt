/*
 * Shows the app's main screen: a two-page pager with incoming contact requests and the user's
 * contacts. Every fetch from onCreate, onResume, a removal or a returning profile screen goes
 * through retrieveNewContacts, then classifyContacts, which rebuilds both lists and their
 * adapters. The tab strip stays disabled until the first successful fetch has filled the lists.
 * Request rows call back into onClick to accept, remove or open a profile. The search field
 * filters only the contacts list.
 */
package app.taltalix.activities

import android.app.Activity
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.SearchView
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import app.taltalix.R
import app.taltalix.adapters.ContactAdapter
import app.taltalix.adapters.NewContactsAdapter
import app.taltalix.api.Contact
import app.taltalix.api.User
import app.taltalix.api.executeOrNull
import app.taltalix.commands.ManageContacts
import app.taltalix.extensions.BadgedTabLayout
import app.taltalix.extensions.ExpandableHeightListView
import app.taltalix.fragments.ContactsFragment
import app.taltalix.fragments.NewArrivalsFragment
import app.taltalix.helpers.AccountHelper
import app.taltalix.helpers.UsersHelper
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.uiThread

/**
 * The activity is the SearchView's query listener and the click listener passed to
 * NewContactsAdapter, so search input and request-row buttons both come back here.
 */
class MainActivity : BaseActivity(), SearchView.OnQueryTextListener, View.OnClickListener {

    /**
     * The [android.support.v4.view.PagerAdapter] that will provide
     * fragments for each of the sections.
     */
    private lateinit var mSectionsPagerAdapter: SectionsPagerAdapter

    /**
     * The [ViewPager] that will host the section contents.
     */
    private var mViewPager: ViewPager? = null
    /**
     * Disabled in onCreate and enabled by classifyContacts; the request-count badge is set on tab
     * index 1.
     */
    private var tabLayout: BadgedTabLayout? = null

    private lateinit var accountHelper: AccountHelper
    private lateinit var newContactsAdapter: NewContactsAdapter

    private var allContactsAdapter: ContactAdapter? = null

    /**
     * Both lists stay null until the first successful fetch, and each fetch replaces them with new
     * lists. onClick indexes newcontacts by a row position, so it must be the same list the
     * requests adapter was built from.
     */
    private var newcontacts: ArrayList<Contact>? = null
    private var allContacts: ArrayList<Contact>? = null

    /**
     * Set only after a paid profile retrieval succeeds in onClick and cleared on every onResume;
     * its negation is sent as "is_request" when a request photo is opened.
     */
    private var contactAccessPaid: Boolean = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setupActionBar()

        // Create the adapter that will return a fragment for each of the two
        // primary sections of the activity.
        mSectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager)
        // Used only to confirm paid access before a covered request is accepted.
        accountHelper = AccountHelper(this, currentUser)

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById<ViewPager>(R.id.container)
        mViewPager!!.adapter = mSectionsPagerAdapter

        tabLayout = findViewById<BadgedTabLayout>(R.id.tabs)
        tabLayout!!.setupWithViewPager(mViewPager)
        tabLayout!!.isEnabled = false

        val fabSearch = findViewById<FloatingActionButton>(R.id.fab_search)
        fabSearch.setOnClickListener { startActivity<SearchProfileActivity>() }

        val fabEdit = findViewById<FloatingActionButton>(R.id.fab_edit)
        fabEdit.setOnClickListener { startActivity<DailyProfileActivity>() }

        // An id of -1 (User's default, what an empty stored profile reads as) means there is no
        // profile yet, so no contacts are fetched here.
        if (currentUser.id == -1) {
            startActivity<EditProfileActivity>()
        } else {
            // onResume runs right after onCreate and fetches again, so a normal start sends two
            // requests.
            retrieveNewContacts(currentUser)
        }
    }

    override fun onResume() {
        super.onResume()

        retrieveNewContacts(currentUser)
        // Cleared after the fetch is started, so a paid retrieval counts only until the screen is
        // next resumed.
        contactAccessPaid = false
    }

    private fun setupActionBar() {
        supportActionBar!!.elevation = 0f
        supportActionBar!!.setLogo(R.drawable.ic_logo)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setDisplayUseLogoEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
    }

    /*
    //----- Actions -----
    */

    fun retrieveNewContacts(user: User) {
        showProgressBar()

        // The request runs off the main thread, and the lists are touched only in uiThread. A
        // failed response, or a failed request (null), leaves the current lists unchanged.
        doAsync {
            val response = apiService.getContacts(user.id).executeOrNull()

            uiThread {
                hideProgressBar()

                if (response != null && response.isSuccessful) {
                    // The body is asserted non-null and cast to ArrayList, so a successful
                    // response must carry a list.
                    val contacts = response.body()!! as ArrayList<Contact>

                    classifyContacts(contacts)
                }
            }
        }
    }

    /**
     * Splits contacts by accepted_at and by which side the current user is on, and sets source to
     * the other party. With current id 5: a pending contact with target 5 and user 8 becomes a
     * request whose source is user 8. A pending one with user 5 and target 8 goes to allContacts
     * with source 8. A pending one where neither side is 5 is dropped. An accepted one always goes
     * to allContacts, with source set to whichever side is not 5.
     */
    fun classifyContacts(contacts: ArrayList<Contact>) {
        newcontacts = ArrayList()
        allContacts = ArrayList()

        for (c in contacts) {
            if (c.accepted_at == null) {
                if (c.target.id == currentUser.id) {
                    newcontacts!!.add(c)
                    c.source = c.user
                } else if (c.user.id == currentUser.id) {
                    c.source = c.target
                    allContacts!!.add(c)
                }
            } else {
                c.source = if (c.user.id == currentUser.id) c.target else c.user
                allContacts!!.add(c)
            }
        }

        // descending by unseen messages
        // then ascending by name
        allContacts!!.sortWith(compareByDescending<Contact> { it.unseen_messages }.thenBy { it.source!!.name })

        setupNewContacts()
        setupAllContacts()

        tabLayout!!.isEnabled = true
    }

    private fun setupNewContacts() {
        val tabs = findViewById<BadgedTabLayout>(R.id.tabs)

        // A count of 3 shows "3" on the tab; with no requests null is passed, so no count is
        // shown.
        val badge = if (newcontacts!!.size > 0) newcontacts!!.size.toString() else null
        tabs.setBadgeText(1, badge)

        val newContacts = findViewById<ExpandableHeightListView>(R.id.new_contacts)
        // The activity is passed as the click listener; onClick reads each row's position from the
        // key_position tag on the clicked view.
        newContactsAdapter = NewContactsAdapter(this, R.layout.new_contacts_item, this, newcontacts!!)
        newContacts.adapter = newContactsAdapter
        newContacts.isExpanded = true
    }

    override fun onClick(v: View) {
        val position = v.getTag(R.id.key_position) as Int
        val contact = newcontacts!![position]

        if (v.id == R.id.like) {
            val contacts = ManageContacts(this, currentUser)

            // Uncovered contacts are accepted at once. Covered ones first go through the access
            // confirmation, then retrieveContact; the accept runs only inside its success
            // callback, and failure does nothing.
            if (!contact.isUncovered) {
                accountHelper.confirmProfileAccess({
                    contacts.retrieveContact(contact.id,
                            {
                                // Set before the accept call, so it stays true even if the accept
                                // itself fails.
                                contactAccessPaid = true

                                contacts.acceptContact(contact,
                                        { receivedContact ->
                                            UsersHelper.setLiked(v.parent as View)

                                            // The requester becomes the source, and the contact is
                                            // appended to the end of allContacts without
                                            // re-sorting. newcontacts is left as it is until the
                                            // next fetch.
                                            receivedContact.source = receivedContact.user
                                            allContacts!!.add(receivedContact)
                                            allContactsAdapter!!.notifyDataSetChanged()

                                            // Hides the empty-list notice, since allContacts now
                                            // holds at least this contact.
                                            findViewById<TextView>(R.id.info).visibility = View.GONE
                                        })
                            }, {})
                })
            } else {
                contacts.acceptContact(contact,
                        { receivedContact ->
                            UsersHelper.setLiked(v.parent as View)

                            receivedContact.source = receivedContact.user
                            allContacts!!.add(receivedContact)
                            allContactsAdapter!!.notifyDataSetChanged()

                            findViewById<TextView>(R.id.info).visibility = View.GONE
                        })
            }
        } else if (v.id == R.id.remove) {
            // On success this refetches and rebuilds both lists; on failure it shows a toast and
            // the lists stay unchanged.
            removeContact(contact)
        } else if (v.id == R.id.photo) {
            // Both extras are passed as strings, and "is_request" is "false" only after a paid
            // retrieval since the last resume.
            startActivity<ContactProfileActivity>("contact_id" to contact.id.toString(), "is_request" to contactAccessPaid.not().toString())
        }
    }

    private fun removeContact(c: Contact) {
        doAsync {
            val response = apiService.deleteContact(currentUser.id, c.id).executeOrNull()

            uiThread {
                if (response != null && response.isSuccessful) {
                    retrieveNewContacts(currentUser)
                } else {
                    val toast = Toast.makeText(this@MainActivity, R.string.profile_contact_remove_failure, Toast.LENGTH_SHORT)
                    toast.show()
                }
            }
        }
    }

    private fun setupAllContacts() {
        val info = findViewById<TextView>(R.id.info)
        // The notice is shown only when there are no contacts after classification.
        info.visibility = if (allContacts!!.size == 0) View.VISIBLE else View.GONE

        val contactList = findViewById<ListView>(R.id.contact_list)
        allContactsAdapter = ContactAdapter(this, R.layout.contacts_list_item, allContacts!!)
        contactList.adapter = allContactsAdapter

        contactList.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            val intent = Intent(this@MainActivity, ContactProfileActivity::class.java)
            // The item is read through the adapter rather than allContacts, so the click follows
            // what the list is showing.
            val contact = contactList.adapter.getItem(position) as Contact
            intent.putExtra("contact_id", contact.id.toString())
            intent.putExtra("is_request", "false")
            startActivityForResult(intent, Activity.RESULT_OK)
        }
    }

    /**
     * requestCode is not checked. RESULT_OK from the opened profile triggers a refetch, and
     * RESULT_CANCELED closes this screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            retrieveNewContacts(currentUser)
        } else if (resultCode == Activity.RESULT_CANCELED) {
            finish()
        }
    }

    override fun onQueryTextChange(newText: String): Boolean {
        // Only the contacts list is filtered, and new requests stay unfiltered. The adapter exists
        // only after the first successful fetch; before it there is nothing to filter.
        allContactsAdapter?.filter?.filter(newText)
        // Returning true marks every text change as handled here.
        return true
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        // Returning false leaves submit to the SearchView's default handling; the submit button is
        // turned off in onCreateOptionsMenu.
        return false
    }

    /*
    //----- Menu -----
     */

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)

        // Get the SearchView and set the searchable configuration
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager

        val menuItem = menu.findItem(R.id.action_search)
        val searchView = menuItem.actionView as SearchView

        // Links the view to this activity's searchable configuration; text changes come to
        // onQueryTextChange.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        searchView.isSubmitButtonEnabled = false
        searchView.queryHint = getString(R.string.action_search)
        searchView.setOnQueryTextListener(this)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here; anything else goes to the default handling.
        val id = item.itemId

        // Each listed item returns true after acting; any other id goes to the base class.
        when (id) {
            R.id.action_logout -> {
                // Sign-out is handed to UsersHelper with this activity.
                UsersHelper.signOut(this)
                return true
            }
            R.id.action_account -> {
                startActivity<UserAccountActivity>()
                return true
            }
            R.id.action_terms_of_use -> {
                startActivity<PrivacyPolicyActivity>()
                return true
            }
            R.id.action_profile -> {
                startActivity<UserProfileActivity>()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * A [FragmentStatePagerAdapter] that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

        /**
         * getCount is 2, so only positions 0 and 1 occur: requests on page 0 and contacts on page
         * 1.
         */
        override fun getItem(position: Int): Fragment {
            // getItem is called to instantiate the fragment for the given page.
            val fragment: Fragment

            when (position) {
                0 -> fragment = NewArrivalsFragment.newInstance()
                else -> fragment = ContactsFragment.newInstance()
            }

            return fragment
        }

        override fun getPageTitle(position: Int): CharSequence? {
            when (position) {
                0 -> return getString(R.string.new_arrivals_tab)
                1 -> return getString(R.string.contacts_tab)
            }

            // Reached only for positions other than 0 and 1, which getCount never produces.
            return null
        }

        override fun getCount(): Int {
            // Show 2 total pages.
            return 2
        }
    }
}
