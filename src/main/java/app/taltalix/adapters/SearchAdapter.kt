/*
 * Binds users into rows of an adapter-backed list, reusing recycled rows through a ViewHolder
 * stored in each row's tag. getView inflates a row only when none is recycled, then fills the
 * name, a formatted subtitle, places, description and photo. Four views per row (like, link,
 * remove, photo) share one caller-supplied click listener, and each is tagged with the row
 * position under R.id.key_position. The listener can tell which button was pressed from the view
 * itself and which user from that tag.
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
import app.taltalix.api.User

import com.facebook.drawee.view.SimpleDraweeView

class SearchAdapter(context: Context, private val layoutResourceId: Int, private val clickListener: View.OnClickListener, data: ArrayList<User>) : ArrayAdapter<User>(context, layoutResourceId, data) {
    /**
     * The inflater is looked up once at construction and reused for every new row.
     */
    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    data class ViewHolder(val title: TextView, val subtitle: TextView, val description: TextView, val city: TextView, val photo: SimpleDraweeView, val likeImage: ImageView, val linkImage: ImageView, val removeImage: ImageView)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val viewHolder: ViewHolder
        var view = convertView
        if (view == null) {
            view = inflater.inflate(layoutResourceId, parent, false)
            val title = view.findViewById<TextView>(R.id.title)
            val subtitle = view.findViewById<TextView>(R.id.subtitle)
            val description = view.findViewById<TextView>(R.id.description)
            val city = view.findViewById<TextView>(R.id.city)
            val photo = view.findViewById<SimpleDraweeView>(R.id.photo)
            val likeImage = view.findViewById<ImageView>(R.id.like)
            val linkImage = view.findViewById<ImageView>(R.id.link)
            val removeImage = view.findViewById<ImageView>(R.id.remove)
            viewHolder = ViewHolder(title, subtitle, description, city, photo, likeImage, linkImage, removeImage)
            view.tag = viewHolder
        } else {
            // Recycled rows always come from the branch above, so their tag is already a
            // ViewHolder.
            viewHolder = view.tag as ViewHolder
        }
        val item = getItem(position)
        viewHolder.title.text = item.name
        /**
         * The subtitle is the profile_full_name resource used as a format string, with the user's
         * name and age() as its two arguments.
         */
        viewHolder.subtitle.text = String.format(context.resources.getString(R.string.profile_full_name), item!!.name, item.age())
        viewHolder.city.text = item.places
        viewHolder.description.text = item.description
        viewHolder.photo.setImageURI(item.availablePhoto())
        setClickListeners(viewHolder.likeImage)
        setClickListeners(viewHolder.linkImage)
        setClickListeners(viewHolder.removeImage)
        setClickListeners(viewHolder.photo)
        /**
         * Positions must be re-tagged on each bind because recycled views still carry the position
         * of the row they showed before.
         */
        setTagsToViews(viewHolder.likeImage, position)
        setTagsToViews(viewHolder.linkImage, position)
        setTagsToViews(viewHolder.removeImage, position)
        setTagsToViews(viewHolder.photo, position)
        return view!!
    }

    /**
     * The same listener instance is attached to all four views, so it must read the position tag
     * to know which row was clicked.
     */
    private fun setClickListeners(view: View) {
        view.setOnClickListener(clickListener)
    }

    // The click listener reads the row position from this tag.
    private fun setTagsToViews(view: View, position: Int) {
        view.setTag(R.id.key_position, Integer.valueOf(position))
    }
}
