package app.taltalix.extensions

import android.content.Context
import android.graphics.Color
import android.support.design.widget.TabLayout
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A TabLayout whose tabs can carry a badge next to their title.
 */
class BadgedTabLayout(context: Context, attrs: AttributeSet?) : TabLayout(context, attrs) {

    /**
     * Shows the text as a badge on the tab at index; null hides it.
     */
    fun setBadgeText(index: Int, text: String?) {
        val tab = getTabAt(index) ?: return
        if (tab.customView == null) {
            // The tab keeps writing its title into the view with id text1.
            tab.customView = LinearLayout(context).apply {
                gravity = Gravity.CENTER
                addView(TextView(context).apply {
                    id = android.R.id.text1
                    setTextColor(tabTextColors)
                })
                addView(TextView(context).apply {
                    setTextColor(Color.WHITE)
                    setBackgroundColor(Color.RED)
                    setPadding(12, 0, 12, 0)
                })
            }
        }
        val badge = (tab.customView as ViewGroup).getChildAt(1) as TextView
        badge.text = text
        badge.visibility = if (text == null) View.GONE else View.VISIBLE
    }
}
