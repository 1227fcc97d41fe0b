/*
 * Runs a camera through android.hardware.camera2 for the mark controller. initHandlers picks the
 * sizes through the controller, creates the preview, JPEG and optional RAW readers and opens the
 * device; once the device is open, each texture that the preview layout emits starts a capture
 * session on the camera handler. Preview images reach the controller.onPreviewFrame as
 * ImageHolders, and a still capture hands the controller a future that is completed with the JPEG,
 * plus DNG data when RAW exists. The request builder is shared: focus, exposure and focus distance
 * change it in place, and startPreview reissues it as the repeating request. markClosed releases
 * the session, device and readers.
 */
package app.camera2

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.DngCreator
import android.hardware.camera2.TotalCaptureResult
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.util.Size
import android.view.Surface
import app.log.Logger
import com.google.common.util.concurrent.SettableFuture
import java.io.Closeable
import kotlin.jvm.internal.Ref
import p.niska.sdk.internal.ImageHolder
import rx.Subscription

/** One taken picture: its owner, the square to decode, what closes its images, its side and distance check. */
class PictureCapture(
    val owner: Camera2Controller,
    val jpegRegion: Rect?,
    val closeable: Closeable,
    val sizeSource: SizeSource,
    val distanceValid: Boolean
) {
    /**
     * A single-method interface, so a lambda such as pictureOf's { side } can supply the picture's
     * side length.
     */
    fun interface SizeSource {
        fun getDimension(): Int
    }
}

/**
 * The camera adaptor over android.hardware.camera2: preview frames come from a YUV ImageReader,
 * pictures from a JPEG one (with a RAW one, written as DNG, when the camera can), and the preview is
 * shown on the CameraPreviewLayout's texture.
 */
@SuppressLint("MissingPermission")
class Camera2Controller(context: Context, private var id: String) : CameraAdaptor(context) {
    companion object {
        /**
         * Falls back to 90 when characteristics are not loaded yet (before initHandlers) or the
         * camera does not report an orientation.
         */
        fun getSensorOrientation(owner: Camera2Controller): Int =
            owner.characteristics?.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
    }

    private val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    /**
     * Set in initHandlers; until then the orientation, exposure and availability checks use their
     * null fallbacks.
     */
    var characteristics: CameraCharacteristics? = null
    private var device: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var previewReader: ImageReader? = null
    private var jpegReader: ImageReader? = null
    private var rawReader: ImageReader? = null
    private var request: CaptureRequest.Builder? = null
    private var surfaceSubscription: Subscription? = null
    /**
     * The size of the texture the last session was started on; release needs it to compute the
     * display matrix.
     */
    private var displaySize: Resolution? = null
    /**
     * The current exposure compensation in camera steps, starting at 0.
     */
    private var exposureIndex = 0
    /**
     * True from the start of a still capture until pictureOf runs, so a second stopPreview cannot
     * start a capture that overlaps it.
     */
    private var capturing = false

    /**
     * Only records the id; the device is opened in initHandlers, and a null id becomes empty,
     * which there selects the first camera.
     */
    override fun openCamera(cameraId: String?) {
        id = cameraId ?: ""
    }

    override fun initHandlers(handler: Handler, mainThreadHandler: Handler) {
        super.initHandlers(handler, mainThreadHandler)
        // With no id, the first camera in the list is used; first() throws when the device has no
        // cameras.
        if (id.isEmpty()) id = manager.cameraIdList.first()
        val characteristics = manager.getCameraCharacteristics(id)
        this.characteristics = characteristics
        val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
        val previews = ArrayList(map.getOutputSizes(ImageFormat.YUV_420_888).toList())
        val raws = map.getOutputSizes(ImageFormat.RAW_SENSOR)
        // Picture sizes come from RAW_SENSOR when the camera offers RAW, otherwise from JPEG.
        val jpegs = Ref.ObjectRef<Array<Size>>().apply { element = if (raws.isNullOrEmpty()) map.getOutputSizes(ImageFormat.JPEG) else raws }
        // The horizontal view angle from the sensor width and the focal length.
        val width = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)?.width ?: 4.8f
        val focal = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.firstOrNull() ?: 4f
        // With the fallback values, a sensor width of 4.8 and a focal length of 4 give
        // 2*atan(0.6), about 61.9 degrees.
        val angle = Math.toDegrees(2 * Math.atan(width / (2.0 * focal))).toFloat()
        // RawCaptureSizes is chosen exactly when RAW sizes exist, CaptureSizes otherwise.
        controller!!.configure(if (raws.isNullOrEmpty()) CaptureSizes(previews, jpegs, angle) else RawCaptureSizes(previews, jpegs, angle))
        // After configure both sizes must be non-null; the !! throws otherwise.
        val previewSize = controller!!.previewSize()!!
        val pictureSize = controller!!.pictureSize()!!
        // Two buffers and acquireLatestImage let an older frame be dropped while one is still
        // being processed; the listener runs on the camera handler.
        previewReader = ImageReader.newInstance(previewSize.width, previewSize.height, ImageFormat.YUV_420_888, 2).apply {
            setOnImageAvailableListener({ reader -> reader.acquireLatestImage()?.let { onPreviewImage(it) } }, handler)
        }
        jpegReader = ImageReader.newInstance(pictureSize.width, pictureSize.height, ImageFormat.JPEG, 1)
        // The RAW reader uses the first listed RAW size.
        if (!raws.isNullOrEmpty()) rawReader = ImageReader.newInstance(raws[0].width, raws[0].height, ImageFormat.RAW_SENSOR, 1)
        // setContentSize is posted to the main thread and receives the preview's height first and
        // its width second.
        mainThreadHandler.post { preview?.setContentSize(previewSize.height, previewSize.width) }
        manager.openCamera(id, object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) {
                device = camera
                // A session starts only once the preview layout emits a non-null texture, and each
                // later texture starts a new one on the camera handler.
                surfaceSubscription = preview!!.surfaceTextureObservable!!.subscribe { texture ->
                    if (texture != null) handler.post { startSession(texture) }
                }
            }

            // A disconnected device is handled like a close: session, device and readers are
            // released.
            override fun onDisconnected(camera: CameraDevice) {
                markClosed()
            }

            // An error only tells the controller that the camera is unavailable; the device stays
            // as it is.
            override fun onError(camera: CameraDevice, error: Int) {
                Logger.logDebug("gallifrey", "camera2 error $error")
                controller?.notifyCameraUnavailable()
            }
        }, handler)
    }

    private fun startSession(texture: SizedTexture) {
        // Without an open device, for example after markClosed, nothing starts.
        val device = device ?: return
        displaySize = texture.size
        val size = controller!!.previewSize()!!
        // The texture's buffers match the preview size, so the displayed image has the same size
        // as the frames the controller analyses.
        texture.surfaceTexture.setDefaultBufferSize(size.width, size.height)
        val surface = Surface(texture.surfaceTexture)
        // Every output must be declared when the session is created, so the JPEG and RAW readers
        // are included even though the repeating request below targets only the display and the
        // YUV reader.
        val targets = listOfNotNull(surface, previewReader?.surface, jpegReader?.surface, rawReader?.surface)
        request = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
            addTarget(surface)
            addTarget(previewReader!!.surface)
            set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO)
        }
        @Suppress("DEPRECATION")
        device.createCaptureSession(targets, object : CameraCaptureSession.StateCallback() {
            // Once configured, the repeating preview starts and release pushes the display matrix
            // for this texture to the main thread.
            override fun onConfigured(session: CameraCaptureSession) {
                this@Camera2Controller.session = session
                startPreview()
                release()
            }

            // A failed configuration tells the controller that the camera is unavailable.
            override fun onConfigureFailed(session: CameraCaptureSession) {
                controller?.notifyCameraUnavailable()
            }
        }, handler)
    }

    private fun onPreviewImage(image: Image) {
        // After markClosed each frame is closed at once; an image that is never closed would keep
        // one of the reader's two buffers taken.
        if (isClosed) {
            image.close()
            return
        }
        val size = controller!!.previewSize()!!
        // Planes 0, 1 and 2 of YUV_420_888 are Y, U and V; the holder's close closes the Image, so
        // whoever receives the holder decides when the buffer is freed.
        controller!!.onPreviewFrame(object : ImageHolder {
            override fun getBuffer() = image.planes[0].buffer
            override fun getBufferStride() = image.planes[0].rowStride
            override fun getUVBuffer() = image.planes[1].buffer
            override fun getVBuffer() = image.planes[2].buffer
            override fun getUbufferStride() = image.planes[1].rowStride
            override fun getVbufferStride() = image.planes[2].rowStride
            override fun getUPixelStride() = image.planes[1].pixelStride
            override fun getVPixelStride() = image.planes[2].pixelStride
            override fun getYPixelStride() = image.planes[0].pixelStride
            override fun getSize() = size
            override fun orientation() = getSensorOrientation(this@Camera2Controller)
            override fun close() = image.close()
            override fun getBitmap() = null
            override fun getJpegDecodeRegion() = null
            override fun hasBitmap() = false
            override fun hasJPEG() = false
            // Preview holders carry no bitmap or JPEG and always report a valid distance.
            override fun isDistanceValid() = true
        }, this)
    }

    /** Shows the preview and sends its frames to the controller again. */
    override fun startPreview() {
        // Builds the shared builder again, so exposure and focus changes made on it take effect;
        // before a session exists this does nothing.
        val request = request ?: return
        session?.setRepeatingRequest(request.build(), null, handler)
    }

    /** Takes the picture: JPEG, and RAW when the camera has it, handed to the controller as one capture. */
    override fun stopPreview() {
        val device = device ?: return
        val session = session ?: return
        // A capture already under way makes this call do nothing.
        if (capturing) return
        capturing = true
        // The still capture targets only the picture readers, so the preview surface and the frame
        // reader receive no image from it.
        val capture = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE).apply {
            addTarget(jpegReader!!.surface)
            rawReader?.let { addTarget(it.surface) }
        }
        // The controller gets the future at once, before the picture exists; it is completed later
        // with pictureOf's result, which may be null.
        val future = SettableFuture.create<ImageHolder>()
        session.capture(capture.build(), object : CameraCaptureSession.CaptureCallback() {
            override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
                // The capture result and the reader's image arrive separately, so reading the
                // readers waits 50 ms on the camera handler.
                handler?.postDelayed({ future.set(pictureOf(result)) }, 50)
            }
        }, handler)
        controller!!.onCaptureFuture(future, this)
    }

    private fun pictureOf(result: TotalCaptureResult): ImageHolder? {
        // capturing is cleared before the readers are read, so a missing JPEG still lets the next
        // capture start.
        capturing = false
        val jpeg = jpegReader?.acquireLatestImage() ?: return null
        val raw = rawReader?.acquireLatestImage()
        val bytes = ByteArray(jpeg.planes[0].buffer.remaining()).also { jpeg.planes[0].buffer.get(it) }
        // The decode region is a square as tall as the picture, centred at getCenterOffset times
        // the width: at 4000x3000 with offset 0.5, left = 2000-1500 = 500 and the rect is
        // 500..3500; with offset 0.9, left = 2100 and the right edge is cut to 4000.
        val side = minOf(jpeg.width, jpeg.height)
        val left = maxOf(0, (controller!!.getCenterOffset() * jpeg.width - side / 2).toInt())
        // Closing the capture closes both the JPEG and the RAW image, so both stay held until
        // then.
        val picture = PictureCapture(this, Rect(left, 0, minOf(jpeg.width, left + side), side), Closeable { jpeg.close(); raw?.close() }, { side }, true)
        val holder = CaptureImageHolder(picture, bytes)
        if (raw == null) return holder
        // With RAW, the JPEG holder is wrapped by delegation and only getDngImage is replaced,
        // returning the RAW image; DngImageHolderFunction then gets a DngCreator built from the
        // characteristics and this capture's result.
        val withRaw = object : ImageHolder by holder {
            override fun getDngImage() = raw
        }
        return DngImageHolderFunction(Ref.BooleanRef().apply { element = true }, DngCreator(characteristics!!, result)).apply(withRaw)
    }

    /** Reapplies the display matrix for the texture's size. */
    override fun release() {
        // Returns before any session has recorded a texture size.
        val size = displaySize ?: return
        mainHandler?.post(DisplayRegionUpdater(controller!!.getDisplayMatrix(size), this))
    }

    override fun markClosed() {
        // The subscription is cancelled first so that no new texture starts a session; the session
        // is closed before the device.
        super.markClosed()
        surfaceSubscription?.unsubscribe()
        session?.close()
        device?.close()
        listOfNotNull(previewReader, jpegReader, rawReader).forEach { it.close() }
        // Clearing session and device makes startPreview, stopPreview and requestFocus return
        // early; the request builder stays.
        session = null
        device = null
    }

    /** Focuses once; the callback gets whether the lens locked. */
    override fun requestFocus(callback: OpenCallback) {
        val request = request ?: return
        val session = session ?: return
        // The trigger is set on the shared builder only for this one capture and set back to IDLE
        // right after, so later repeating requests do not restart the focus scan.
        request.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START)
        session.capture(request.build(), object : CameraCaptureSession.CaptureCallback() {
            override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
                // Only FOCUSED_LOCKED counts as success; any other state, or a missing one,
                // reports false.
                callback.onFocusResult(this@Camera2Controller, result.get(CaptureResult.CONTROL_AF_STATE) == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED)
            }
        }, handler)
        request.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE)
    }

    /** Moves the exposure compensation one step in the metering's direction, within the camera's range. */
    override fun applyExposure(direction: ExposureMetering): Boolean {
        // Without characteristics or a compensation range nothing changes.
        val range = characteristics?.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE) ?: return false
        val next = when (direction.direction) {
            ExposureDirection.Positive -> exposureIndex + 1
            ExposureDirection.Negative -> exposureIndex - 1
            ExposureDirection.Reset -> 0
            ExposureDirection.Unchanged -> return false
        }.coerceIn(range.lower, range.upper)
        if (next == exposureIndex) return false
        exposureIndex = next
        // exposureValue is the index times the camera's step: 12 steps of 1/6 give 2.0; without a
        // step it is 0.
        exposureValue = next * (characteristics?.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP)?.toFloat() ?: 0f)
        request?.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, next)
        startPreview()
        return true
    }

    override fun setFocusDistance(distance: Float) {
        // Autofocus is switched off so the fixed distance holds; it comes back only with the new
        // builder that the next startSession creates.
        request?.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF)
        request?.set(CaptureRequest.LENS_FOCUS_DISTANCE, distance)
        startPreview()
    }

    /** As with Level1Camera: true while the compensation sits at the camera's minimum. */
    override val isAvailable: Boolean
        get() = exposureIndex == characteristics?.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE)?.lower

    /** As with Level1Camera: true while the compensation sits at the camera's maximum. */
    override val isPreviewing: Boolean
        get() = exposureIndex == characteristics?.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE)?.upper

    /**
     * Follows the capturing flag: set in stopPreview, cleared in pictureOf.
     */
    override val isCapturing: Boolean
        get() = capturing

    override fun getCameraName() = "camera2"

    override fun getCameraId(): String? = id
}
