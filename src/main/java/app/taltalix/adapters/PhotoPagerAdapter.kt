/*
 * Feeds a ViewPager one full-size SimpleDraweeView per photo URL. instantiateItem builds the view,
 * adds it to the container and returns that same view as the page's key, which destroyItem later
 * removes.
 */
package app.taltalix.adapters

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup

import com.facebook.drawee.view.SimpleDraweeView

/**
 * One page per photo URL, each shown in a SimpleDraweeView filling the pager.
 */
class PhotoPagerAdapter(private val context: Context, private val photos: List<String>) : PagerAdapter() {

    override fun getCount(): Int = photos.size

    /**
     * The key is the view itself, so identity is the whole test.
     */
    override fun isViewFromObject(view: View, item: Any): Boolean = view === item

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val photo = SimpleDraweeView(context)
        photo.setImageURI(photos[position])
        container.addView(photo, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return photo
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
    }
}
