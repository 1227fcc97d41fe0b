/*
 * A text label whose text size follows its width. Unlike the other auto-size views, it reads its
 * attributes from the AutoEditText styleable and has no default style.
 */
package app.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import p.niska.core.R

class AutoSizeTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {
    val helper = AutoSizeHelper(
        context, StyleableID(
            R.styleable.AutoEditText,
            R.styleable.AutoEditText_textCapacity,
            R.styleable.AutoEditText_drawableTopPercent
        ), attrs
    )

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Runs before super, so the final width sets the text size before the base layout.
        helper.autoSize(this, changed, left, top, right, bottom)
        super.onLayout(changed, left, top, right, bottom)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Sets the text size from an exact width before super measures.
        helper.applyMeasure(this, widthMeasureSpec, heightMeasureSpec)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
