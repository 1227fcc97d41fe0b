/*
 * Drives the SDK's scanning screen end to end inside a Robolectric test. The backend's URL goes
 * into the control preferences' server entry, which MarkManager reads before each request, and
 * startWithIdentifier must report IdentifierOK before a CameraFragment is added. The test then
 * acts as the device: it hands the preview renderer a SurfaceTexture, unwraps the real Camera
 * behind Level1Camera's proxy and feeds each frame through that camera's preview callback as a
 * buffer built by luma. After each frame it pumps the main looper until the listener records an
 * onCaptureFinished event or an alert dialog appears, and at the end prints what the backend
 * received.
 */
package p.niska.external

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import app.camera2.CalibrationCameraFragment
import app.camera2.GlPreviewHolder
import app.camera2.Level1Camera
import app.camera2.ShadowParametersWithViewAngle
import app.config.BackendStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers
import p.niska.core.R
import p.niska.reflection.CommonInvocationHandler
import p.niska.sdk.internal.loadEngine
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import kotlin.math.roundToInt

/**
 * A host app's scanning screen, run under Robolectric: it starts the backend stand-in, starts the SDK
 * with the identifier in -Dexample.args, adds CameraFragment with a listener that prints its events,
 * and shows each further argument to the camera as a preview frame: an image file (scaled to the
 * preview) or "square:N", a frame holding the engine stand-in's mark pattern of mark number N.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowParametersWithViewAngle::class])
class ScanExample {
    @Test
    fun run() {
        // Arguments are split on whitespace, so a frame's file path cannot contain spaces.
        val args = System.getProperty("example.args", "").trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        // At least the identifier and one frame are needed.
        require(args.size >= 2) { "-Dexample.args=\"identifier frame...\": a frame is an image file or square:N" }
        loadEngine()
        // use closes the backend when the block ends, including the early return when the
        // identifier is not accepted.
        BackendStub().use { backend ->
            val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
            // commit writes synchronously, so the server entry is in place before
            // startWithIdentifier makes its first request.
            activity.getSharedPreferences("com.lannovo.certieye.control", 0).edit().putString("server", backend.url).commit()
            var status: IdentifierStatus? = null
            // The callback only stores the status; awaitMain waits for it to become non-null while
            // the main looper runs.
            CameraFragment.startWithIdentifier(activity, args[0]) { status = it }
            println("startWithIdentifier: ${awaitMain { status }}")
            // Any status other than IdentifierOK ends the run after it has been printed.
            if (status != IdentifierStatus.IdentifierOK) return

            val fragment = CameraFragment()
            val events = mutableListOf<FullResult>()
            fragment.setCameraFragmentListener(object : CameraFragmentListener {
                override fun onInformation(result: InformationResult) = println("onInformation: ${result.type} ${result.barcodeID}")
                override fun onLoad() = println("onLoad")
                // Running resumeCommand lets scanning go on, so the next frame can produce its own
                // event.
                override fun onCaptureFinished(result: FullResult, resumeCommand: Runnable) {
                    println("onCaptureFinished: ${result.result} ${result.info.type} mark ${result.info.markNo} \"${result.info.markName}\"")
                    events.add(result)
                    resumeCommand.run()
                }
                override fun onCameraNotAvaliable() = println("onCameraNotAvaliable")
            })
            // commitNow creates the fragment's view synchronously, so requireView below finds the
            // preview view.
            activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()

            // The device's part: its GL surface hands the preview its texture.
            val holder = ReflectionHelpers.getField<GlPreviewHolder>(fragment.requireView().findViewById(R.id.camera_preview), "renderer")
            val texture = SurfaceTexture(0)
            holder.renderer.surfaceTexture = texture
            // Level1Camera.sharedCamera is a proxy; its handler's concreteInstance is the
            // android.hardware.Camera that Robolectric's shadow can drive.
            val device = awaitMain { Level1Camera.sharedCamera?.let { (Proxy.getInvocationHandler(it) as CommonInvocationHandler).concreteInstance as Camera } }
            // The preview size the mark controller chose; it sets both the texture's dimensions
            // and the frame buffers' size.
            val size = awaitMain { (fragment.adaptor as CalibrationCameraFragment).calibrationController?.markController?.previewSize }
            holder.getSurfaceTextureListener()!!.onSurfaceTextureAvailable(texture, size.height, size.width)
            // Frames are fed only once the shadowed camera reports that it is previewing.
            awaitMain { shadowOf(device).isPreviewing.takeIf { it } }

            for (frame in args.drop(1)) {
                // Each frame starts at least 600 ms after the previous one finished.
                Thread.sleep(600)
                // The event count before this frame; a higher count afterwards means this frame
                // produced a result.
                val seen = events.size
                shadowOf(device).invokePreviewCallback(luma(frame, size.width, size.height))
                // Up to 250 rounds, each advancing the main looper by 17 ms and sleeping 20 ms, so
                // a frame gets at least about 5 s of real time; once an event arrives the
                // remaining rounds do nothing.
                repeat(250) {
                    if (events.size == seen) {
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17))
                        Thread.sleep(20)
                    }
                }
                // A message the screen shows instead (no record, no network, a mark status) is read and closed, as by the user.
                val dialog = ShadowAlertDialog.getLatestAlertDialog()
                // A dialog counts only when no event came; otherwise an older dialog that is still
                // showing would be reported again.
                if (events.size == seen && dialog != null && dialog.isShowing) {
                    println("dialog: ${shadowOf(dialog).message}")
                    dialog.dismiss()
                    // Ten more rounds let the dismissal and anything it posts run before the next
                    // frame.
                    repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17)); Thread.sleep(20) }
                } else if (events.size == seen) println("$frame: no result")
            }
            // Reports are sent from their own threads, so this pause gives them time to reach the
            // backend before its log is printed.
            Thread.sleep(1000)
            backend.received().forEach { println("backend received: $it") }
        }
    }

    /** The frame's luma plane followed by room for its chroma, as the camera's NV21 preview buffers are. */
    private fun luma(frame: String, width: Int, height: Int): ByteArray {
        // NV21 holds width*height luma bytes plus half as many for chroma; at 640x480 that is
        // 460800 bytes, the last 153600 left at zero.
        val bytes = ByteArray(width * height * 3 / 2)
        if (frame.startsWith("square:")) {
            // Only the luma plane gets the 220 background.
            bytes.fill(220.toByte(), 0, width * height)
            // The square's side is 5/12 of the height and it is centred: at 640x480 the side is
            // 200, x runs 220..419 and y 140..339, each pixel set to N's low byte.
            val side = height * 5 / 12
            for (y in (height - side) / 2 until (height + side) / 2) for (x in (width - side) / 2 until (width + side) / 2) bytes[y * width + x] = frame.substringAfter(":").toInt().toByte()
            return bytes
        }
        // decodeByteArray gives null for bytes that are not an image, which becomes the error;
        // scaling fills the preview size exactly, without keeping the aspect ratio.
        val image = Bitmap.createScaledBitmap(File(frame).readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) } ?: error("$frame is no image"), width, height, true)
        for (y in 0 until height) for (x in 0 until width) {
            val c = image.getPixel(x, y)
            // Luma uses the 0.299/0.587/0.114 weights; pure red 255 gives 76, and values above 127
            // keep their unsigned bits after toByte.
            bytes[y * width + x] = (0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)).roundToInt().toByte()
        }
        return bytes
    }
}
