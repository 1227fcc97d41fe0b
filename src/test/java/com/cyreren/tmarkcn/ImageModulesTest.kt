/*
 * Drives five React Native image modules through their promise methods. The input images are drawn
 * on a Canvas, encoded as PNG and passed as Base64. Each result is read from a RecordingPromise,
 * decoded back to a Bitmap and checked by its size and by single pixels. Colours that may have
 * lost precision are compared within a tolerance, the others exactly. ImageModulesHost supplies
 * the module instances, and each test picks its module by type.
 */
package com.cyreren.tmarkcn

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.util.Base64
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.cyreren.tmarkcn.modules.ImageModule.ImageModule
import com.cyreren.tmarkcn.modules.ImageOrientationFixModule.ImageOrientationFixModule
import com.cyreren.tmarkcn.modules.ImageOverlayModule.ImageOverlayModule
import com.cyreren.tmarkcn.modules.PrivateImageModule.PrivateImageModule
import com.cyreren.tmarkcn.modules.ShareImageBuilderModule.ShareImageBuilderModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class ImageModulesTest {
    private val modules = ImageModulesHost().modules

    /**
     * single() fails the test if the host holds none, or more than one, module of type T.
     */
    private inline fun <reified T : NativeModule> module(): T = modules.filterIsInstance<T>().single()

    private fun image(width: Int, height: Int, draw: (Canvas) -> Unit): String {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        draw(Canvas(bitmap))
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        // PNG at quality 100 is lossless. Base64.DEFAULT wraps lines, and the orientation test
        // compares one of these strings verbatim.
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT)
    }

    private fun decode(promise: RecordingPromise): Bitmap {
        // The decode fails the test if the promise was rejected; a rejection is checked first so
        // that cause is reported.
        assertNull(promise.rejection)
        val bytes = Base64.decode(promise.resolved, Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    /** Colour within a JPEG's error of the expected one. */
    private fun assertColor(expected: Int, actual: Int) {
        // Shifts 16, 8 and 0 pick out red, green and blue; alpha is not compared. Each channel
        // must differ by less than 24, so #f0f0f0 passes for white (a difference of 15) but
        // #e0e0e0 does not (a difference of 31).
        val close = listOf(16, 8, 0).all { abs((expected shr it and 255) - (actual shr it and 255)) < 24 }
        assertTrue("expected #%08x, got #%08x".format(expected, actual), close)
    }

    @Test
    fun watermarkMakesTheImageSquareWithTheLogoNearTheBottomRight() {
        val promise = RecordingPromise()
        module<ImageModule>().placeWatermark(image(400, 200) { it.drawColor(Color.WHITE) }, promise)
        val out = decode(promise)
        assertEquals(400, out.width)
        assertEquals(400, out.height)
        // The 200x100 logo at a quarter is 50x25, a quarter of that in from the edges: (338, 369).
        assertColor(Color.rgb(0x1a, 0x23, 0x7e), out.getPixel(363, 381))
        assertColor(Color.WHITE, out.getPixel(330, 381))
    }

    @Test
    fun landscapeIsRotatedClockwiseAndPortraitIsLeftAlone() {
        // The left 20x20 half is red and the right half is blue. After a clockwise turn, the left
        // half becomes the top of a 20x40 image, so red is above and blue is below.
        val landscape = image(40, 20) { it.drawColor(Color.BLUE); it.clipRect(0, 0, 20, 20); it.drawColor(Color.RED) }
        val promise = RecordingPromise()
        module<ImageOrientationFixModule>().fixOrientation(landscape, promise)
        val out = decode(promise)
        assertEquals(20, out.width)
        assertEquals(40, out.height)
        assertEquals(Color.RED, out.getPixel(10, 5))
        assertEquals(Color.BLUE, out.getPixel(10, 35))

        val portrait = image(20, 40) { it.drawColor(Color.RED) }
        val untouched = RecordingPromise()
        module<ImageOrientationFixModule>().fixOrientation(portrait, untouched)
        // A portrait image is resolved with the input string itself, not with a re-encoded copy.
        assertEquals(portrait, untouched.resolved)
    }

    @Test
    fun overlayDrawsTheFirstImageAtItsPositionUnderTheSecond() {
        val under = image(20, 20) { it.drawColor(Color.RED) }
        val over = image(30, 30) { it.clipRect(0, 0, 10, 10); it.drawColor(Color.BLUE) }
        val promise = RecordingPromise()
        // The output is 30 wide, the size of the second image. The first image covers x 5..24 and
        // y 6..25, and the second image's blue 10x10 corner is drawn over it at (7, 8). Pixels
        // just outside that box, such as (4, 20) and (25, 26), stay transparent.
        module<ImageOverlayModule>().overlayImage(under, 5, 6, over, promise)
        val out = decode(promise)
        assertEquals(30, out.width)
        assertEquals(Color.BLUE, out.getPixel(7, 8))
        assertEquals(Color.RED, out.getPixel(15, 15))
        assertEquals(Color.RED, out.getPixel(24, 25))
        assertEquals(Color.TRANSPARENT, out.getPixel(4, 20))
        assertEquals(Color.TRANSPARENT, out.getPixel(25, 26))
    }

    @Test
    fun privateMaskPlacesA310SquareOnATransparentCanvas() {
        val promise = RecordingPromise()
        module<PrivateImageModule>().generatePrivateMaskImage(image(100, 50) { it.drawColor(Color.GREEN) }, promise)
        val out = decode(promise)
        assertEquals(728, out.width)
        assertEquals(1680, out.height)
        // The green edges at 302 and 611 on x, and at 683 and 992 on y, span 310 pixels on each
        // axis. The pixels one step outside them are transparent.
        assertEquals(Color.GREEN, out.getPixel(302, 683))
        assertEquals(Color.GREEN, out.getPixel(611, 992))
        assertEquals(Color.TRANSPARENT, out.getPixel(301, 683))
        assertEquals(Color.TRANSPARENT, out.getPixel(612, 993))
    }

    @Test
    fun shareImageHasOneIconPerEntryOnTheLocalesBackground() {
        val entries = JavaOnlyMap.of("a", "Genuine", "b", "Lot 42", "c", "Checked")
        val promise = RecordingPromise()
        module<ShareImageBuilderModule>().generateShareImage(image(50, 50) { it.drawColor(Color.WHITE) }, entries, "en", true, promise)
        val out = decode(promise)
        assertEquals(628, out.width)
        assertEquals(1200, out.height)
        val amber = Color.rgb(0xff, 0xc1, 0x07)
        // The three entries give three amber icons, 98 pixels apart. At the fourth slot, y 932,
        // there is only background, so there is one icon per entry and no more.
        for (y in listOf(637, 735, 833)) assertColor(amber, out.getPixel(480, y + 5))
        assertColor(Color.rgb(0x0d, 0x47, 0xa1), out.getPixel(480, 932 + 5))
        // The product photo, 400x400, is centred in the top 631 pixels.
        assertColor(Color.WHITE, out.getPixel(314, 315))
        // A 400-wide photo centred in 628 spans x 114..513, so x = 100 shows the background.
        assertColor(Color.rgb(0x0d, 0x47, 0xa1), out.getPixel(100, 315))
    }

    @Test
    fun badBase64Rejects() {
        val promise = RecordingPromise()
        // Input that is not valid Base64 must reject the promise and leave it unresolved.
        module<PrivateImageModule>().generatePrivateMaskImage("not base64 !!", promise)
        assertNull(promise.resolved)
        assertNotNull(promise.rejection)
    }
}
