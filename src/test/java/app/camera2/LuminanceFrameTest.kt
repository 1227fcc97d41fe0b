package app.camera2

import android.graphics.Rect
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LuminanceFrameTest {
    /** A 10x10 NV21 frame: 94 dark pixels, then 6 bright ones at the end of the last row, then chroma. */
    private val frame = ByteArray(150) { i -> if (i < 94) 20 else if (i < 100) 240.toByte() else 128.toByte() }
    private val size = Resolution(10, 10)

    @Test
    fun readsExactlyTheRectOfTheLumaPlane() {
        val full = LuminanceFrame(frame, size, Rect(0, 0, 10, 10), 10)
        val histogram = full.computeHistogram()
        assertEquals(100, histogram.sum())
        assertEquals(94, histogram[20])
        assertEquals(6, histogram[240])
        assertEquals(33.2, full.getAverageLuma(), 1e-9)
        // The brightest 5 % start at level 240: only the six bright pixels count.
        assertEquals(240.0, full.computeHighlightMean(), 1e-9)
        assertEquals(0.06, full.getFractionAbove(100), 1e-9)

        val corner = LuminanceFrame(frame, size, Rect(4, 9, 10, 10), 10)
        assertEquals(240.0, corner.getAverageLuma(), 1e-9)
        assertEquals(1.0, corner.getFractionAbove(239), 1e-9)
    }
}
