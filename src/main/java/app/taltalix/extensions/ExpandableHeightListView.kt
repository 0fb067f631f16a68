package app.taltalix.extensions

import android.content.Context
import android.util.AttributeSet
import android.widget.ListView

/**
 * A ListView that, once expanded, measures all its rows, so it can sit inside a scrolling parent.
 */
class ExpandableHeightListView(context: Context, attrs: AttributeSet?) : ListView(context, attrs) {
    var isExpanded = false

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (isExpanded) {
            // The largest height a measure spec can carry, so every row is laid out.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, MeasureSpec.AT_MOST))
            layoutParams.height = measuredHeight
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
