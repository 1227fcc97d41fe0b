/*
 * Measures the brightness of an 8-bit luma plane within rect: the average, the fraction above a
 * threshold, a 256-bin histogram and the mean of the brightest tail. Pixel (x, y) is read at y *
 * stride + x, and each byte is masked with 0xFF so values run from 0 to 255. size is not used by
 * these methods.
 */
package app.camera2

import android.graphics.Rect

class LuminanceFrame(val buffer: ByteArray, val size: Resolution, val rect: Rect, val stride: Int) {
    fun getAverageLuma(): Double {
        var lumaSum = 0.0
        for (y in rect.top until rect.bottom) {
            for (x in rect.left until rect.right) {
                val index = y * stride + x

                val luma = buffer.get(index).toInt() and 0xFF
                lumaSum += luma
            }
        }

        // An empty rect divides 0.0 by zero and yields NaN; the same holds for getFractionAbove
        // and computeHighlightMean.
        return lumaSum / rect.width() / rect.height()
    }


    /**
     * Averages the brightest pixels, starting from the bin where the count first exceeds 5% of
     * rect. Example: a 100x100 rect gives a target of 500. Bins 255:300 and 254:250 reach 550 at
     * 254, so the mean is (255*300+254*250)/550 ≈ 254.55.
     */
    fun computeHighlightMean(): Double {
        val histogram = computeHistogram()
        val totalCount = rect.width() * rect.height()
        val target = totalCount * .05
        var accum = 0;
        var highlightStart = 0;
        for (i in 255 downTo 0) {
            accum += histogram[i];
            if (accum > target) {
                highlightStart = i;
                break;
            }
        }
        var highlightCount = 0.0;
        var weightedSum = 0.0;
        for (i in 255 downTo highlightStart) {
            weightedSum += i * histogram[i]
            highlightCount += histogram[i];
        }

        return weightedSum / highlightCount
    }

    fun computeHistogram(): IntArray {
        val histogram = IntArray(256)
        for (y in rect.top until rect.bottom) {
            for (x in rect.left until rect.right) {
                val index = y * stride + x
                val luma = buffer.get(index).toInt() and 0xFF
                histogram[luma]++;
            }
        }
        return histogram
    }

    /**
     * Ignores rect; only the buffer bounds limit x and y.
     */
    fun getPixel(x: Int, y: Int): Int {
        val index = y * stride + x
        val luma = buffer.get(index).toInt() and 0xFF
        return luma;
    }

    fun getFractionAbove(threshold: Int): Double {
        var count = 0.0
        for (y in rect.top until rect.bottom) {
            for (x in rect.left until rect.right) {
                val luma = getPixel(x, y)

                if (luma > threshold) {
                    count++
                }
            }
        }

        return count / rect.height() / rect.width()
    }
}
