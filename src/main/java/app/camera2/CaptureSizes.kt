/*
 * Reports capture size choices as a non-negative processing result. Positive sizes come from the
 * list and negative sizes from the Ref's array, both converted to Resolution.
 */
package app.camera2

import android.util.Size
import kotlin.jvm.internal.Ref

class CaptureSizes(
    val sizes: ArrayList<Size>,
    val captureSizes: Ref.ObjectRef<Array<Size>>,
    val ratio: Float,
) : ProcessingResult() {
    override fun getRatio(): Double {
        return ratio.toDouble()
    }

    /**
     * Reads the Ref on each call, so reassigning its array changes the result.
     */
    override fun getNegativeSizes(): ArrayList<Resolution> {
        return AppUtils.transformAll(
            captureSizes.element.toList(),
            PreviewSizeConverter()
        )
    }

    override fun getPositiveSizes(): ArrayList<Resolution> {
        return AppUtils.transformAll(
            sizes,
            PreviewSizeConverter()
        )
    }

    override fun isNegative(): Boolean {
        return false
    }
}
