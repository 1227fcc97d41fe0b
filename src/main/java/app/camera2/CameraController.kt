/*
 * Declares the abstract contract a camera backend fulfils: display and focus geometry, exposure
 * metering from raw frames, zoom and focus control, picture capture, preview frame and
 * capture-future handling, device settings queries and preview lifecycle. Subclasses supply all
 * state, including the mutable capture and preview sizes and scales. The few concrete members only
 * read that state back or go through getSettings.
 */
package app.camera2

import android.graphics.Matrix
import android.graphics.Rect
import com.google.common.util.concurrent.ListenableFuture
import p.niska.sdk.internal.ImageHolder

abstract class CameraController {
    open val version: Int = 1


    abstract fun getDisplayMatrix(resolution: Resolution): Matrix

    abstract fun computeFocusRect(boundaries: Rect, flash: Boolean): Rect

    /**
     * Returns a nullable result, so callers must handle a frame that yields no metering.
     */
    abstract fun computeMetering(rawBuffer: ByteArray, rotation: Int, rowStride: Int): ExposureMetering?

    abstract fun setPosition(position: Float)

    abstract fun onPointChanged(x: Float, y: Float)

    abstract fun updateZoom(zoom: Int)

    abstract fun onCaptureParams(iso: Int, exposureTime: Float, focus: Float)

    abstract fun configure(parameters: ProcessingResult)

    abstract fun reportCrash(error: Throwable)

    /**
     * The callback receives the picture's bytes.
     */
    abstract fun takePicture(onPictureTaken: (ByteArray) -> Void?)

    abstract fun isFluorescent(): Boolean

    abstract fun onCaptureFuture(future: ListenableFuture<ImageHolder>, cameraAdaptor: CameraAdaptor): Boolean

    abstract fun onPreviewFrame(data: ImageHolder, cameraAdaptor: CameraAdaptor): Boolean

    abstract fun isTorchEnabled(): Boolean

    /**
     * Nullable, so readers such as pictureSize may see no size yet.
     */
    abstract var captureSize: Resolution?

    abstract var previewSize: Resolution?

    abstract var captureScale: Int

    abstract var displayScale: Float

    fun previewSize() = previewSize

    /**
     * Returns captureSize; there is no separate picture-size property.
     */
    fun pictureSize() = captureSize

    /** The device's camera settings, which the camera adaptor reads as its profile. */
    fun profile() = getSettings()

    /**
     * Calls getSettings on every call, so it follows whatever configuration the subclass currently
     * returns.
     */
    fun isHdrEnabled() = getSettings().isHdrEnabled()

    /** A picture failed the focus-distance checks. */
    abstract fun onInvalidDistance()

    abstract var focusMode: String

    abstract fun getFrameRate(): Int

    abstract fun getFlashMode(): String?

    abstract fun getSceneMode(): String?

    abstract fun getCameraIndex(): Int?

    abstract fun isManualFocus(): Boolean

    abstract fun setFocusDistance(distance: Float)


    abstract fun getCenterRatio(): Double

    abstract fun getCenterOffset(): Double

    abstract fun getCenterRatioY(): Double

    abstract fun isDisableSD(): Boolean

    abstract fun getSettings(): DeviceCameraConfig

    abstract fun getPixelLimit(): Int

    abstract fun isCalibrated(): Boolean

    abstract fun notifyCameraUnavailable()


    abstract fun stopPreview()

    abstract fun pause()

    abstract fun resume()

    abstract fun applyConfig()
}
