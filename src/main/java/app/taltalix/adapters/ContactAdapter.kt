/*
 * Shows contacts as list rows and narrows them by a case-insensitive name search. Two references
 * to the contact list make this work: contactList always holds every contact, and filteredList
 * holds the rows on show. The adapter's count, items and views all read filteredList.
 * ContactFilter builds a new list from contactList and then swaps filteredList, so a search never
 * changes the full set. Rows are recycled through a ViewHolder kept in each view's tag.
 */
package app.taltalix.adapters

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import app.taltalix.R
import app.taltalix.activities.BaseActivity
import app.taltalix.api.Contact
import app.taltalix.api.User
import com.facebook.drawee.view.SimpleDraweeView

class ContactAdapter(activity: Activity, private val layoutResourceId: Int, items: ArrayList<Contact>) : BaseAdapter(), Filterable {
    private val context: Context = activity
    private val currentUser: User
    /**
     * This starts as the same list object as contactList; a search with text replaces it with a
     * new list, and an empty search points it back at contactList.
     */
    private var filteredList: ArrayList<Contact>? = items
    private var contactFilter: ContactFilter? = null
    private var contactList: ArrayList<Contact>? = items

    data class ViewHolder(
            val tv: TextView,
            val img: SimpleDraweeView,
            val status: ImageView,
            val unseenMessages: ImageView
    )

    /** Each adapter keeps its own activity's inflater. */
    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    init {
        // The activity must be a BaseActivity, or construction throws ClassCastException; the user
        // read here decides which blocked icon a contact gets.
        currentUser = (activity as BaseActivity).currentUser
    }

    /**
     * Positions index the current filter result, not the full list, so row 0 is the first match.
     */
    override fun getCount(): Int = filteredList!!.size

    override fun getItem(i: Int): Any = filteredList!![i]

    override fun getItemId(i: Int): Long = i.toLong()

    @SuppressLint("ViewHolder")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val contact = getItem(position) as Contact
        val view: View
        val holder: ViewHolder

        // A new row is inflated and its child views are looked up once, then kept in the tag; a
        // recycled row skips both lookups.
        if (convertView == null) {
            view = inflater.inflate(layoutResourceId, parent, false)

            val tv: TextView = view.findViewById(R.id.contact_name)
            val img: SimpleDraweeView = view.findViewById(R.id.contact_image)
            val status: ImageView = view.findViewById(R.id.contact_status)
            val unseenMessages: ImageView = view.findViewById(R.id.contact_unseen_messages)
            holder = ViewHolder(tv, img, status, unseenMessages)
            view.tag = holder
        }
        else {
            view = convertView
            holder = (convertView.tag as ViewHolder)
        }

        // Every field is written on each call, because a recycled row still shows the previous
        // contact's values.
        holder.tv.text = contact.source!!.name
        holder.img.setImageURI(contact.source!!.availablePhoto())
        holder.status.setImageResource(contactStatusIcon(contact))
        // Visibility is set in both branches; setting only VISIBLE would leave the marker showing
        // on a recycled row whose contact has no unseen messages.
        if (contact.unseen_messages!! > 0) {
            holder.unseenMessages.visibility = View.VISIBLE
        }
        else {
            holder.unseenMessages.visibility = View.GONE
        }

        return view
    }

    override fun getFilter(): Filter {
        // A single filter is created on first request and reused by later searches.
        if (contactFilter == null) {
            contactFilter = ContactFilter()

        }
        return contactFilter!!
    }

    private fun contactStatusIcon(contact: Contact): Int {
        // Order decides the icon: a match always wins. The blocked icon appears only when the
        // current user did the blocking. A contact blocked by the other side falls through to the
        // request icon, as does any other contact.
        return if (contact.isMatch) {
            R.drawable.ic_match
        } else if (contact.isBlocked && contact.isBlockedByCurrentUser(currentUser)) {
            R.drawable.ic_blocked
        } else {
            R.drawable.ic_request
        }
    }

    private inner class ContactFilter : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val results = FilterResults()

            // Both sides are lowercased, so the constraint "an" keeps "Diana" and "ANNA". A null
            // or empty constraint returns the whole contactList.
            if (constraint != null && constraint.isNotEmpty()) {
                val filteredContacts = ArrayList<Contact>()
                for (contact in contactList!!) {
                    if (contact.source!!.name.toLowerCase().contains(constraint.toString().toLowerCase())) {
                        filteredContacts.add(contact)
                    }
                }
                results.count = filteredContacts.size
                results.values = filteredContacts
            }
            else {
                results.count = contactList!!.size
                results.values = contactList
            }
            return results
        }

        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            // The filter framework calls this on the UI thread. Swapping the list and then
            // notifying makes the list view redraw with the new rows.
            filteredList = results.values as ArrayList<Contact>
            notifyDataSetChanged()
        }
    }
}
