/*
 * Drives JNIProccessor against a native engine library loaded from java.library.path, giving it
 * synthetic luma frames and checking the marks, hints, record lookups and geometry it returns.
 * LumaFrame fills a frame with one grey level, and square paints a block of another level onto it.
 * Before each test, start loads the library, sets the global context and only then creates the
 * processor with a 300-pixel preview width and a callback that collects each reference result into
 * squares.
 */
package p.niska.sdk.internal

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import app.camera2.AppContextHolder
import app.camera2.Resolution
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.lang.ref.WeakReference
import java.nio.ByteBuffer

/** A preview frame of luma bytes, as the camera hands it to the engine. */
class LumaFrame(private val width: Int, private val height: Int, fill: Int) : ImageHolder {
    /**
     * Luma is stored row-major with one byte per pixel, and levels above 127 wrap to negative
     * bytes, just as unsigned camera bytes do.
     */
    val luma = ByteArray(width * height) { fill.toByte() }
    override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(luma)
    override fun getSize() = Resolution(width, height)
    override fun isDistanceValid() = true
    override fun getJpegDecodeRegion() = Rect(0, 0, width, height)
    override fun getBitmap(): Bitmap? = null
    override fun close() {}
    override fun orientation() = 90
    override fun hasBitmap() = false
    override fun hasJPEG() = false
    override fun getVBuffer(): ByteBuffer = ByteBuffer.allocate(0)
    override fun getUVBuffer(): ByteBuffer = ByteBuffer.allocate(0)

    fun square(left: Int, top: Int, side: Int, value: Int) = apply {
        // Each pixel is written at index y × width + x, so x past the width spills onto the next
        // row, and y past the height throws.
        for (y in top until top + side) for (x in left until left + side) luma[y * width + x] = value.toByte()
    }
}

/**
 * Robolectric turns System.loadLibrary into a no-op, so the engine stand-in that JNIProccessor asks for
 * is loaded here, from java.library.path, into the same class loader.
 */
fun loadEngine() {
    // Only the first entry of the library path is searched.
    val folder = System.getProperty("java.library.path").split(File.pathSeparator).first()
    // mapLibraryName adds the platform's prefix and suffix, for example libgallifrey.so on Linux.
    System.load(File(folder, System.mapLibraryName("gallifrey")).absolutePath)
}

@RunWith(RobolectricTestRunner::class)
class EngineTest {
    private lateinit var processor: JNIProccessor
    /**
     * Filled by the processor's callback, one entry for each reference result it reports.
     */
    private val squares = mutableListOf<JNIProccessor.ReferenceResult>()

    @Before
    fun start() {
        loadEngine()
        AppContextHolder.context = RuntimeEnvironment.getApplication()
        processor = JNIProccessor.getInstanceWthConfig(JNIProccessor.ProcessorConfig().apply { previewWidth = 300 })
        processor.callback = WeakReference(JNIProccessor.Callback { squares.add(it) })
    }

    @Test
    fun aFrameWithTheMarkPatternGivesItsMarkAndRecord() {
        assertEquals(100, processor.optimalPixel)
        // A 60-pixel square of level 12 sits centred on a bright 300×200 frame.
        val output = processor.processPreviewFrame(LumaFrame(300, 200, 220).square(120, 70, 60, 12), false)
        assertTrue(output.markDetected)
        assertEquals("12", output.markID)
        assertEquals("CertiEye", output.type)
        assertEquals(JNIProccessor.ReferenceResultType.CAPTURE_IMAGE, output.referenceResult)
        assertTrue(output.capturePhoto)
        assertTrue(output.getRemoteInfo(processor).contains("mark_no=\"12\""))
        // The corners are divided by the 300 preview width on both axes: x 120/300 = 0.4 and
        // 180/300 = 0.6, y 70/300 and 130/300.
        assertArrayEquals(floatArrayOf(0.4f, 70 / 300f, 0.6f, 70 / 300f, 0.6f, 130 / 300f, 0.4f, 130 / 300f), squares.single().points, 1e-5f)

        // setHasThumbnail marks the output before fillThumbnail writes the thumbnail bytes into
        // it.
        output.setHasThumbnail()
        processor.fillThumbnail(output)
        assertEquals('B'.code.toByte(), output.thumbnail[0])
    }

    @Test
    fun hintsFollowTheMarksSizeAndPlace() {
        // A 20-pixel square is too small to capture, so the hint is to move closer.
        val small = processor.processPreviewFrame(LumaFrame(300, 200, 220).square(140, 90, 20, 40), false)
        assertEquals("SuperQR", small.type)
        assertEquals(JNIProccessor.ReferenceResultType.MOVE_CLOSER, small.referenceResult)
        assertFalse(small.capturePhoto)
        // The same square placed near the left edge gives a pan-left hint.
        val left = processor.processPreviewFrame(LumaFrame(300, 200, 220).square(10, 70, 60, 12), false)
        assertEquals(JNIProccessor.ReferenceResultType.PAN_LEFT, left.referenceResult)
        // A square of level 50 gives remote info of "404", the same answer as the empty frame
        // below.
        assertEquals("404", processor.processPreviewFrame(LumaFrame(300, 200, 220).square(120, 70, 60, 50), false).getRemoteInfo(processor))
    }

    @Test
    fun darkAndEmptyFramesGiveNoMark() {
        // A frame of level 10 is reported as too dark, not as missing a mark.
        val dark = processor.processPreviewFrame(LumaFrame(300, 200, 10), false)
        assertEquals(JNIProccessor.TooDark, dark.markStatus)
        assertFalse(dark.markDetected)
        val empty = processor.processPreviewFrame(LumaFrame(300, 200, 200), false)
        assertFalse(empty.markDetected)
        assertEquals("404", empty.getRemoteInfo(processor))
    }

    @Test
    fun activeStatusComesFromTheMarksRecord() {
        // Mark "12" has status 0, while "13" gives −1.
        assertEquals(0, processor.getMOHActiveStatus("12"))
        assertEquals(-1, processor.getMOHActiveStatus("13"))
        assertEquals(0, processor.getCTFActiveStatus("12").status)
    }

    @Test
    fun matrixMapsTheUnitSquareOntoTheFourPoints() {
        val points = floatArrayOf(10f, 20f, 110f, 30f, 120f, 140f, 5f, 100f)
        // The nine values form a perspective matrix that should map the unit square's corners, in
        // order, onto the four points.
        val matrix = Matrix().apply { setValues(JNIProccessor.getMatrixFrom4Point(points)) }
        val corners = floatArrayOf(0f, 0f, 1f, 0f, 1f, 1f, 0f, 1f)
        matrix.mapPoints(corners)
        assertArrayEquals(points, corners, 1e-3f)
    }
}
