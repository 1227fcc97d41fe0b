/*
 * Measures a ConstraintLayout whose children can be sized by PercentLayoutHelper percentages, and
 * whose ImageView children can take their drawable's shape as a constraint ratio. The init block
 * reads layout_referenceDimensionRatio through parseDimensionRatio into dimensionRatio. Each
 * onMeasure caps the width used as the percentage base by that ratio, lets the helper rewrite
 * child params, copies drawable ratios and measures. It measures again if the helper asks;
 * onLayout then restores the changed params, so every pass starts from the XML values.
 */
package p.niska.layout

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import android.support.percent.PercentLayoutHelper
import p.niska.core.R
import kotlin.math.roundToInt

class PercentConstraintLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {
    /**
     * Width-over-height ratio that caps the percentage base width; NaN from parseDimensionRatio
     * disables the cap.
     */
    var dimensionRatio = 1.3333334f
    private val mHelper: PercentLayoutHelper = PercentLayoutHelper(this)
    public override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Undoes the sizes adjustChildren wrote into child params, so the next measure applies
        // percentages to the XML values again.
        mHelper.restoreOriginalParams()
    }

    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var widthSize = MeasureSpec.getSize(widthMeasureSpec)
        var heightSize = MeasureSpec.getSize(heightMeasureSpec)
        if (!dimensionRatio.isNaN() && heightSize != 0) {
            // Example with ratio 1.3333334: width 1000 and height 600 gives 600 < 1333, so
            // widthSize becomes 450; width 300 and height 600 gives 600 < 400, false, so it stays
            // 300.
            if (heightSize.toFloat() < widthSize * dimensionRatio) {
                widthSize = (heightSize.toFloat() / dimensionRatio).roundToInt()
            }
        }
        // The capped width is passed for both axes, so percentage heights also resolve against it;
        // a plain size works as a spec because MeasureSpec.getSize returns it unchanged.
        mHelper.adjustChildren(widthSize, widthSize)
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val params = child.layoutParams
            if (params is ConstraintLayoutParams) {
                if (params.intrinsicDimensionRatio) {
                    if (child is ImageView) {
                        if (child.drawable != null) {
                            // For example, a 200 by 100 drawable gives "200:100"; an ImageView
                            // without a drawable keeps its XML ratio.
                            val ratio = child.drawable.intrinsicWidth.toString() + ":" + child.drawable.intrinsicHeight
                            params.dimensionRatio = ratio
                            child.layoutParams = params
                        }
                    }
                }
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The second measure runs only when the helper reports that it changed params for a child
        // measured too small.
        if (mHelper.handleMeasuredStateTooSmall()) super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    public override fun generateDefaultLayoutParams(): LayoutParams {
        return ConstraintLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }

    override fun generateLayoutParams(attrs: AttributeSet?): LayoutParams {
        return ConstraintLayoutParams(context, attrs)
    }

    class ConstraintLayoutParams : LayoutParams, PercentLayoutHelper.PercentLayoutParams {
        private var percentLayoutInfo: PercentLayoutHelper.PercentLayoutInfo? = null
        var intrinsicDimensionRatio = false

        constructor(width: Int, height: Int) : super(width, height)
        constructor(source: ViewGroup.LayoutParams?) : super(source)
        constructor(source: ViewGroup.MarginLayoutParams?) : super(source)
        constructor(c: Context?, attrs: AttributeSet?) : super(c, attrs) {
            percentLayoutInfo = PercentLayoutHelper.getPercentLayoutInfo(c, attrs)
            if (percentLayoutInfo != null) {
                // A zero or absent aspect ratio is stored as -1, the same value a lazily created
                // info gets below.
                if (percentLayoutInfo!!.aspectRatio == 0.0f) {
                    percentLayoutInfo!!.aspectRatio = -1f
                }
            }

            val a = c!!.obtainStyledAttributes(attrs, R.styleable.PercentConstraintLayout_Layout)
            intrinsicDimensionRatio = a.getBoolean(R.styleable.PercentConstraintLayout_Layout_layout_constraintIntrinsicDimensionRatio, false)
            a.recycle()
        }

        override fun getPercentLayoutInfo(): PercentLayoutHelper.PercentLayoutInfo {
            // Params built from sizes or copied from other params have no info until first
            // requested.
            if (percentLayoutInfo == null) {
                percentLayoutInfo = PercentLayoutHelper.PercentLayoutInfo()
                percentLayoutInfo!!.aspectRatio = -1f
            }
            return percentLayoutInfo!!
        }

        public override fun setBaseAttributes(a: TypedArray, widthAttr: Int, heightAttr: Int) {
            PercentLayoutHelper.fetchWidthAndHeight(this, a, widthAttr, heightAttr)
        }
    }

    /**
     * Returns width over height, or NaN for null, non-positive or unparsable text; an optional
     * "W," or "H," prefix picks the side, and H inverts the fraction.
     */
    fun parseDimensionRatio(a: TypedArray, resourceId: Int): Float {
        val dimensionRatio = a.getString(resourceId)
        return if (dimensionRatio != null) {
            val len = dimensionRatio.length
            var commaIndex = dimensionRatio.indexOf(',')
            var side = -1
            // A comma at the very start or end does not count as a prefix, and parsing then starts
            // at index 0.
            if (commaIndex > 0 && commaIndex < len - 1) {
                val dimension = dimensionRatio.substring(0, commaIndex)
                if (dimension.equals("W", ignoreCase = true)) {
                    side = 0
                } else if (dimension.equals("H", ignoreCase = true)) {
                    side = 1
                }
                ++commaIndex
            } else {
                commaIndex = 0
            }
            val colonIndex = dimensionRatio.indexOf(':')
            if (colonIndex >= 0 && colonIndex < len - 1) {
                // Example: "H,16:9" gives commaIndex 2 and colonIndex 4, so side 1 returns 9/16 =
                // 0.5625; "4:3" returns 1.3333334.
                val nominator = dimensionRatio.substring(commaIndex, colonIndex)
                val denominator = dimensionRatio.substring(colonIndex + 1)
                if (nominator.isNotEmpty() && denominator.isNotEmpty()) {
                    try {
                        val nominatorValue = nominator.toFloat()
                        val denominatorValue = denominator.toFloat()
                        if (nominatorValue > 0.0f && denominatorValue > 0.0f) {
                            return when (side) {
                                1 -> Math.abs(denominatorValue / nominatorValue)
                                else -> Math.abs(nominatorValue / denominatorValue)
                            }
                        }
                    } catch (e: NumberFormatException) {
                        // unparsable ratio falls through to NaN
                    }
                }
            } else {
                // With no usable colon the rest is read as one number, so "1.5" gives 1.5, while
                // "4:" fails to parse and gives NaN.
                val r = dimensionRatio.substring(commaIndex)
                if (r.isNotEmpty()) {
                    try {
                        return r.toFloat()
                    } catch (e: NumberFormatException) {
                        // unparsable ratio falls through to NaN
                    }
                }
            }
            Float.NaN
        } else {
            Float.NaN
        }
    }


    init {
        // Runs only with XML attributes; any exception while reading them restores the default
        // ratio.
        if (attrs != null) {
            try {
                val a = getContext().obtainStyledAttributes(attrs, R.styleable.PercentConstraintLayout)
                val N = a.indexCount
                for (i in 0 until N) {
                    val attr = a.getIndex(i)
                    if (attr == R.styleable.PercentConstraintLayout_layout_referenceDimensionRatio) {
                        dimensionRatio = parseDimensionRatio(a, attr)
                    }
                }
                a.recycle()
            } catch (e: Exception) {
                dimensionRatio = 1.3333334f
            }
        }

    }
}
