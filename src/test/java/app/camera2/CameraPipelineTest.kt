/*
 * These Robolectric tests exercise MarkCameraController, mostly through one controller built in
 * start(). start() loads the engine, sets the application context, attaches a
 * RecordingMarkCallback and configures sizes. RecordingMarkCallback keeps preview outputs,
 * reference results and alert types and ignores every other callback. Both handlers are the main
 * looper's, so anything the controller posts runs only when idle() flushes the looper. drain()
 * additionally waits on processExecutor first. The shadow gives camera parameters a 60° horizontal
 * view angle. The tests cover frame flow through Level1Camera, size pairing, exposure metering,
 * the focus rectangle, the distance check and the retry counter.
 */
package app.camera2

import android.app.Activity
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Size
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera
import org.robolectric.util.ReflectionHelpers
import p.niska.reflection.CommonInvocationHandler
import p.niska.sdk.internal.ImageHolder
import p.niska.sdk.internal.JNIProccessor
import p.niska.sdk.internal.LumaFrame
import p.niska.sdk.internal.loadEngine
import org.json.JSONObject
import java.io.File
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

/** Records what MarkCameraController reports. */
class RecordingMarkCallback : MarkCameraController.MarkCallback {
    /**
     * Only these three lists record anything; the assertions read them after idle() or drain().
     */
    val previews = mutableListOf<JNIProccessor.ProcessorOutput>()
    val references = mutableListOf<JNIProccessor.ReferenceResult?>()
    val alerts = mutableListOf<MarkCameraController.MarkCallback.DialogType>()
    override fun onPreviewStart() {}
    /**
     * resumeCommand is never called, so whatever the alert would resume stays paused in these
     * tests.
     */
    override fun showAlert(p: MarkCameraController.MarkCallback.DialogType, resumeCommand: () -> Unit) { alerts.add(p) }
    override fun showDialogMessage(message: CharSequence?, runable: Runnable?) {}
    override fun showTorchAlert(retry: Runnable, runable: Runnable) {}
    override fun onCaptureParams(iso: Int, exposuretime: Float, focus: Float) {}
    override fun onImageSaved(file: String?, folder: String?) {}
    override fun onResult(output: JNIProccessor.ProcessorOutput) {}
    override fun onResultPreview(output: JNIProccessor.ProcessorOutput, isPreview: Boolean) { previews.add(output) }
    override fun onReference(output: JNIProccessor.ReferenceResult?) { references.add(output) }
    override fun setLoading(loading: Boolean) {}
    override fun onFinished(finished: Boolean, hide: Boolean) {}
    override val handler = Handler(Looper.getMainLooper())
    override fun setPreviewVisible(visible: Boolean) {}
    override fun onFocusStart() {}
    override fun onFocusDone() {}
    override fun onCaptureDone() {}
    override fun onCameraNotAvaliable() {}
}

/** Robolectric's camera parameters carry no view angle; a device's do. */
@Implements(Camera.Parameters::class)
class ShadowParametersWithViewAngle : ShadowCamera.ShadowParameters() {
    /**
     * Every Parameters object reports 60 degrees, the same angle start() passes to configure.
     */
    @Implementation
    fun getHorizontalViewAngle() = 60f
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowParametersWithViewAngle::class])
class CameraPipelineTest {
    private val main = Handler(Looper.getMainLooper())
    private val events = RecordingMarkCallback()
    /**
     * Assigned in start(). The distance test builds its own controller with different settings.
     */
    private lateinit var controller: MarkCameraController

    @Before
    fun start() {
        loadEngine()
        AppContextHolder.context = Robolectric.buildActivity(Activity::class.java).get().application
        controller = MarkCameraController(main, main, "GS1", DeviceCameraConfig(Build.MODEL, false))
        controller.setCallback(events)
        // The previews are 1280x720 (16:9) and 640x480 (4:3), and the only capture is 1920x1080
        // (16:9). Both 1280/720 and 1920/1080 are about 1.78, so the 16:9 preview is paired with
        // the capture. CaptureSizes takes the capture array inside a Kotlin Ref.ObjectRef box.
        controller.configure(CaptureSizes(arrayListOf(Size(1280, 720), Size(640, 480)), Ref.ObjectRef<Array<Size>>().apply { element = arrayOf(Size(1920, 1080)) }, 60f))
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun drain() {
        // The test waits up to 10 seconds for an empty task on processExecutor and fails with a
        // timeout otherwise. If the executor runs tasks in order, earlier frame work is done once
        // it returns. idle() then runs the callbacks that work posted to main.
        controller.processExecutor.submit {}.get(10, TimeUnit.SECONDS)
        idle()
    }

    @Test
    fun aPreviewFrameFromTheCameraReachesTheEngineAndComesBackThroughTheCallback() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val layout = CameraPreviewLayout(activity)
        activity.setContentView(layout)
        // Level1Camera is built directly here rather than through createCamera.
        val camera = Level1Camera(activity)
        camera.attachController(controller)
        camera.attachPreview(layout)
        camera.initHandlers(main, main)
        idle()

        // Robolectric's camera lists previews up to 640x480 and pictures up to 800x600: no preview
        // is 720 to 1100 high, so the largest picture and the widest preview are taken.
        assertEquals(listOf(800, 600), listOf(controller.captureSize!!.width, controller.captureSize!!.height))
        assertEquals(listOf(640, 480), listOf(controller.previewSize!!.width, controller.previewSize!!.height))

        // The GL surface is the device's part (see CameraPreviewLayoutTest).
        val holder = ReflectionHelpers.getField<GlPreviewHolder>(layout, "renderer")
        val texture = SurfaceTexture(0)
        holder.renderer.surfaceTexture = texture
        // The surface is portrait, 480 wide and 640 high, which swaps the 640x480 preview size.
        holder.getSurfaceTextureListener()!!.onSurfaceTextureAvailable(texture, 480, 640)
        idle()
        // sharedCamera is a proxy, so its CommonInvocationHandler is unwrapped to reach the real
        // Camera that the shadow tracks.
        val device = (Proxy.getInvocationHandler(Level1Camera.sharedCamera) as CommonInvocationHandler).concreteInstance as Camera
        assertTrue(shadowOf(device).isPreviewing)

        // Level1Camera hands back the frames of the preview's first 500 ms (wall-clock time).
        Thread.sleep(600)
        // An NV21 frame is the luma plane plus half as much chroma: 640*480*3/2 = 460800 bytes.
        // copyOf pads the chroma part with zeros. The engine is expected to report the square
        // drawn into this frame as CertiEye mark "12".
        val frame = LumaFrame(640, 480, 220).square(220, 140, 200, 12).luma.copyOf(640 * 480 * 3 / 2)
        shadowOf(device).invokePreviewCallback(frame)
        drain()

        // single() fails if no preview result arrived or if more than one did.
        val output = events.previews.single()
        assertTrue(output.markDetected)
        assertEquals("12", output.markID)
        assertEquals("CertiEye", output.type)
        assertEquals(JNIProccessor.ReferenceResultType.CAPTURE_IMAGE, events.references.last()!!.referenceResult)
    }

    @Test
    fun theSizesPairAPreviewWithACaptureOfItsShape() {
        assertEquals("(1280,720) (1920,1080)", "${controller.previewSize} ${controller.captureSize}")
    }

    @Test
    fun meteringFollowsTheBrightnessAroundADetectedMark() {
        // Each call builds a 1280x720 frame of uniform brightness.
        val frame = { luma: Int -> LumaFrame(1280, 720, luma).luma }
        // Without a corner the exposure is left alone.
        assertEquals(ExposureDirection.Unchanged, controller.computeMetering(frame(230), 90, 1280).direction)
        // The default corners form a square from 0.4 to 0.6, centred in the frame.
        controller.onReferenceSquareDetected(reference("HOLD_STEADY"))
        // A bright 230 frame steps the exposure down, and a mid 120 frame steps it up. A very dark
        // 20 frame gets no change either way.
        assertEquals(ExposureDirection.Negative, controller.computeMetering(frame(230), 90, 1280).direction)
        assertEquals(ExposureDirection.Positive, controller.computeMetering(frame(120), 90, 1280).direction)
        assertEquals(ExposureDirection.Unchanged, controller.computeMetering(frame(20), 90, 1280).direction)

        // Once the corner is lost, the exposure is left alone for 3 s, then reset.
        idle()
        // An empty hint counts as the corner being lost.
        controller.onReferenceSquareDetected(reference(""))
        assertEquals(ExposureDirection.Unchanged, controller.computeMetering(frame(120), 90, 1280).direction)
        // Moving lastReferenceTime back by 3500 ms puts the loss past the 3 s wait, so Reset
        // follows.
        controller.lastReferenceTime -= 3500
        assertEquals(ExposureDirection.Reset, controller.computeMetering(frame(120), 90, 1280).direction)
    }

    @Test
    fun theModelFileListsTheModelsTheFilterKeepsAsJson() {
        val settings = DeviceCameraConfig(Build.MODEL, false)
        val folder = Files.createTempDirectory("models").toFile()
        // The filter drops only "c1". "c" is then left with no models and is omitted, while "b"
        // keeps both entries in order, so index 1 is "b2".
        settings.ModelFileWriter(settings, folder).writeModels("models.json", hashMapOf("a" to arrayOf("a1"), "b" to arrayOf("b1", "b2"), "c" to arrayOf("c1"))) { it != "c1" }
        val models = JSONObject(File(folder, "models.json").readText())
        assertEquals(setOf("a", "b"), models.keys().asSequence().toSet())
        assertEquals("b2", models.getJSONArray("b").getString(1))
    }

    @Test
    fun theFocusRectCentresOnTheScreenOrOnTheDetectedCorners() {
        val screen = Rect(0, 0, 1280, 720)
        // Without corners the rectangle sits on the screen centre, x = 640, to within 1 px.
        val centred = controller.computeFocusRect(screen, false)
        assertEquals(640f, centred.exactCenterX(), 1f)
        // Corners spanning 0.1 to 0.3 lie in the screen's left part, so the rectangle's centre
        // moves left of 640.
        controller.onReferenceSquareDetected(reference("HOLD_STEADY", floatArrayOf(0.1f, 0.1f, 0.3f, 0.1f, 0.3f, 0.3f, 0.1f, 0.3f)))
        val onMark = controller.computeFocusRect(screen, false)
        assertTrue(onMark.centerX() < 640)
    }

    @Test
    fun aCaptureTooFarForItsFocusIsDroppedWithTheDistanceHint() {
        // This controller uses distance_slope 50 and distance_intercept 0, so its distance limit
        // scales with the focus reading.
        val settings = DeviceCameraConfig(Build.MODEL, false, mapOf("distance_slope" to "50", "distance_intercept" to "0"))
        val controller = MarkCameraController(main, main, "GS1", settings)
        controller.setCallback(events)
        controller.configure(CaptureSizes(arrayListOf(Size(1280, 720)), Ref.ObjectRef<Array<Size>>().apply { element = arrayOf(Size(1920, 1080)) }, 60f))
        // Corners 0.2 of the capture height apart: about 144 px away, beyond 50 * focus 2.0.
        controller.onReferenceSquareDetected(reference("HOLD_STEADY", floatArrayOf(0.1f, 0.1f, 0.3f, 0.1f, 0.3f, 0.3f, 0.1f, 0.3f)))
        val frame = LumaFrame(1280, 720, 220).square(600, 320, 80, 12)
        // Delegation keeps every ImageHolder method of the frame except getFocus, which returns
        // the value under test.
        val focused = { focus: Double -> object : ImageHolder by frame { override fun getFocus() = focus } }
        val camera = Level1Camera(AppContextHolder.context)
        // The capture is rejected as SwithMode, and one SnakeBar alert is posted to main. The
        // alert only reaches the callback after idle().
        assertEquals(MarkCameraController.ProcessResult.SwithMode, controller.processCapture(focused(2.0), camera))
        idle()
        assertEquals(listOf(MarkCameraController.MarkCallback.DialogType.SnakeBar), events.alerts)
        // Without a focus reading the check is skipped and the capture goes to the engine.
        assertEquals(MarkCameraController.ProcessResult.Stop, controller.processCapture(focused(0.0), camera))
    }

    @Test
    fun theRetryCounterIsStuckAfterTheSameTypeThreeTimesInARow() {
        val counter = MarkCameraController.RetryCounter()
        // Three identical records do not yet make the counter stuck.
        repeat(3) { counter.recordType("CertiEye-12") }
        assertFalse(counter.isStuck())
        // The fourth identical record makes it stuck, and a different type clears it again.
        counter.recordType("CertiEye-12")
        assertTrue(counter.isStuck())
        counter.recordType("SuperQR-40")
        assertFalse(counter.isStuck())
    }

    /**
     * The points are four x,y pairs in fractions of the frame: top-left, top-right, bottom-right,
     * bottom-left. Every result is typed CertiEye.
     */
    private fun reference(hint: String, points: FloatArray = floatArrayOf(0.4f, 0.4f, 0.6f, 0.4f, 0.6f, 0.6f, 0.4f, 0.6f)) =
        JNIProccessor.ReferenceResult().apply {
            referenceResult = hint
            type = "CertiEye"
            this.points = points
        }
}
