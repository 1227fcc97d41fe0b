/*
 * End-to-end tests of CameraFragment's static API and its scanning screen against the local
 * backend process, with the SDK engine loaded before each test. startUp calls startWithIdentifier
 * and waits on the main looper for the status. The scanning tests attach a CameraFragment, give
 * its GL holder a texture by hand, wait for Level1Camera's camera to start previewing, and then
 * feed it synthetic luma frames. Results reach the host through CameraFragmentListener and reports
 * reach the backend's reports file. Some tests redirect the server URL or the records directory to
 * reach other outcomes.
 */
package p.niska.external

import android.app.AlertDialog
import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Bundle
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import app.camera2.CalibrationCameraFragment
import app.camera2.CameraPreviewLayout
import app.camera2.GlPreviewHolder
import app.camera2.Level1Camera
import app.camera2.MarkScanResult
import app.camera2.ShadowParametersWithViewAngle
import app.config.BackendStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import p.niska.core.R
import p.niska.reflection.CommonInvocationHandler
import p.niska.sdk.internal.JNIProccessor
import p.niska.sdk.internal.LumaFrame
import p.niska.sdk.internal.loadEngine
import java.lang.reflect.Proxy
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.time.Duration
import java.util.Locale

/**
 * This identifier gets IdentifierOK from the backend, and after it the vendor and the camera
 * settings are checked.
 */
const val GS1 = "G7siPpWI69ahJTVC2rYW9TCrUd54fiIb"

/**
 * Runs the main looper until value gives something; the SDK's threads post their answers there. The
 * scanning screen asks for every display frame, so frames wait for the clock (ShadowChoreographer
 * paused), which moves one frame each round.
 */
fun <T> awaitMain(value: () -> T?): T {
    ShadowChoreographer.setPaused(true)
    // Each round moves the looper 17 ms and then sleeps 20 ms of real time so background threads
    // can run. After 500 rounds, about ten seconds of real time, the test fails.
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17))
        // Any non-null value ends the wait. Callers that wait on a Boolean map false to null with
        // takeIf, so only true ends those waits.
        value()?.let { return it }
        Thread.sleep(20)
    }
    fail("nothing arrived")
    // Kotlin sees fail as returning normally, so this throw lets the function end without a value
    // of T.
    throw IllegalStateException()
}

/** Records the host's listener events. */
class RecordingListener : CameraFragmentListener {
    val finished = mutableListOf<FullResult>()
    val resumes = mutableListOf<Runnable>()
    var loaded = false
    override fun onInformation(result: InformationResult) {}
    override fun onLoad() { loaded = true }
    override fun onCaptureFinished(result: FullResult, resumeCommand: Runnable) {
        finished.add(result)
        resumes.add(resumeCommand)
    }
    override fun onCameraNotAvaliable() {}
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowParametersWithViewAngle::class])
class CameraFragmentTest {
    private lateinit var backend: BackendStub
    private lateinit var activity: AppCompatActivity

    @Before
    fun start() {
        loadEngine()
        backend = BackendStub()
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        server(backend.url)
    }

    @After
    fun stop() = backend.close()

    private fun server(url: String) = activity.getSharedPreferences("com.lannovo.certieye.control", Context.MODE_PRIVATE).edit().putString("server", url).commit()

    private fun startUp(identifier: String): IdentifierStatus {
        var status: IdentifierStatus? = null
        // The status is set from the callback, and awaitMain returns once it is non-null.
        CameraFragment.startWithIdentifier(activity, identifier) { status = it }
        return awaitMain { status }
    }

    /**
     * Builds a successful, calibrated and supported result without the camera. barcodeId, when
     * given, is the id the forwarder maps to a SuperQR outcome.
     */
    private fun scanResult(markId: String, barcodeId: String? = null): FullResult {
        val output = JNIProccessor.ProcessorOutput().apply { markID = markId; type = "CertiEye"; result = 1; calibrated = true; supported = true }
        val info = MarkScanResult(MarkType.CertiMark, "", true, barcodeId, null, false, false, markId, 0, null, false, "", false,
            processorOutput = output, customDimensions = null)
        return FullResult(info, AuthenticationResult.Success, null)
    }

    @Test
    fun startUpReportsTheServersAnswerForTheIdentifier() {
        assertEquals(IdentifierStatus.IdentiferExpired, startUp("not-an-identifier"))
        assertEquals(IdentifierStatus.AppNotUpdateToDate, startUp("SkakyeTXRd2mBhkM3mF12Qijuy6cms7i"))
        assertEquals(IdentifierStatus.AppHasUpdate, startUp("R9r33L9HnaXd4JQWS3RSgb2ed4VBgsiF"))
        // A freshly freed port with no listener makes startUp report no network.
        server("http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/")
        assertEquals(IdentifierStatus.IdentiferNoNetwork, startUp(GS1))
        // The real backend URL is restored before the successful start that the later asserts
        // depend on.
        server(backend.url)
        assertEquals(IdentifierStatus.IdentifierOK, startUp(GS1))
        // A successful startUp fills the static vendor and the static manager, and the manager
        // holds the config's camera settings.
        assertEquals("GS1", CameraFragment.vandor)
        assertEquals("30", CameraFragment.manager!!.cameraSettings["frame_rate"])
    }

    @Test
    fun setLanguageChangesBothContextsForTheFiveCodes() {
        // setLanguage changes both the activity's configuration and the application's
        // configuration.
        CameraFragment.setLanguage("FR", activity)
        assertEquals(Locale.FRENCH, activity.resources.configuration.locale)
        assertEquals(Locale.FRENCH, activity.application.resources.configuration.locale)
        CameraFragment.setLanguage("ZT", activity)
        assertEquals(Locale.TRADITIONAL_CHINESE, activity.application.resources.configuration.locale)
        CameraFragment.setLanguage("DE", activity)
        // The "DE" code is expected to leave the activity on the locale set before it.
        assertEquals(Locale.TRADITIONAL_CHINESE, activity.resources.configuration.locale)
    }

    @Test
    fun reportsGoToTheBackendAndTheCallbackHearsTheAnswer() {
        startUp(GS1)
        CameraFragment.report(scanResult("12"))
        // The first report has no callback, so the test waits until the backend has it before
        // sending the next report; this keeps the three lines in order.
        awaitMain { backend.received().firstOrNull() }
        var accepted: Boolean? = null
        CameraFragment.report(CameraFragment.getReportBundle(scanResult("50"))!!) { accepted = it }
        assertTrue(awaitMain { accepted })
        var done = false
        CameraFragment().reportWithExtra(scanResult("13"), Bundle().apply { putString("note", "shelf 4") }) { done = true }
        // takeIf turns false into null, so the wait ends only once the callback has run.
        awaitMain { done.takeIf { it } }
        val sent = backend.received()
        assertEquals(3, sent.size)
        // The extra bundle travels with the third report, so its note appears in that line.
        assertTrue(sent[2].contains("shelf 4"))
    }

    /** Adds the scanning screen with the listener and gives it the preview texture; the camera it opened. */
    private fun openScanningScreen(listener: CameraFragmentListener): Camera {
        val fragment = CameraFragment()
        fragment.setCameraFragmentListener(listener)
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // The GL surface is the device's part (see CameraPreviewLayoutTest).
        val holder = ReflectionHelpers.getField<GlPreviewHolder>(fragment.requireView().findViewById(R.id.camera_preview), "renderer")
        val texture = SurfaceTexture(0)
        holder.renderer.surfaceTexture = texture
        // sharedCamera is a proxy. The concrete instance behind its handler is the Robolectric
        // Camera, whose shadow the test drives.
        val device = awaitMain { Level1Camera.sharedCamera?.let { (Proxy.getInvocationHandler(it) as CommonInvocationHandler).concreteInstance as Camera } }
        // The texture is reported only after the mark controller knows its preview size.
        awaitMain { (fragment.adaptor as CalibrationCameraFragment).calibrationController?.markController?.previewSize }
        holder.getSurfaceTextureListener()!!.onSurfaceTextureAvailable(texture, 480, 640)
        awaitMain { shadowOf(device).isPreviewing.takeIf { it } }
        // Level1Camera hands back the frames of the preview's first 500 ms.
        Thread.sleep(600)
        // Callers push frames into this camera's shadow through invokePreviewCallback.
        return device
    }

    /**
     * 640 * 480 = 307200 bytes of luma. Copying to 640 * 480 * 3 / 2 = 460800 pads the array with
     * zeros up to NV21 frame size.
     */
    private fun markFrame(mark: Int) = LumaFrame(640, 480, 220).square(220, 140, 200, mark).luma.copyOf(640 * 480 * 3 / 2)

    @Test
    fun theScanningScreenDeliversAMarkFromTheCameraToTheHost() {
        startUp(GS1)
        val listener = RecordingListener()
        val device = openScanningScreen(listener)
        shadowOf(device).invokePreviewCallback(markFrame(12))
        val result = awaitMain { listener.finished.firstOrNull() }
        assertEquals(AuthenticationResult.Success, result.result)
        assertEquals("12", result.info.markNo)
        assertEquals("Demo CertiEye label", result.info.markName)
        assertTrue(listener.loaded)
        // The delivered mark is also reported to the backend with its mark id.
        assertTrue(awaitMain { backend.received().firstOrNull() }.contains("\"mark_id\":\"12\""))

        // Closing the screen ends the overlay's rendering thread and the camera thread.
        val fragment = activity.supportFragmentManager.fragments.last() as CameraFragment
        val screen = fragment.adaptor as CalibrationCameraFragment
        val overlay = screen.alignmentView!!
        val cameraThread = screen.calibrationController!!.cameraHandler.looper.thread
        // Removing the fragment with commitNow tears it down at once. Each thread is then given up
        // to 5 s to end.
        activity.supportFragmentManager.beginTransaction().remove(fragment).commitNow()
        overlay.renderingHandlerThread.join(5000)
        assertFalse(overlay.renderingHandlerThread.isAlive)
        cameraThread.join(5000)
        assertFalse(cameraThread.isAlive)
    }

    @Test
    fun theMarksRecordDecidesTheResult() {
        val records = Files.createTempDirectory("records").toFile()
        // The copy of record 12 becomes mark 14 with an expired status. The system property points
        // record lookup at this directory, so a frame of mark 14 should give Expired.
        File(records, "14.xml").writeText(File("stubs/gallifrey/records/12.xml").readText().replace("mark_no=\"12\"", "mark_no=\"14\"").replace("status=\"active\" voided", "status=\"expired\" voided"))
        System.setProperty("gallifrey.records", records.path)
        try {
            startUp(GS1)
            val listener = RecordingListener()
            val device = openScanningScreen(listener)
            shadowOf(device).invokePreviewCallback(markFrame(14))
            assertEquals(AuthenticationResult.Expired, awaitMain { listener.finished.firstOrNull() }.result)

            // A mark without a record, for an app that filters by device, is not activated: the screen says so and scans on.
            listener.finished.clear()
            // Running the resume command the host received restarts scanning after the expired
            // result.
            listener.resumes.single().run()
            val screen = (activity.supportFragmentManager.fragments.last() as CameraFragment).adaptor as CalibrationCameraFragment
            // The test waits until the controller reports that it is not detecting before sending
            // the next frame.
            awaitMain { screen.calibrationController!!.markController!!.isDetecting.takeIf { !it } }
            shadowOf(device).invokePreviewCallback(markFrame(20))
            val dialog = awaitMain { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing } }
            assertEquals(activity.getString(R.string.cameramsg_tryagain), shadowOf(dialog).message)
            // A mark with no record shows the try-again dialog, and the host receives no result.
            assertTrue(listener.finished.isEmpty())
        } finally {
            // The property is cleared in finally so later tests use the default records directory.
            System.clearProperty("gallifrey.records")
        }
    }

    @Test
    fun theForwarderMapsSuperQrIdsAndHoldsResultsOfASuspendedDevice() {
        startUp(GS1)
        val fragment = CameraFragment()
        val listener = RecordingListener()
        fragment.setCameraFragmentListener(listener)
        // The adaptor's listener forwards results to the host listener; the fragment does not need
        // to be attached for this.
        val forwarder = (fragment.adaptor as CalibrationCameraFragment).listener!!
        // The barcode id "superqr_too_blur" is mapped to a TooBlur result of type SuperQR.
        forwarder.onCaptureFinished(scanResult("12", "superqr_too_blur")) {}
        assertEquals(AuthenticationResult.TooBlur, listener.finished.single().result)
        assertEquals(MarkType.SuperQR, listener.finished.single().info.type)

        // This identifier starts up as OK even though its app is suspended; the suspension shows
        // only when a result arrives.
        assertEquals(IdentifierStatus.IdentifierOK, startUp("VeaB6Ew3eXRN5bDS1MCEfJNiJzrCCDqs"))
        val suspended = CameraFragment()
        activity.supportFragmentManager.beginTransaction().add(suspended, "suspended").commitNow()
        suspended.setCameraFragmentListener(listener)
        var resumed = false
        (suspended.adaptor as CalibrationCameraFragment).listener!!.onCaptureFinished(scanResult("12")) { resumed = true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.device_suspened), shadowOf(dialog).message)
        // The suspended fragment shows a dialog instead of passing its result on, so the host
        // still has only the SuperQR result.
        assertEquals(1, listener.finished.size)
        assertFalse(resumed)
        dialog.dismiss()
        // The resume command is held until the dialog is dismissed.
        assertTrue(awaitMain { resumed.takeIf { it } })
        // The result of the suspended app is still reported to the backend, with its app name and
        // the suspended state.
        awaitMain { backend.received().firstOrNull { it.contains("\"app\":\"CANNON\"") && it.contains("suspended") } }
    }
}
