/*
 * An edit box whose text size follows its width. It uses the AutoTextView attributes and the
 * shared helper, the same as the button.
 */
package app.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.R
import androidx.appcompat.widget.AppCompatEditText

class AutoSizeEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {
    val helper = AutoSizeHelper(
        context, StyleableID(
            p.niska.core.R.styleable.AutoTextView,
            p.niska.core.R.styleable.AutoTextView_textCapacity,
            p.niska.core.R.styleable.AutoTextView_drawableTopPercent
        ), attrs
    )

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Runs before super, so the layout pass sees the new text size.
        helper.autoSize(this, changed, left, top, right, bottom)
        super.onLayout(changed, left, top, right, bottom)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The text size is set before super measures, so the height matches the final size.
        helper.applyMeasure(this, widthMeasureSpec, heightMeasureSpec)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
