/*
 * Returns the first candidate whose height-to-width ratio is within 0.05 of the target's, provided
 * the target's height is at most limit.
 */
package app.camera2

import kotlin.math.abs

class ResolutionMatcher(maxSize : Int) : AppUtils.Chooser<Resolution,Resolution> {


    val limit = maxSize

    override fun choose(from: ArrayList<Resolution>, v: Resolution): Resolution? {
        val vRatio = v.height.toFloat() / v.width.toFloat()
        for (y in from) {
            val yRatio = y.height.toFloat() / y.width.toFloat()
            val diff = abs(vRatio - yRatio)
            // Example: 1920x1080 (0.5625) matches 1280x720 (0.5625) but not 640x480 (0.75).
            if (diff < 0.05) {
                if (v.height <= limit) {
                    return y
                }
            }
        }
        return null
    }

}
