/*
 * These Robolectric tests cover two things: how createCamera chooses between Level1Camera and
 * Camera2Controller, and a full Camera2Controller run against the shadow CameraManager. addCamera
 * registers camera "0" with the figures the second test depends on. These are a 1280x720 YUV
 * output, a 1920x1080 output in format 0x21, and an exposure compensation range of -2 to 2 in
 * steps of 1/2. The second test attaches controller, preview and handlers, then idles the main
 * looper so posted work runs. It then drives the GL surface listener by hand.
 */
package app.camera2

import android.app.Activity
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Range
import android.util.Rational
import android.util.Size
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers
import p.niska.sdk.internal.loadEngine

@RunWith(RobolectricTestRunner::class)
class Camera2ControllerTest {
    /**
     * JUnit makes a new test instance per test, so each test builds and sets up its own activity.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun addCamera(level: Int) {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).apply {
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, level)
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, Size(1280, 720))
                .addOutputSize(0x21, Size(1920, 1080)).build()) // the HAL's BLOB format, which the map lists as JPEG
            set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, Range(-2, 2))
            set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, Rational(1, 2))
        }
        // Each call adds the same id "0", so the hardware level of the latest call is the one the
        // next test step sees.
        shadowOf(activity.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
    }

    @Test
    fun createCameraPicksByTheFirstCamerasHardwareLevelOrTheForcedApi() {
        // With no camera registered, API_LEVEL_0 still yields a Level1Camera.
        assertTrue(createCamera(API_LEVEL_0, activity) is Level1Camera)
        addCamera(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
        // A LIMITED first camera is not enough for API_LEVEL_0 to choose Camera2Controller.
        assertTrue(createCamera(API_LEVEL_0, activity) is Level1Camera)
        // API_LEVEL_2 and API_LEVEL_1 force their classes whatever the camera's level.
        assertTrue(createCamera(API_LEVEL_2, activity) is Camera2Controller)
        assertTrue(createCamera(API_LEVEL_1, activity) is Level1Camera)
    }

    @Test
    fun camera2OpensRobolectricsCameraShowsThePreviewAndStepsTheExposure() {
        // A FULL level is what lets API_LEVEL_0 produce the Camera2Controller that the cast below
        // needs.
        addCamera(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
        // The engine and AppContextHolder.context are set before any camera or controller is
        // built.
        loadEngine()
        AppContextHolder.context = activity.application
        val camera = createCamera(API_LEVEL_0, activity) as Camera2Controller
        val main = Handler(Looper.getMainLooper())
        val controller = MarkCameraController(main, main, "GS1", DeviceCameraConfig(Build.MODEL, false))
        controller.setCallback(RecordingMarkCallback())
        val layout = CameraPreviewLayout(activity)
        activity.setContentView(layout)
        camera.attachController(controller)
        camera.attachPreview(layout)
        camera.initHandlers(main, main)
        // Idling runs the setup posted to main. The preview size then comes from the YUV list and
        // the capture size from the 0x21 list.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("(1280,720) (1920,1080)", "${controller.previewSize} ${controller.captureSize}")

        // The renderer field is private, so it is read by reflection. The listener is then called
        // with a portrait 720x1280 surface as a device would call it.
        val holder = ReflectionHelpers.getField<GlPreviewHolder>(layout, "renderer")
        val texture = SurfaceTexture(0)
        holder.renderer.surfaceTexture = texture
        holder.getSurfaceTextureListener()!!.onSurfaceTextureAvailable(texture, 720, 1280)
        shadowOf(Looper.getMainLooper()).idle()
        // A non-null session shows that the capture session was created once the surface became
        // available.
        assertTrue(ReflectionHelpers.getField<Any?>(camera, "session") != null)

        // Compensation steps of 1/2 EV between -2 and 2.
        assertTrue(camera.applyExposure(ExposureMetering(ExposureDirection.Positive, 100)))
        // One Positive step moves the compensation index from 0 to 1, and 1 times 1/2 gives 0.5
        // EV.
        assertEquals(0.5f, camera.exposureValue)
        camera.applyExposure(ExposureMetering(ExposureDirection.Positive, 100))
        assertTrue(camera.isPreviewing)
        // The previous step reached index 2, which is 1.0 EV and the top of the range. Index 3 is
        // outside it, so this step is refused.
        assertFalse(camera.applyExposure(ExposureMetering(ExposureDirection.Positive, 100)))
        // Reset returns the index to 0, so the exposure is 0 EV.
        assertTrue(camera.applyExposure(ExposureMetering(ExposureDirection.Reset, 100)))
        assertEquals(0f, camera.exposureValue)

        camera.markClosed()
        assertTrue(camera.isClosed)
    }
}
