/*
 * Measures a LinearLayout whose children can be sized by PercentLayoutHelper percentages. Each
 * onMeasure lets the helper rewrite child params from the current width, measures, and measures
 * again if the helper reports a child too small. onLayout restores the original params so the next
 * pass starts from the XML values. Child params are LinearLayoutParams, which carry the percent
 * info parsed from XML.
 */
package p.niska.layout

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.LinearLayout
import android.support.percent.PercentLayoutHelper

class PercentLinearLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {
    private val mHelper: PercentLayoutHelper = PercentLayoutHelper(this)
    public override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        mHelper.restoreOriginalParams()
    }

    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        // For a plain size below the mode bits, getMode gives UNSPECIFIED, so size equals
        // widthSize and the width is the base for both axes.
        val size = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.getMode(widthSize))
        mHelper.adjustChildren(size, size)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (mHelper.handleMeasuredStateTooSmall()) super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    public override fun generateDefaultLayoutParams(): LinearLayoutParams {
        return LinearLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }

    override fun generateLayoutParams(attrs: AttributeSet?): LinearLayoutParams {
        return LinearLayoutParams(context, attrs)
    }

    class LinearLayoutParams : LayoutParams, PercentLayoutHelper.PercentLayoutParams {
        private var percentLayoutInfo: PercentLayoutHelper.PercentLayoutInfo? = null

        constructor(width: Int, height: Int) : super(width, height)
        constructor(source: ViewGroup.LayoutParams?) : super(source)
        constructor(source: ViewGroup.MarginLayoutParams?) : super(source)
        constructor(c: Context?, attrs: AttributeSet?) : super(c!!, attrs) {
            percentLayoutInfo = PercentLayoutHelper.getPercentLayoutInfo(c, attrs)
        }

        override fun getPercentLayoutInfo(): PercentLayoutHelper.PercentLayoutInfo {
            // Params built from sizes or copied from other params have no info until it is first
            // requested.
            if (percentLayoutInfo == null) {
                percentLayoutInfo = PercentLayoutHelper.PercentLayoutInfo()
            }
            return percentLayoutInfo!!
        }

        public override fun setBaseAttributes(a: TypedArray, widthAttr: Int, heightAttr: Int) {
            PercentLayoutHelper.fetchWidthAndHeight(this, a, widthAttr, heightAttr)
        }
    }
}
