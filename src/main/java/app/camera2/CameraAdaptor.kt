/*
 * Defines the base that camera providers extend. It holds shared state: the controller, the
 * preview layout, a worker handler, a main-thread handler and exposure values. It also declares
 * the abstract operations for opening, previewing, focusing, exposure and release. Those
 * references start null, and only attachController, attachPreview and initHandlers set them. The
 * lifecycle hooks do nothing unless a subclass overrides them.
 */
package app.camera2

import android.content.Context
import android.hardware.camera2.CameraAccessException
import android.os.Handler
import java.util.concurrent.Future

/**
 * Abstracted camera that is used to provide trait-like functionality for different camera
 * providers.
 */
abstract class CameraAdaptor(
    var context: Context
) {
    var controller: CameraController? = null
    var preview: CameraPreviewLayout? = null
    var handler: Handler? = null
    var mainHandler: Handler? = null
    var exposureValue = 0f
    var exposure = 0f


    var frameDelay: Int = 150

    fun attachController(controller: CameraController) {
        this.controller = controller
    }

    fun attachPreview(view: CameraPreviewLayout) {
        this.preview = view
    }

    var pendingResult: Future<String>? = null

    abstract fun openCamera(cameraId: String?)

    open fun initHandlers(handler: Handler, mainThreadHandler: Handler) {
        this.mainHandler = mainThreadHandler
        this.handler = handler
    }


    open fun onStart() {

    }

    open fun onPause() {

    }

    open fun onStop() {

    }

    open fun onResume() {

    }


    /**
     * Only markClosed sets this, and nothing here clears it, so once true it stays true for the
     * adaptor's lifetime.
     */
    var isClosed: Boolean = false
        private set

    open fun markClosed() {
        isClosed = true
    }

    open fun onRelease() {
    }


    abstract fun requestFocus(callback: OpenCallback)

    @Throws(CameraAccessException::class)
    abstract fun applyExposure(direction: ExposureMetering): Boolean

    abstract fun startPreview()
    abstract fun stopPreview()
    abstract fun release()
    abstract fun setFocusDistance(distance: Float)
    abstract val isAvailable: Boolean
    abstract fun getCameraName(): String
    abstract fun getCameraId(): String?
    abstract val isCapturing: Boolean
    abstract val isPreviewing: Boolean


    /**
     * requestFocus reports its outcome here, passing along the adaptor that ran it.
     */
    interface OpenCallback {
        fun onFocusResult(camera: CameraAdaptor, success: Boolean)
    }

}
