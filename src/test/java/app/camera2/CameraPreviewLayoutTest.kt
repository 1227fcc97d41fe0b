/*
 * Checks the preview layout's texture stream and display transform by driving its GL holder by
 * hand. The layout's surface-texture observable is subscribed before the layout is attached. The
 * holder then reports a texture, and the renderer reports a resize; each step should emit a
 * SizedTexture that carries the same texture with the current size. A content size and a display
 * matrix then set the holder's transform. Destroying the surface should emit null.
 */
package app.camera2

import android.app.Activity
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy
import javax.microedition.khronos.opengles.GL10

@RunWith(RobolectricTestRunner::class)
class CameraPreviewLayoutTest {
    @Test
    fun emitsTheRenderersTextureAndScalesTheDisplayMatrixToTheContent() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val layout = CameraPreviewLayout(activity)
        val textures = mutableListOf<SizedTexture?>()
        // Subscribing before setContentView records every emission, including any made while the
        // view attaches.
        layout.surfaceTextureObservable!!.subscribe { textures.add(it) }
        activity.setContentView(layout)
        shadowOf(Looper.getMainLooper()).idle()

        // The device's part, which Robolectric has no GPU and surface for: the GL surface and its
        // texture are created, as GlPreviewHolder reports them on a device, then resized.
        val holder = ReflectionHelpers.getField<GlPreviewHolder>(layout, "renderer")
        val texture = SurfaceTexture(0)
        holder.renderer.surfaceTexture = texture
        holder.getSurfaceTextureListener()!!.onSurfaceTextureAvailable(texture, 1080, 1920)
        assertEquals(texture, textures.last()!!.surfaceTexture)
        // Every method of this GL10 proxy returns null, so onSurfaceChanged can be called without
        // a real GL context.
        val gl = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10
        holder.renderer.onSurfaceChanged(gl, 720, 1280)
        // The resized emission is read only after the main looper idles, so the test expects it to
        // be posted there rather than emitted during onSurfaceChanged.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(720, textures.last()!!.size.width)
        assertEquals(texture, textures.last()!!.surfaceTexture)

        // Content 1000x1500 on the view: heights scale by 1500 / (view height / view width * 1000).
        layout.setContentSize(1000, 1500)
        val display = Matrix().apply { setRotate(90f) }
        layout.setDisplayRegion(display)
        val view = holder.view
        // The expected matrix pre-scales the display matrix, so the content scale applies before
        // the 90° rotation. For a 720x1280 view, 1280 / 720 * 1000 ≈ 1777.8, and the y scale would
        // be 1500 / 1777.8 ≈ 0.844.
        val expected = Matrix(display).apply { preScale(1f, 1500f / (view.height.toFloat() / view.width * 1000f)) }
        assertEquals(expected, holder.adjustTransform(Matrix()))

        holder.surfaceDestroyed(holder.view.holder)
        // A destroyed surface is reported as a null element, not by ending the stream.
        assertNull(textures.last())
    }
}
