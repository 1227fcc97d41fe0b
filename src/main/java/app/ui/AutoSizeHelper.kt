/*
 * Turns two style attributes into sizing for any TextView. The attributes are read once, in init.
 * Views call applyMeasure from onMeasure and autoSize from onLayout. A capacity or percent of 0
 * turns that part off.
 */
package app.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue.COMPLEX_UNIT_PX
import android.view.View.MeasureSpec
import android.widget.TextView

class AutoSizeHelper(
    context: Context,
    styleID: StyleableID,
    attrs: AttributeSet? = null
)
{
    /**
     * The number of characters meant to fill the inner width. 0 leaves the text size alone.
     */
    var capacity = 0
    /**
     * The top drawable's width as a fraction of the view width. 0 leaves the drawable alone.
     */
    var percent = 0f

    init {
        context.theme.obtainStyledAttributes(
            attrs,
            styleID.styleID,
            0, 0
        ).run {
            capacity = getInteger(styleID.capacityID, 0)
            percent = getFloat(styleID.percentId, 0f)
            // The TypedArray is recycled once both values are read.
            recycle()
        }
    }


    // sizes the text so that `capacity` characters fill the inner width,
    // and scales the top drawable to `percent` of the width
    fun autoSize(target: TextView, changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Example: with left 0, right 300, padding 10 and 10, and capacity 14, the size is 280 /
        // 14 = 20 px.
        val width = right - left
        if (capacity != 0) {
            val size: Float =
                (width.toFloat() - target.paddingLeft - target.paddingRight) / capacity

            target.setTextSize(COMPLEX_UNIT_PX, size)
        }

        if (percent != 0f) {
            val drawables: Array<Drawable?> = target.compoundDrawables

            // A top drawable is needed whenever percent is nonzero. Example: with percent 0.5 and
            // width 300, the width is 150; an intrinsic size of 48x24 gives ratio 0.5 and a height
            // of 75. Width here is the full view width, not the width inside the padding.
            drawables[1]!!.apply {
                val ratio = intrinsicHeight.toFloat() / intrinsicWidth
                val drawableWidth = (width * percent).toInt()
                setBounds(0, 0, drawableWidth, (drawableWidth * ratio).toInt())
            }
            // Setting the drawables again makes the view apply the changed bounds.
            target.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3])

        }
    }

    fun applyMeasure(target: TextView, widthMeasureSpec: Int, heightMeasureSpec: Int)  {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)

        if (capacity != 0) {
            // Only an exact, positive width is known at this point. Under AT_MOST or UNSPECIFIED,
            // the size is left for autoSize in onLayout.
            if (widthSize > 0
                && widthMode == MeasureSpec.EXACTLY
            ) {
                val size =
                    (widthSize - target.paddingLeft - target.paddingRight).toFloat() / capacity

                target.setTextSize(COMPLEX_UNIT_PX, size)
            }
        }
    }
}
