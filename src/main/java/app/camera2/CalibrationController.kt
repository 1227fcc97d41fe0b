package app.camera2

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import app.log.Logger

/**
 * Runs the scanning camera: startCalibration opens the camera that createCamera picks for the API
 * level, on its own thread, with a MarkCameraController that reports to the screen's callback.
 */
class CalibrationController(
    private val context: Context,
    private val preview: CameraPreviewLayout,
    private val callback: MarkCameraController.MarkCallback
) {
    private val cameraThread = HandlerThread("camera").apply { start() }
    val cameraHandler = Handler(cameraThread.looper)
    val mainHandler = Handler(Looper.getMainLooper())
    var markController: MarkCameraController? = null
    var camera: CameraAdaptor? = null

    /**
     * cameraSettings are the remote configuration's camera settings, defaultFocus the version of that
     * configuration and activated the camera API level ("0" chooses by the hardware).
     */
    fun startCalibration(identifier: String, cameraSettings: Map<String, String>, defaultFocus: String?, activated: String) {
        Logger.logDebug("gallifrey", "start camera for $identifier, configuration $defaultFocus")
        val controller = MarkCameraController(cameraHandler, mainHandler, identifier, DeviceCameraConfig(Build.MODEL, false, cameraSettings))
        controller.setCallback(callback)
        val camera = createCamera(activated, context)
        camera.attachController(controller)
        camera.attachPreview(preview)
        markController = controller
        this.camera = camera
        cameraHandler.post { camera.initHandlers(cameraHandler, mainHandler) }
    }

    /** Pauses the scan; with closeCamera the camera is closed too, until the next startCalibration. */
    fun pauseDelegate(closeCamera: Boolean) {
        markController?.pause()
        val camera = camera ?: return
        if (closeCamera) {
            this.camera = null
            cameraHandler.post { camera.markClosed() }
        }
    }

    /** Scanning goes on after a result or a message. */
    fun resetMarkCamera() {
        cameraHandler.post { markController?.resumeDetecting() }
    }
}
