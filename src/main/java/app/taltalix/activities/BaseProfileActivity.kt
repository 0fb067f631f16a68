/*
 * Photo gallery support for profile screens; subclasses must assign photoPager and
 * photoPagerIndicator before calling any of these methods. setupPhotoPager makes each page swipe
 * move the dot indicator. displayPhotos installs a new adapter and sets the indicator's dot count
 * to the number of photos. resetIndicator moves the highlight back to the first dot.
 */
package app.taltalix.activities

import android.support.v4.view.ViewPager

import app.taltalix.adapters.PhotoPagerAdapter

import com.matthewtamlin.sliding_intro_screen_library.indicators.DotIndicator

open class BaseProfileActivity : BaseActivity() {
    protected lateinit var photoPager: ViewPager
    protected lateinit var photoPagerIndicator: DotIndicator

    fun setupPhotoPager() {
        photoPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                photoPagerIndicator.setSelectedItem(position, true)
            }
        })
    }

    fun resetIndicator() {
        photoPagerIndicator.setSelectedItem(0, true)
    }

    fun displayPhotos(photos: List<String>) {
        photoPager.adapter = PhotoPagerAdapter(this, photos)

        photoPagerIndicator.setNumberOfItems(photos.size)
    }
}
