/*
 * Sizes views in proportion to a reference length taken from their root view, writing the result
 * into each view's layout params. The two weak-keyed maps hold per-view ratios without keeping
 * those views alive.
 */
@file:JvmName("ViewScaleTable")

package app.receiver

import android.view.View
import androidx.core.view.ViewCompat
import java.util.WeakHashMap

val widthRatios = WeakHashMap<View, Double>()
val heightRatios = WeakHashMap<View, Double>()

// Width of the root view, capped so that it keeps a 3:4 ratio with the root height.
private fun getReferenceSize(imageView: View): Int {
    val width = imageView.rootView.width
    val height = imageView.rootView.height

    // Integer math; a 1920x1080 root gives 1080 < 2560, so 810, while a 1080x1920 root keeps 1080.
    return if (height < width * 4 / 3)
        height * 3 / 4
    else
        width
}

fun applyWidthRatio(view: View, ratio: Double) {
    // Views without a parent or not attached to a window are left unchanged.
    if (view.parent == null || !ViewCompat.isAttachedToWindow(view))
        return
    val layoutParams = view.layoutParams
    layoutParams.width = (getReferenceSize(view) * ratio).toInt()
    view.layoutParams = layoutParams
}

fun applyHeightRatio(view: View, ratio: Double) {
    if (view.parent == null || !ViewCompat.isAttachedToWindow(view))
        return
    val layoutParams = view.layoutParams
    layoutParams.height = (getReferenceSize(view) * ratio).toInt()
    view.layoutParams = layoutParams
}
