// Stand-in for sliding-intro-screen's DotIndicator (not served by any registry here): a View
// drawing one dot per item, the selected one larger and opaque; only the members the app calls.
package com.matthewtamlin.sliding_intro_screen_library.indicators

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class DotIndicator(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val radius = 4 * resources.displayMetrics.density
    private var count = 0
    private var selected = 0

    fun setNumberOfItems(numberOfItems: Int) {
        count = numberOfItems
        requestLayout()
        invalidate()
    }

    /** [animate] is accepted for callers; the change is drawn at once. */
    fun setSelectedItem(index: Int, animate: Boolean) {
        selected = index
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = (count * 4 * radius).toInt() + paddingLeft + paddingRight
        val height = (4 * radius).toInt() + paddingTop + paddingBottom
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val step = 4 * radius
        var x = (width - count * step) / 2 + step / 2
        for (i in 0 until count) {
            paint.alpha = if (i == selected) 255 else 120
            canvas.drawCircle(x, height / 2f, if (i == selected) radius * 1.5f else radius, paint)
            x += step
        }
    }
}
