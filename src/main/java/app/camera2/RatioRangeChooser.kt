package app.camera2

import java.util.ArrayList

class RatioRangeChooser (val lower:Int, val upper:Int) : AppUtils.Chooser<Resolution, Resolution> {
    // Picks the first resolution whose aspect ratio is within 0.05 of b's, provided b's height lies in range.
    override fun choose(a: ArrayList<Resolution>, b: Resolution): Resolution? {
        for (r in a)
        {
            // Example: b 1920x1080 gives 0.5625, so 1280x720 matches and 640x480 (0.75) does not.
            val heightRatio = b.height.toFloat() / b.width
            val currentAspectRatio = r.height / r.width.toFloat()
            if (Math.abs(heightRatio - currentAspectRatio) < .05)
                if ((b.height >= lower) && (b.height <= upper))
                    return r
        }
        return null
    }

}
