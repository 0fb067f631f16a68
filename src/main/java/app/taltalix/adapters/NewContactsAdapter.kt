/*
 * Fills rows of an adapter-backed list with contacts, reusing recycled rows through a ViewHolder
 * kept in each row's tag. getView inflates a row only when no recycled one is given, then binds
 * the contact's user name, photo and description. The like, remove and photo views all share one
 * click listener passed in by the caller, and each is tagged with its row position so that
 * listener can find the clicked contact.
 */
package app.taltalix.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import app.taltalix.R
import app.taltalix.api.Contact

import com.facebook.drawee.view.SimpleDraweeView

class NewContactsAdapter(context: Context, private val layoutResourceId: Int, private val clickListener: View.OnClickListener, data: ArrayList<Contact>) : ArrayAdapter<Contact>(context, layoutResourceId, data) {
    /**
     * Holds only the item bound by the most recent getView call and is replaced on every call.
     */
    private var contact: Contact? = null

    data class ViewHolder(val title: TextView, val photo: SimpleDraweeView, val description: TextView, val likeImage: ImageView, val removeImage: ImageView)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder: ViewHolder
        var view = convertView
        if (view == null) {
            view = LayoutInflater.from(context).inflate(layoutResourceId, parent, false)
            holder = ViewHolder(
                view.findViewById<TextView>(R.id.title),
                view.findViewById<SimpleDraweeView>(R.id.photo),
                view.findViewById<TextView>(R.id.description),
                view.findViewById<ImageView>(R.id.like),
                view.findViewById<ImageView>(R.id.remove)
            )
            view.tag = holder
        } else {
            // The cast holds because every row this adapter hands out was inflated above and
            // tagged with a holder.
            holder = view.tag as ViewHolder
        }
        contact = getItem(position)
        val user = contact!!.user
        holder.title.text = user.name
        holder.photo.setImageURI(user.availablePhoto())
        /**
         * The gradient foreground is set on each bind, not only when the row is inflated, so
         * recycled rows get it too.
         */
        holder.photo.foreground = context.getDrawable(R.drawable.gradient_shape)
        holder.description.text = user.description
        setClickListeners(holder.likeImage)
        setClickListeners(holder.removeImage)
        setClickListeners(holder.photo)
        /**
         * Tags are rewritten on each bind because a recycled view keeps its old position: a view
         * first shown at position 0 and reused at position 7 would otherwise still report 0.
         */
        setTagsToViews(holder.likeImage, position)
        setTagsToViews(holder.removeImage, position)
        setTagsToViews(holder.photo, position)
        return view!!
    }

    private fun setClickListeners(view: View) {
        view.setOnClickListener(clickListener)
    }

    // The click listener reads the row position from this tag.
    private fun setTagsToViews(view: View, position: Int) {
        view.setTag(R.id.key_position, Integer.valueOf(position))
    }
}
