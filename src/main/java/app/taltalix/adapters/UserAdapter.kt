/*
 * Lists users page by page, each row showing a name and photo; tapping a row opens that user's
 * contact profile, and tapping the like icon creates a contact. Rows come from getItem and are
 * compared by UserDiffCallback. The like flow passes the saved profile to ManageContacts and, once
 * it completes, shows the liked icon and opens MainActivity.
 */
package app.taltalix.adapters

import android.arch.paging.PagedListAdapter
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.taltalix.R
import app.taltalix.activities.ContactProfileActivity
import app.taltalix.activities.MainActivity
import app.taltalix.api.User
import app.taltalix.commands.ManageContacts
import app.taltalix.helpers.PreferenceHelper
import com.facebook.drawee.view.SimpleDraweeView
import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity

class UserAdapter(val context: Context) : PagedListAdapter<User, UserAdapter.ViewHolder>(UserDiffCallback()) {

    inner class ViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView), View.OnClickListener {

        internal var title: TextView = itemView.findViewById(R.id.text)
        internal var image: SimpleDraweeView = itemView.findViewById(R.id.image)

        override fun onClick(view: View) {
            val position = adapterPosition
            // adapterPosition is NO_POSITION when the holder no longer maps to a valid item, for
            // example during a removal, so the tap is then ignored.
            if (position != RecyclerView.NO_POSITION) {
                val user = getItem(position)!!
                context.startActivity<ContactProfileActivity>("firebase_uid" to user.firebase_uid)
            }
        }

        init {
            itemView.setOnClickListener(this)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself, while parent still
        // supplies the layout params.
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.new_users_item, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val user = getItem(position)!!
        holder.title.text = user.name
        holder.image.setImageURI(user.availablePhoto())
        holder.image.foreground = context.getDrawable(R.drawable.gradient_shape)

        with(holder.itemView) {
            val likeImage = findViewById<ImageView>(R.id.like_image)

            // Each bind replaces the previous listener, so a recycled row likes the user that is
            // currently bound to it.
            likeImage.onClick {
                val myProfile = PreferenceHelper(this@UserAdapter.context).getMyProfile()
                // The trailing lambda is handed to createContact as its completion step.
                ManageContacts(this@UserAdapter.context, myProfile).createContact(user) {
                    likeImage.visibility = View.GONE
                    findViewById<ImageView>(R.id.liked_image).visibility = View.VISIBLE
                    this@UserAdapter.context.startActivity<MainActivity>()
                }
            }
        }
    }
}
