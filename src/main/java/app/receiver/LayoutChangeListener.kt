/*
 * Reapplies stored aspect ratios whenever a view it listens to is laid out again, running every
 * width ratio before any height ratio and ignoring the old and new bounds passed in.
 */
package app.receiver

import android.view.View

object LayoutChangeListener : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View?,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        widthRatios.forEach { (view, aspectRatio) ->
            applyWidthRatio(view, aspectRatio)
        }
        heightRatios.forEach { (view, aspectRatio) ->
            applyHeightRatio(view, aspectRatio)
        }
    }
}
