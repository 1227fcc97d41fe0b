/*
 * Drives a legacy Camera through the CommonCamera wrapper for the controller: it opens the one
 * shared camera, sets sizes, focus, flash and extra keys, streams preview frames and turns
 * captures into ImageHolder futures. initHandlers runs initCamera and then subscribes to the
 * preview's surface textures; the first texture starts the preview and registers the lens-position
 * callbacks. stopPreview requests a still capture, and onPictureTaken restarts the preview, checks
 * focus readings against profile limits and crops a square from the JPEG on a one-thread executor.
 * Parameter changes go through updateParameters, which reads, edits and writes the whole parameter
 * set.
 */
package app.camera2

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.Camera
import android.os.Build
import android.os.Handler
import android.util.Log
import androidx.appcompat.app.AlertDialog
import app.log.Logger
import com.drew.imaging.ImageProcessingException
import com.drew.imaging.jpeg.JpegMetadataReader
import com.drew.metadata.MetadataException
import com.drew.metadata.exif.ExifSubIFDDirectory
import com.google.common.util.concurrent.SettableFuture
import p.niska.core.R
import p.niska.reflection.*
import p.niska.sdk.internal.ImageHolder
import p.niska.sdk.internal.JNIProccessor
import rx.Subscriber
import rx.Subscription
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.util.Arrays
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.random.Random
import android.content.DialogInterface
import android.graphics.Matrix
import kotlin.jvm.internal.Ref

/**
 * The instance is its own picture, preview-frame and parameter listener; camera work is posted to
 * handler and view updates to mainHandler.
 */
@Suppress("DEPRECATION")
class Level1Camera(context: Context) : CameraAdaptor(context), CommonCamera.PictureCallback, CommonCamera.PreviewCallback, ParameterStore.ParameterListener {

    /**
     * Size of the display region computed when a texture arrives; null until the first one, and
     * while null release() does nothing.
     */
    private var displaySize: Resolution? = null

    /**
     * Set when the preview is attached; onPreviewFrame hands back, unprocessed, every frame
     * arriving within 500 ms of it.
     */
    private var lastFrameTime: Long = 0

    private var surfaceSubscription: Subscription? = null

    /**
     * ISO times exposure time, from the profile's functors; written only by applyIsoFunctor.
     */
    private var isoExposure = 0.0f

    /**
     * True from a capture request until onPictureTaken; while set, stopPreview returns without
     * asking for another picture.
     */
    private var takingPicture: Boolean = false

    /**
     * Together with lastExposure, lastFocusTime and exposureHoldMillis this forms the hold in
     * applyExposure: after a step, further steps wait while "cur-exposure-time" still reads
     * lastExposure and fewer than exposureHoldMillis ms have passed.
     */
    private var exposureAdjusting = false

    /**
     * The "cur-exposure-time" reading taken at the last step; 0 turns the hold off.
     */
    private var lastExposure: Float = 0.0f

    /**
     * Latest nonzero lens position from the sensor-data and phase-focus callbacks; 0 means none
     * has come in.
     */
    private var lensPosition = 0

    /**
     * lensPosition copied when a capture is requested and zeroed when a preview attaches, so the
     * focus checks and getFocus see the value from capture time; 0 means no reading.
     */
    private var lensPositionSnapshot = 0

    /**
     * Parsed from "cur-focus-diopter" after each capture; getFocus falls back to it when no lens
     * position was snapshotted.
     */
    private var diopter = 0.0f

    /**
     * False until a preview frame has applied the flash mode; the preview start and onStop clear
     * it so the next frame applies it again.
     */
    private var needsParamUpdate = false

    /**
     * Preview rate saved in onPictureTaken before the rate is lowered; onStart puts it back once
     * and zeroes it, so 0 means nothing to restore.
     */
    private var frameRate = 0

    var ready: Boolean = false

    /**
     * Set by openCamera, which initCamera calls with lastCameraType, so it holds the open-path
     * text rather than a numeric id.
     */
    private var cameraId: String? = null

    /**
     * This instance's handle, taken from the shared companion camera; null when opening failed or
     * after checkCameraHealth released it.
     */
    private var camera: CommonCamera? = null
    private var released = false
    /**
     * previewBuffer is the single buffer cycled through addCallbackBuffer, so the camera has
     * nowhere to put a frame until it is returned; pictureBuffer receives copies for the
     * controller. initCamera sizes both from the preview size.
     */
    private var previewBuffer: ByteArray? = null
    private var pictureBuffer: ByteArray? = null
    /**
     * Sensor orientation of the back camera in degrees; 90 keeps focus rects and crop regions as
     * they are, any other value mirrors them horizontally.
     */
    private var orientation = 90
    /**
     * EXIF tags of the last JPEG, one "directory-tag:description" per line, followed by the focus
     * value and lens position.
     */
    var metadataDump = ""
        private set

    private var lensCalibration = 1508

    /**
     * Set by initCamera; the first preview frame applies focusModeOverride and clears it.
     */
    private var needsFocusModeSet: Boolean = true

    /**
     * Controller's focus mode when the camera supports it, else the camera's current one;
     * onParameterChanged may replace it, and updateFocusAreas writes it on each call.
     */
    private var focusModeToUse: String = ""

    /**
     * Candidates chooseFocusMode may pick as override, taken in the order the camera lists its
     * supported modes.
     */
    private val preferredFocusModes = arrayOf(Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, Camera.Parameters.FOCUS_MODE_MACRO)

    /**
     * One thread, so captured JPEGs are region-decoded one at a time in submission order and off
     * the handler thread.
     */
    private val decodeExecutor: ExecutorService = Executors.newFixedThreadPool(1)

    /**
     * Time of the last exposure step taken in applyExposure; exposureHoldMillis is measured from
     * it.
     */
    private var lastFocusTime = System.currentTimeMillis()
    private var exposureHoldMillis: Int = 300

    /**
     * Start of the current window in isCapturing; once settleMillis have passed it is reset and
     * isCapturing returns true.
     */
    private var lastSettleTime: Long = System.currentTimeMillis()
    private var settleMillis: Int = 500

    /**
     * Cleared by onPause and set by onResume; while false, onPictureTaken turns the flash off and
     * onPreviewFrame and initHandlers skip their flash settings.
     */
    private var torchOn = true

    // 1000 means no focus value has been reported by the camera yet
    private var focusValue: Int = 1000

    /**
     * checkCameraHealth restarts the camera when more than 1000 ms have passed since this time.
     */
    var lastCheckTime: Long = System.currentTimeMillis()

    /**
     * Set true each time this class starts the preview.
     */
    var previewActive: Boolean = true

    /**
     * The same instance is posted and removed in checkCameraHealth, so removeCallbacks cancels the
     * pending run before a new one is queued.
     */
    var resetAction: (() -> Unit) = { checkCameraHealth() }

    /**
     * Alternative focus mode from chooseFocusMode; applied on the first preview frame and by the
     * focus fallbacks.
     */
    var focusModeOverride: String = ""

    companion object {
        /**
         * Set during createCameraClass while looking up the vendor class; chooses the form of
         * tagPrefix.
         */
        var samsungCamera = false

        /**
         * Returns the first of two vendor camera classes that loads, else the platform Camera
         * class; the result backs cameraStatic.
         */
        private fun createCameraClass(): Class<out Any> {
            try {
                samsungCamera = true
                return Class.forName("com.samsung.android.camera.core.SemCamera")
            } catch (e: Throwable) {
                try {
                    samsungCamera = true
                    return Class.forName("com.sec.android.seccamera.SecCamera")
                } catch (e: Throwable) {
                }
            }
            return Camera::class.java
        }

        /**
         * Resolved once per process, when the companion is first used.
         */
        val cameraClass: Class<out Any> = createCameraClass()
        /**
         * Proxy for CommonCamera.Static whose calls go to CommonInvocationHandler, built with
         * cameraClass; open and openLegacy are reached through it.
         */
        val cameraStatic: CommonCamera.Static = Proxy.newProxyInstance(CommonCamera.Static::class.java.classLoader, arrayOf(CommonCamera.Static::class.java), CommonInvocationHandler(null, cameraClass, cameraClass)) as CommonCamera.Static
        val cameraNameSupplier: () -> String = { CameraClassNameSupplier() }
        val cachedNameSupplier: () -> String = { CachedCameraClassName() }
        /**
         * Needs cameraClass, so it relies on companion properties being initialised in declaration
         * order.
         */
        val tagPrefix: String = if (samsungCamera) cachedNameSupplier() + cameraNameSupplier() else cameraNameSupplier()

        /**
         * One camera open at a time across all instances; openCameraInternal releases the previous
         * one before opening.
         */
        var sharedCamera: CommonCamera? = null
        var lastCameraType: String? = null

        /**
         * Locks the companion so two callers cannot interleave releasing and opening sharedCamera.
         */
        fun openCameraSafely(): CommonCamera? {
            synchronized(this) {
                return openCameraInternal()
            }
        }

        /**
         * Releases any previous camera, each step in its own try so one failing call doesn't skip
         * the rest, then tries open paths in turn: openLegacy(0, 256) for most models, a plain
         * open with extra keys for one brand and model pair, and finally plain open up to twice.
         * lastCameraType records the path taken; null is returned when every path fails.
         */
        fun openCameraInternal(): CommonCamera? {
            try {
                if (sharedCamera != null) {
                    try {
                        sharedCamera?.setPreviewCallback(null)
                    } catch (e: Throwable) {
                    }
                    try {
                        sharedCamera?.stopPreview()
                    } catch (e: Throwable) {
                    }
                    try {
                        sharedCamera?.release()
                    } catch (e: Throwable) {
                    }
                }
            } catch (e: Exception) {
            }
            sharedCamera = null
            val model = Build.MODEL
            val lowerModel = model.lowercase(Locale.getDefault())
            // Both branches call openLegacy the same way; only the first matches by brand, and
            // models matching the excluded substrings fall through to the later paths.
            if (!lowerModel.contains("nexus") && Build.BRAND.lowercase(Locale.getDefault()).contains("lg")) {
                try {
                    if (sharedCamera == null) {
                        Log.i("Camera", "CameraX openLegacy")
                        sharedCamera = cameraStatic.openLegacy(0, 256)
                    }
                    Logger.logLines("gallifrey", "openCamera Legacy " + Build.BRAND + " " + model)
                    lastCameraType = "Legacy+" + cameraClass.name
                } catch (e: Throwable) {
                }
            } else if (!lowerModel.contains("nexus") && !lowerModel.contains("f8132")) {
                try {
                    sharedCamera = cameraStatic.openLegacy(0, 256)
                    Logger.logLines("gallifrey", "openCamera Legacy " + Build.BRAND + " " + model)
                    lastCameraType = "Legacy+" + cameraClass.name
                } catch (e: Throwable) {
                }
            }
            // This open is not wrapped, so its exception reaches the caller; initCamera turns an
            // Exception into the unsupported-device dialog.
            if (sharedCamera == null && lowerModel.contains("r9") && Build.BRAND.lowercase(Locale.getDefault()).contains("oppo")) {
                sharedCamera = cameraStatic.open()
                lastCameraType = "Oppo+" + cameraClass.name
                sharedCamera?.let {
                    val parameters = it.parameters
                    parameters.set("oppo-app", "1")
                    parameters.set("clear-image", "on")
                    parameters.set("superzoom", "1")
                    parameters.set("high-resolution", "6400")
                    parameters.set("cap-mode", "superzoom")
                    it.parameters = parameters
                }
            }
            if (sharedCamera == null) {
                Logger.logLines("gallifrey", "openCamera normal")
                try {
                    Log.i("Camera", "CameraX open")
                    sharedCamera = cameraStatic.open()
                    Logger.logLines("gallifrey", "openCamera normal $sharedCamera")
                } catch (e: Throwable) {
                    Logger.logLines("gallifrey", "openCamera failed $e ${e.javaClass}")
                    e.printStackTrace()
                }
                // One more attempt if the first plain open left no camera.
                if (sharedCamera == null) {
                    try {
                        sharedCamera = cameraStatic.open()
                        Logger.logLines("gallifrey", "openCamera normal $sharedCamera")
                    } catch (e: Throwable) {
                        Logger.logLines("gallifrey", "openCamera failed $e ${e.javaClass}")
                        e.printStackTrace()
                    }
                }
                // Recorded even when both attempts failed and sharedCamera is still null.
                lastCameraType = "Normal + " + cameraClass.name
            }
            return sharedCamera
        }
    }

    /**
     * Watchdog loop: while not released, if more than 1000 ms have passed since lastCheckTime it
     * disables ZSL in the profile, releases the camera and runs initHandlers again, which reopens
     * it and subscribes to textures; either way it requeues resetAction 1000 ms later.
     */
    fun checkCameraHealth() {
        Logger.logLines("gallifrey", "checkCameraFailed ")
        if (!released) {
            val diffTime = System.currentTimeMillis() - lastCheckTime
            Logger.logLines("gallifrey", "checkCameraFailed isReleased")
            if (diffTime > 1000) {
                Logger.logLines("gallifrey", "checkCameraFailed timeout")
                controller!!.profile().setZslEnabled(false)
                Logger.logLines("gallifrey", "checkCameraFailed updatePrameter")
                Logger.logLines("gallifrey", "checkCameraFailed stopPreview")
                camera?.release()
                camera = null
                initHandlers(handler!!, mainHandler!!)
                Logger.logLines("gallifrey", "checkCameraFailed restarted")
            }
            handler?.removeCallbacks(resetAction)
            handler?.postDelayed(resetAction, 1000)
        }
    }

    /**
     * The cast throws when camera is null, so callers get an exception instead of a null.
     */
    fun getCameraOrThrow(): CommonCamera {
        return camera as CommonCamera
    }

    /**
     * Acts only when the profile has an isoFunctor, and then also needs exposureFunctor, since the
     * !! throws otherwise. Both read the current parameters, and the result is reported as capture
     * parameters before the picture, standing in for the EXIF reading that onPictureTaken skips in
     * this case.
     */
    fun applyIsoFunctor() {
        camera?.let { camera ->
            if (controller!!.profile().isoFunctor() != null) {
                val isoFunctor = controller!!.profile().isoFunctor()!!
                val exposureFunctor = controller!!.profile().exposureFunctor()!!
                val iso = isoFunctor.invoke(camera.parameters)
                val exposureTime = exposureFunctor.invoke(camera.parameters)
                Logger.logLines("gallifrey", "use iso functor $iso $exposureTime")
                this.isoExposure = iso * exposureTime
                controller?.onCaptureParams(iso, exposureTime, 0f)
            }
        }
    }

    /**
     * Only logs when the object is collected.
     */
    fun finalize() {
        Logger.logLines("gallifrey", "Level1Camera on finalize")
    }

    /**
     * Returns true and restarts the window once settleMillis have passed since lastSettleTime;
     * inside the window it returns false only when "pdaf_defocus" parses to a magnitude above 1.
     * Example: 200 ms into the window, "-3" gives false, while "1" or an unparsable value gives
     * true.
     */
    override val isCapturing: Boolean get() {
        if (System.currentTimeMillis() - lastSettleTime > settleMillis) {
            lastSettleTime = System.currentTimeMillis()
            return true
        }
        var settled = true
        val defocus = camera?.parameters?.get("pdaf_defocus")
        if (defocus != null) {
            try {
                if (Math.abs(Integer.parseInt(defocus)) > 1) {
                    settled = false
                }
            } catch (e: Exception) {
            }
        }
        return settled
    }

    /**
     * Order: register the parameter listener on the main thread, read the back camera's
     * orientation, check device policy, open the shared camera, let the controller pick sizes,
     * write sizes and focus, then allocate buffers. Failures before the camera exists show a
     * dialog and return; a missing preview size throws to initHandlers.
     */
    private fun initCamera() {
        needsFocusModeSet = true
        mainHandler?.post {
            JNIProccessor.getGlobalConfigCameraManager().setListener(this@Level1Camera)
        }
        // The last back-facing camera in the list decides orientation.
        for (cameraID in 0..Camera.getNumberOfCameras() - 1) {
            val cameraInfo = Camera.CameraInfo()
            try {
                Camera.getCameraInfo(cameraID, cameraInfo)
            } catch (exception: SecurityException) {
                Logger.logDebug("gallifrey", "Camera exception " + exception + ".message")
            }
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                orientation = cameraInfo.orientation
            }
        }
        try {
            Camera.getCameraInfo(2, Camera.CameraInfo())
        } catch (e: Exception) {
        }
        try {
            val devicePolicy = AppContextHolder.getContext().getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            // A policy block only shows the dialog; opening is still attempted below.
            if (devicePolicy.getCameraDisabled(null)) {
                showCameraDisabledDialog()
            }
        } catch (e: Throwable) {
        }
        try {
            // openCamera stores lastCameraType as cameraId. With no camera the controller is told,
            // and the dialog appears only when there is no controller.
            camera = openCameraSafely()
            lensPosition = 0
            openCamera(lastCameraType)
            if (camera == null) {
                controller?.notifyCameraUnavailable()
                if (controller == null) {
                    showCameraUnavailableDialog()
                }
                return
            }
        } catch (e: Exception) {
            showDeviceUnsupportedDialog(e.message)
            return
        }
        camera!!.setDisplayOrientation(orientation)
        // Exposure step times 500, truncated: a step of 0.333 gives 166.
        frameDelay = (camera!!.parameters.exposureCompensationStep * 500).toInt()
        val configuration = camera!!.parameters
        // The controller receives the horizontal view angle as the ratio, picture sizes as
        // "negative" and preview sizes as "positive", and from them sets previewSize and
        // pictureSize.
        controller!!.configure(object : ProcessingResult() {
            override fun getRatio(): Double {
                return configuration.horizontalViewAngle.toDouble()
            }

            override fun getNegativeSizes(): java.util.ArrayList<Resolution> {
                return AppUtils.transformAll(configuration.supportedPictureSizes, SizeConverter())
            }

            override fun getPositiveSizes(): java.util.ArrayList<Resolution> {
                return AppUtils.transformAll(configuration.supportedPreviewSizes, SizeConverter())
            }

            override fun isNegative(): Boolean {
                return false
            }
        })
        if (controller!!.previewSize() == null) {
            throw Exception("No Good Resolution")
        }
        configuration.setPreviewSize(controller!!.previewSize()!!.width, controller!!.previewSize()!!.height)
        configuration.setPictureSize(controller!!.pictureSize()!!.width, controller!!.pictureSize()!!.height)

        if (controller!!.isFluorescent()) {
            configuration.whiteBalance = Camera.Parameters.WHITE_BALANCE_FLUORESCENT
        }
        configuration.whiteBalance = controller!!.profile().getWhiteBalance()
        // A controller mode the camera doesn't list is replaced by the camera's current mode.
        if (configuration.supportedFocusModes.contains(controller!!.focusMode)) {
            focusModeToUse = controller!!.focusMode
        } else {
            focusModeToUse = configuration.focusMode
        }
        chooseFocusMode(configuration)

        Logger.logLines("gallifrey", "focusModeToUse ${focusModeToUse}")

        ListMapper.logItemsWithPrefix(configuration.supportedPictureFormats, "PictureFormat")

        // Written once here, before the buffers are sized from the same preview format.
        camera!!.parameters = configuration
        // Width × height × bits per pixel ÷ 8; a 1920×1080 NV21 preview (12 bits) gives 3,110,400
        // bytes.
        val bufferSize = controller!!.previewSize()!!.width * controller!!.previewSize()!!.height * ImageFormat.getBitsPerPixel(configuration.previewFormat) / 8

        previewBuffer = ByteArray(bufferSize)
        pictureBuffer = ByteArray(bufferSize)

        // Posted to the main thread with the height passed first.
        mainHandler!!.post {
            preview!!.setContentSize(controller!!.previewSize()!!.height, controller!!.previewSize()!!.width)
        }
    }

    /**
     * Runs when the JPEG arrives: the preview is restarted with the callback buffer, torch, focus
     * areas and a lower frame rate are applied, and focus readings are checked against profile
     * limits before the picture is handed on. Null data only clears takingPicture.
     */
    override fun onPictureTaken(data: ByteArray?, camera: CommonCamera) {
        Logger.logLines("gallifrey", "takePicture:onPictureTaken")
        takingPicture = false
        if (data == null) {
            return
        }
        if (!isClosed) {
            // Saved so onStart can bring the rate back after the lowering below.
            frameRate = camera.parameters.previewFrameRate
            Logger.logLines("gallifrey", "takePicture:fps${frameRate}")
            val torch = controller!!.isTorchEnabled() && torchOn
            updateParameters {
                it.flashMode = if (torch) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF
            }
            // Rearms the single callback buffer and restarts the preview, which takePicture stops.
            camera.addCallbackBuffer(previewBuffer)
            camera.setPreviewCallbackWithBuffer(this)
            camera.startPreview()
            previewActive = true
            updateFocusAreas(true)

            updateParameters {
                // Example: supported rates 7, 15, 24, 30 and a saved rate of 30 give 15; if no
                // rate from 15 to 29 is supported, minFps becomes null and the rate is left
                // unchanged.
                var minFps = it.supportedPreviewFrameRates?.minOrNull()
                // a minimum below 15 fps is replaced by the first supported rate from 15 up to the current rate
                if (minFps != null && minFps < 15) {
                    minFps = (15 until frameRate).firstOrNull { fps -> it.supportedPreviewFrameRates!!.contains(fps) }
                }
                if (minFps != null) {
                    it.previewFrameRate = minFps
                }
                Logger.logLines("gallifrey", "takePicture:update fps" + minFps)
            }

            // Each check below can only clear this flag; values that fail to parse are skipped.
            var isGood = true

            val focusScale = camera.parameters.get("cur-focus-scale")
            if (focusScale != null) {
                try {
                    if (focusScale.toInt() > controller!!.profile().maxFocusScale()) {
                        isGood = false
                    }
                } catch (e: Exception) {
                }
            }
            val focusDiopter = camera.parameters.get("cur-focus-diopter")
            if (focusDiopter != null) {
                try {
                    diopter = java.lang.Float.parseFloat(focusDiopter)
                    if (java.lang.Float.parseFloat(focusDiopter) < controller!!.profile().minFocusDiopter()) {
                        isGood = false
                    }
                } catch (e: Exception) {
                }
            }
            // Zero means no lens position had been reported when the capture was requested.
            val snapshot = lensPositionSnapshot
            if (snapshot != 0) {
                try {
                    if (snapshot < controller!!.profile().minLensPosition()) {
                        isGood = false
                    }
                } catch (e: Exception) {
                }
            }
            val lastFocusValue = focusValue
            if (lastFocusValue != 1000) {
                if (lastFocusValue < controller!!.profile().minFocusValue()) {
                    isGood = false
                }
            }
            // A profile maximum of 999 or minimum of 0 turns the matching manual-position check
            // off.
            val manualFocus = camera.parameters.get("manual-focus-position")
            if (manualFocus != null) {
                try {
                    if (controller!!.profile().maxManualFocusPosition() != 999 && manualFocus.toInt() > controller!!.profile().maxManualFocusPosition()) {
                        isGood = false
                    }
                } catch (e: Exception) {
                }
                try {
                    if (controller!!.profile().minManualFocusPosition() != 0 && manualFocus.toInt() < controller!!.profile().minManualFocusPosition()) {
                        isGood = false
                    }
                } catch (e: Exception) {
                }
            }
            // A profile maximum of 999.0 skips this check; index 1 of getFocusDistances is the
            // optimal focus distance in metres.
            if (controller!!.profile().maxFocusDistance() != 999.0f) {
                try {
                    val farNear = FloatArray(3)
                    camera.parameters.getFocusDistances(farNear)
                    if (farNear[1] > controller!!.profile().maxFocusDistance()) {
                        isGood = false
                    }
                } catch (e: Exception) {
                }
            }
            Logger.logLines("gallifrey", "cur_focus_diopter: ${focusDiopter}  ${controller!!.profile().minFocusDiopter()} ${isGood}")
            Logger.logLines("gallifrey", "onPictureTaken restart preview ${camera.parameters.pictureFormat} ")
            // Only JPEG captures are decoded and cropped; other formats go out whole in the else
            // branch.
            if (camera.parameters.pictureFormat == ImageFormat.JPEG) {
                Tracer.begin()
                val legacy = !isGood
                // EXIF is read only when no ISO functor exists, since applyIsoFunctor already
                // reported capture parameters otherwise.
                if (controller!!.profile().isoFunctor() == null) {
                    Logger.logLines("gallifrey", "not use iso functor")
                    try {
                        val metadata = JpegMetadataReader.readMetadata(BufferedInputStream(ByteArrayInputStream(data)))
                        val directories = metadata.directories
                        val sw = StringWriter()

                        sw.write("\n")
                        // Writes every tag except "User Comment" as directory-tag:description, one
                        // per line.
                        for (directory in directories) {
                            for (tag in directory.tags) {
                                val directoryName = tag.directoryName
                                val tagName = if (tag.hasTagName()) {
                                    tag.tagName
                                } else {
                                    tag.tagTypeHex
                                }
                                if (tagName == "User Comment") {
                                    continue
                                }
                                sw.write(directoryName)
                                sw.write("-")
                                sw.write(tagName)
                                sw.write(":")
                                sw.write(tag.description)
                                sw.write("\n")
                            }
                        }
                        sw.append("getFocusValue:" + focusValue + "\n")
                        sw.append("semLensPositionCurrent:" + lensPosition + "\n")
                        metadataDump = sw.toString()
                        val readDirectory = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory::class.java)
                        val iso = readDirectory.getInt(ExifSubIFDDirectory.TAG_ISO_EQUIVALENT)
                        val exposure = readDirectory.getRational(ExifSubIFDDirectory.TAG_EXPOSURE_TIME)

                        // A missing or zero exposure throws MetadataException, which the catch
                        // below only prints, so no capture parameters are reported.
                        if (exposure == null || exposure.denominator == 0L || exposure.numerator == 0L) {
                            throw MetadataException("fuck")
                        }

                        val exposureTime = exposure.toFloat()
                        controller?.onCaptureParams(iso, exposureTime, 0.0f)
                        Logger.logLines("gallifrey", "notValidDistance ${legacy} ${controller!!.profile().distanceCheckMode()} ")
                    } catch (e: ImageProcessingException) {
                        e.printStackTrace()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    } catch (e: MetadataException) {
                        e.printStackTrace()
                    }
                }

                // For a failed focus check the controller is told and the profile decides whether
                // the picture still counts; otherwise it is accepted.
                val distanceAccepted = if (legacy) {
                    controller!!.onInvalidDistance()
                    controller!!.profile().acceptsInvalidDistance()
                } else {
                    true
                }
                val pictureSize = controller!!.pictureSize()
                val offsetRatio = controller!!.getCenterOffset()
                // Left edge of a square of picture height centred at offsetRatio of the width:
                // width 4000, height 3000 and offset 0.5 give 2000 − 1500 = 500; a negative start
                // becomes 0.
                val cropStart = offsetRatio * pictureSize!!.width - pictureSize.height / 2
                val cropLeft = if (cropStart > 0) cropStart.toInt() else 0
                Tracer.end()
                // Decoding runs on decodeExecutor and the finished holder is posted back to
                // handler.
                decodeExecutor.submit(Runnable {
                    Tracer.begin()
                    // square region of picture height, mirrored when the sensor is not at 90 degrees
                    val decodeRegion: Rect = if (orientation == 90) {
                        Rect(cropLeft, 0, pictureSize.height + cropLeft, pictureSize.height)
                    } else {
                        // Mirrored from the right edge: width 4000, height 3000 and cropLeft 900
                        // give 900 to 3900 at 90 degrees but 100 to 3100 here.
                        Rect(pictureSize.width - cropLeft - pictureSize.height, 0, pictureSize.width - cropLeft, pictureSize.height)
                    }
                    if (true) {
                        Logger.logLines("gallifrey", "hasJPEG system")
                        var region: BitmapRegionDecoder? = null
                        try {
                            region = BitmapRegionDecoder.newInstance(data, 0, data.size, true)
                        } catch (e: IOException) {
                        }

                        // Full resolution and no density scaling, so the bitmap matches
                        // decodeRegion pixel for pixel.
                        val options = BitmapFactory.Options()
                        options.inSampleSize = 1
                        options.inJustDecodeBounds = false
                        options.inPreferQualityOverSpeed = false
                        options.inScaled = false

                        val bitmap = region!!.decodeRegion(decodeRegion, options)

                        Logger.logLines("gallifrey", "hasJPEG end system")
                        // Only the decoder is recycled; the bitmap stays valid until the holder is
                        // closed.
                        region.recycle()

                        handler?.post {
                            // close recycles the bitmap, so whoever closes the holder ends its
                            // use; getBuffer wraps the full JPEG bytes, not the crop.
                            val holder = object : ImageHolder {
                                override fun close() {
                                    bitmap.recycle()
                                }

                                override fun getBitmap(): Bitmap? {
                                    return bitmap
                                }

                                override fun getBuffer(): ByteBuffer {
                                    return ByteBuffer.wrap(data)
                                }

                                // Reads the fields when called, not when the holder was built.
                                override fun getFocus(): Double {
                                    return if (lensPositionSnapshot != 0) lensPositionSnapshot.toDouble() else diopter.toDouble()
                                }

                                override fun getJpegDecodeRegion(): Rect? {
                                    return decodeRegion
                                }

                                // The crop is square, so both sides are the picture height.
                                override fun getSize(): Resolution {
                                    return Resolution(pictureSize.height, pictureSize.height)
                                }

                                override fun isDistanceValid(): Boolean {
                                    return distanceAccepted
                                }

                                override fun orientation(): Int {
                                    return orientation
                                }

                                override fun getBufferStride(): Int {
                                    return 0
                                }

                                override fun getUVBuffer(): ByteBuffer? {
                                    return null
                                }

                                override fun getUbufferStride(): Int {
                                    return 0
                                }

                                override fun getVBuffer(): ByteBuffer? {
                                    return null
                                }

                                override fun getVbufferStride(): Int {
                                    return 0
                                }

                                override fun hasBitmap(): Boolean {
                                    return false
                                }

                                override fun hasJPEG(): Boolean {
                                    return true
                                }
                            }
                            // The future is already complete when the controller receives it.
                            val settableFuture = SettableFuture.create<ImageHolder>()
                            settableFuture.set(holder)
                            controller!!.onCaptureFuture(settableFuture, this@Level1Camera)
                        }
                    } else {
                        handler?.post {
                            val holder = object : ImageHolder {
                                override fun getBuffer(): ByteBuffer {
                                    return ByteBuffer.wrap(data)
                                }

                                override fun getFocus(): Double {
                                    return if (lensPositionSnapshot != 0) lensPositionSnapshot.toDouble() else diopter.toDouble()
                                }

                                override fun getJpegDecodeRegion(): Rect? {
                                    return decodeRegion
                                }

                                override fun getSize(): Resolution {
                                    return Resolution(pictureSize.height, pictureSize.height)
                                }

                                override fun isDistanceValid(): Boolean {
                                    return distanceAccepted
                                }

                                override fun orientation(): Int {
                                    return orientation
                                }

                                override fun close() {
                                }

                                override fun getBitmap(): Bitmap? {
                                    return null
                                }

                                override fun getBufferStride(): Int {
                                    return 0
                                }

                                override fun getUVBuffer(): ByteBuffer? {
                                    return null
                                }

                                override fun getUbufferStride(): Int {
                                    return 0
                                }

                                override fun getVBuffer(): ByteBuffer? {
                                    return null
                                }

                                override fun getVbufferStride(): Int {
                                    return 0
                                }

                                override fun hasBitmap(): Boolean {
                                    return false
                                }

                                override fun hasJPEG(): Boolean {
                                    return true
                                }
                            }
                            val settableFuture = SettableFuture.create<ImageHolder>()
                            settableFuture.set(holder)
                            controller!!.onCaptureFuture(settableFuture, this@Level1Camera)
                            if (controller!!.isTorchEnabled() && torchOn) {
                                updateParameters {
                                    chooseFlashMode(it)
                                }
                            }
                        }
                    }
                    Tracer.end()
                })
            } else {
                // Non-JPEG data goes out unchanged with the full picture size and no region, and
                // its distance is reported valid whatever the focus checks found.
                val holder = object : ImageHolder {
                    override fun getBuffer(): ByteBuffer {
                        return ByteBuffer.wrap(data)
                    }

                    override fun getSize(): Resolution {
                        return controller!!.pictureSize()!!
                    }

                    override fun orientation(): Int {
                        return orientation
                    }

                    override fun close() {
                    }

                    override fun getBitmap(): Bitmap? {
                        return null
                    }

                    override fun getBufferStride(): Int {
                        return 0
                    }

                    override fun getJpegDecodeRegion(): Rect? {
                        return null
                    }

                    override fun getUVBuffer(): ByteBuffer? {
                        return null
                    }

                    override fun getUbufferStride(): Int {
                        return 0
                    }

                    override fun getVBuffer(): ByteBuffer? {
                        return null
                    }

                    override fun getVbufferStride(): Int {
                        return 0
                    }

                    override fun hasBitmap(): Boolean {
                        return false
                    }

                    override fun hasJPEG(): Boolean {
                        return false
                    }

                    override fun isDistanceValid(): Boolean {
                        return true
                    }
                }
                val settableFuture = SettableFuture.create<ImageHolder>()
                settableFuture.set(holder)
                controller!!.onCaptureFuture(settableFuture, this)
            }
        }
    }

    /**
     * A frame is ignored once released, applies focus mode or flash when flagged, is handed back
     * unprocessed within 500 ms of attach, and otherwise goes to the controller before the buffer
     * is returned to the camera.
     */
    override fun onPreviewFrame(data: ByteArray?, camera: CommonCamera) {
        if (released) {
            return
        }
        if (needsFocusModeSet) {
            updateParameters {
                it.setFocusMode(focusModeOverride)
            }
            needsFocusModeSet = false
        }
        if (!needsParamUpdate && torchOn) {
            updateParameters {
                chooseFlashMode(it)
            }
            needsParamUpdate = true
        }
        // frames arriving within 500 ms of preview start are handed straight back to the camera
        if (System.currentTimeMillis() - lastFrameTime < 500) {
            this.camera?.addCallbackBuffer(previewBuffer)
            return
        }
        // data is previewBuffer, which goes back to the camera right after this call, so bytes
        // read later through sync or getBuffer may come from a newer frame.
        controller!!.onPreviewFrame(object : ImageHolder {

            var copied: Boolean = false

            override fun getBuffer(): ByteBuffer {
                sync()
                return ByteBuffer.wrap(pictureBuffer)
            }

            override fun getBufferStride(): Int {
                // Width rounded up to a multiple of 16: 1080 gives 1088, 1920 stays 1920.
                return Math.ceil(controller!!.previewSize()!!.width.toDouble() / 16.0).toInt() * 16
            }

            override fun getSize(): Resolution {
                return controller!!.previewSize()!!
            }

            override fun orientation(): Int {
                return orientation
            }

            override fun sync() {
                if (!copied) {
                    // Copies pictureBuffer's length, which initCamera made equal to
                    // previewBuffer's.
                    System.arraycopy(data!!, 0, pictureBuffer, 0, pictureBuffer!!.size)
                }
            }

            override fun close() {
            }

            override fun getBitmap(): Bitmap? {
                return null
            }

            override fun getJpegDecodeRegion(): Rect? {
                return null
            }

            override fun getUVBuffer(): ByteBuffer? {
                return null
            }

            override fun getVBuffer(): ByteBuffer? {
                return null
            }

            override fun hasBitmap(): Boolean {
                return false
            }

            override fun hasJPEG(): Boolean {
                return false
            }

            override fun isDistanceValid(): Boolean {
                return true
            }
        }, this)
        this.camera?.addCallbackBuffer(previewBuffer)
    }

    /**
     * Sets released first so frame, focus and health callbacks stop acting, detaches callback,
     * preview and texture, then releases in its own try so it runs even if detaching threw. camera
     * and sharedCamera still refer to the released object.
     */
    override fun markClosed() {
        super.markClosed()
        this.released = true
        if (camera != null) {
            try {
                surfaceSubscription?.unsubscribe()
                camera!!.setPreviewCallback(null)
                camera!!.stopPreview()
                camera!!.setPreviewTexture(null)
                // One specific model also gets unlock before release.
                if (Build.MODEL == "D5102") {
                    camera!!.unlock()
                }
            } catch (e: Exception) {
            }
            try {
                camera!!.release()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Restores the frame rate saved by onPictureTaken, once.
     */
    override fun onStart() {
        if (!this.isClosed) {
            val fps = frameRate
            if (fps != 0) {
                frameRate = 0
                updateParameters {
                    it.previewFrameRate = fps
                }
            }
        }
    }

    /**
     * The next preview frame applies the flash mode again.
     */
    override fun onStop() {
        needsParamUpdate = false
    }

    /**
     * Turns the torch off once; the torchOn check keeps repeated pauses from rewriting parameters.
     */
    override fun onPause() {
        Log.i("Torchon", "Set Torch Off $torchOn")
        if (torchOn && !this.released) {
            this.torchOn = false
            updateParameters {
                it.setFlashMode(Camera.Parameters.FLASH_MODE_OFF)
            }
        }
    }

    /**
     * Mirror of onPause: sets torch mode only when it had been turned off and the camera isn't
     * released.
     */
    override fun onResume() {
        Log.i("Torchon", "Set Torch On $torchOn")
        if (!torchOn && !this.released) {
            this.torchOn = true
            updateParameters {
                it.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH)
            }
        }
    }

    /**
     * Requests a still capture: it reports functor capture parameters, may switch the flash on,
     * records focus value and lens position, and calls takePicture with this as the JPEG callback.
     * Any throw leads to one more takePicture; takingPicture is cleared only when that also fails.
     */
    override fun stopPreview() {
        if (takingPicture) {
            return
        }
        try {
            applyIsoFunctor()
            val flashMode = controller?.profile()?.getFlashMode()
            if (flashMode == Camera.Parameters.FLASH_MODE_ON) {
                try {
                    Logger.logLines("gallifrey", "takePicture FLASH_MODE_ON")
                    updateParameters {
                        it.flashMode = Camera.Parameters.FLASH_MODE_ON
                    }
                } catch (e: Exception) {
                }
            }
            takingPicture = true
            try {
                // Cameras without this value throw, which is logged; a reading of 0 keeps the
                // previous value.
                val focusValue = camera!!.focusValue
                if (focusValue != 0) {
                    this.focusValue = focusValue
                }
            } catch (e: Throwable) {
                Logger.logLines("gallifrey", "huiwai ${e.message}")
            }
            lensPositionSnapshot = lensPosition
            camera!!.takePicture(null, null, this)
        } catch (e: Throwable) {
            takingPicture = false

            try {
                takingPicture = true
                camera!!.takePicture(null, null, this)
            } catch (e: Throwable) {
                takingPicture = false
            }

            Logger.logLines("gallifrey", "takePicture $e")
            val trace = ByteArrayOutputStream()
            val writer = PrintWriter(trace)
            e.printStackTrace(writer)
            writer.flush()
            Logger.logLines("gallifrey", "takePicture ${e}" + trace.toString())
        }
    }

    /**
     * Recomputes and posts the display matrix for the last display size; does nothing before a
     * texture has arrived.
     */
    override fun release() {
        displaySize?.let {
            val displayMatrix = controller!!.getDisplayMatrix(it)
            mainHandler!!.post {
                preview!!.setDisplayRegion(displayMatrix)
            }
        }
    }

    /**
     * Dismissing this dialog exits the process through ExitOnDismiss.
     */
    private fun showCameraUnavailableDialog(log: String = "") {
        val builder: AlertDialog.Builder = AlertDialog.Builder(context, R.style.NiskaDialogTheme)
        builder.setMessage("Camera is not available, possibly there is another app occupied the camera or system does not granted suitable premisision to this app ")
        val dialog: AlertDialog = builder.show()
        dialog.setOnDismissListener(ExitOnDismiss)
    }

    private fun showCameraDisabledDialog(log: String = "") {
        val builder: AlertDialog.Builder = AlertDialog.Builder(context, R.style.NiskaDialogTheme)
        builder.setMessage("Camera is disabled by administrator of this device.\n")
        val dialog: AlertDialog = builder.show()
        dialog.setOnDismissListener(ExitOnDismiss)
    }

    /**
     * True only when exposure compensation sits at the camera's maximum.
     */
    override val isPreviewing: Boolean get() {
        val param = camera?.parameters
        return param != null && param.exposureCompensation == param.maxExposureCompensation
    }

    /**
     * True when exposure compensation is at the camera's minimum or at the profile's minimum.
     */
    override val isAvailable: Boolean get() {
        val param = camera?.parameters
        return param != null && (param.exposureCompensation == param.minExposureCompensation || param.exposureCompensation == controller!!.profile().minExposureCompensation())
    }

    /**
     * Builds focus and metering areas in the −1000..1000 area space, mirrors them for orientation
     * and writes them with focusModeToUse in one parameter update.
     */
    private fun updateFocusAreas(preview: Boolean) {
        val rect = Rect(-1000, -1000, 1000, 1000)

        val flipTouch = flipRectForOrientation(controller!!.computeFocusRect(rect, false), rect)
        // Each edge of the focus rect moves by 0 or 1 at random, so consecutive writes usually
        // differ.
        flipTouch.top += IntRange(0, 1).random(Random.Default)
        flipTouch.left += IntRange(0, 1).random(Random.Default)
        flipTouch.bottom += IntRange(0, 1).random(Random.Default)
        flipTouch.right += IntRange(0, 1).random(Random.Default)

        // height() is read again after top moves: height 100 moves top out by 25, then bottom by
        // (150 − 125) / 2 = 12, ending at 137.
        if (flipTouch.height() < 150) {
            flipTouch.top -= (150 - flipTouch.height()) / 2
            flipTouch.bottom += (150 - flipTouch.height()) / 2
        }
        if (flipTouch.width() < 150) {
            flipTouch.left -= (150 - flipTouch.width()) / 2
            flipTouch.right += (150 - flipTouch.width()) / 2
        }
        // The metering rect is mirrored the same way but neither jittered nor widened.
        val flipMeter = flipRectForOrientation(controller!!.computeFocusRect(rect, true), rect)
        // Weight 1000 is the top of the Camera.Area weight range.
        val focusArea = arrayOf(CommonCamera.Area.invoke(flipTouch, 1000))
        val meterArea = arrayOf(CommonCamera.Area.invoke(flipMeter, 1000))

        val param = camera?.parameters as CommonCamera.Parameters

        // Areas are set only where the camera accepts at least one.
        if (param.maxNumFocusAreas > 0) {
            param.focusAreas = Arrays.asList(*focusArea)
        }
        param.focusMode = focusModeToUse
        if (param.maxNumMeteringAreas > 0) {
            param.meteringAreas = Arrays.asList(*meterArea)
        }
        // That key is set only if the camera already reports it.
        if (param.get("mtk-cam-mode") != null) {
            param.set("mtk-cam-mode", "1")
        }
        camera?.parameters = param
        Logger.logLines("gallifrey", "autofocus: updatemode  " + focusModeToUse)
        if ("publish".lowercase(Locale.getDefault()) == "beta") {
            camera?.parameters?.let {
                mainHandler?.post {
                    for (key in it.flatten().split(";")) {
                        Logger.logLines("gallifrey", " focuscode " + " " + key)
                    }
                }
            }
        }
    }

    /**
     * Picks focusModeOverride: continuous-picture when supported and not already the main mode;
     * else the first supported mode in preferredFocusModes other than the main one; else the main
     * mode. Example: main "auto" with auto and macro supported gives macro; main "fixed" with only
     * fixed gives fixed.
     */
    private fun chooseFocusMode(parameters: CommonCamera.Parameters) {
        focusModeOverride = ""
        if (focusModeToUse != Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE && parameters.supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            focusModeOverride = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
            return
        }

        for (mode in parameters.supportedFocusModes) {
            if (mode != focusModeToUse && mode in preferredFocusModes) {
                focusModeOverride = mode
                break
            }
        }
        if (focusModeOverride == "") {
            focusModeOverride = focusModeToUse
        }
    }

    /**
     * Uses the controller's flash mode when the camera lists it; otherwise sets FLASH_MODE_ON,
     * also when the list is null.
     */
    fun chooseFlashMode(parameters: CommonCamera.Parameters) {
        val supported = parameters.supportedFlashModes
        if (supported != null && supported.contains(controller!!.getFlashMode())) {
            parameters.flashMode = controller!!.getFlashMode()!!
            return
        }
        parameters.flashMode = Camera.Parameters.FLASH_MODE_ON
    }

    /**
     * Moves exposure compensation one index in the metered direction and returns true when a step
     * was issued. Steps coarser than 0.3 EV are refused outright: 0.333 returns false, 0.167
     * proceeds. Before stepping, exposureValue is set from the pre-step index.
     */
    override fun applyExposure(metering: ExposureMetering): Boolean {
        val currentParameters = camera?.parameters
        val step = currentParameters?.exposureCompensationStep
        if (step != null && step > 0.3) {
            return false
        }
        val direction = metering.direction
        var flag = false

        val exposureTime = camera?.parameters?.get("cur-exposure-time")
        val exposureGoal: Float = if (exposureTime != null) {
            try {
                java.lang.Float.parseFloat(exposureTime)
            } catch (e: Exception) {
                0.0f
            }
        } else {
            0.0f
        }

        // while the preview still shows the last exposure time, hold off further changes for a while
        if (exposureAdjusting) {
            val last = lastExposure
            if (last != 0.0f) {
                if (exposureGoal == last) {
                    // Example: a step at t = 0 while reading "33.3"; at 200 ms with the same
                    // reading it returns false, at 350 ms it clears the hold and continues.
                    if (System.currentTimeMillis() - lastFocusTime < exposureHoldMillis) {
                        return false
                    }
                    exposureAdjusting = false
                } else {
                    exposureAdjusting = false
                }
            }
        }

        val oldStep = currentParameters?.exposureCompensation
        if (currentParameters != null) {
            exposureValue = currentParameters.exposureCompensationStep * currentParameters.exposureCompensation
        }
        when (direction) {
            // Positive adds one without checking the maximum; Negative subtracts only when both
            // the camera and profile minimums allow, yet still counts as a step; Reset subtracts
            // one unchecked.
            ExposureDirection.Positive -> {
                updateParameters {
                    it.exposureCompensation = it.exposureCompensation + 1
                    flag = true
                }
            }
            ExposureDirection.Negative -> {
                updateParameters {
                    if (it.exposureCompensation - 1 >= it.minExposureCompensation && it.exposureCompensation - 1 >= controller!!.profile().minExposureCompensation()) {
                        it.exposureCompensation = it.exposureCompensation - 1
                    }
                    flag = true
                }
            }
            ExposureDirection.Reset -> {
                updateParameters {
                    it.exposureCompensation = it.exposureCompensation - 1
                    flag = true
                }
            }
            else -> {
            }
        }
        val newStep = currentParameters?.exposureCompensation
        val currentExposureTime = currentParameters?.get("cur-exposure-time")
        Logger.logLines("gallifrey", "ProfileExposure updateExposure : ${direction.name} from ${oldStep} to ${newStep} ($currentExposureTime) [${metering.average}] $exposureGoal")
        // Records the reading and time that the hold above compares against.
        if (flag) {
            lastExposure = exposureGoal
            exposureAdjusting = true
            lastFocusTime = System.currentTimeMillis()
        }
        return flag
    }

    /**
     * Restarts autoFocus every time the boolean result arrives, so it runs until autoFocus throws.
     */
    fun startAutoFocusLoop(camera: CommonCamera) {
        camera.autoFocus(object : CommonCamera.AutoFocusCallback {
            override fun onAutoFocus(success: Boolean, semCamera: CommonCamera) {
                startAutoFocusLoop(camera)
            }

            override fun onAutoFocus(state: Int, semCamera: CommonCamera) {
                TODO("not implemented")
            }
        })
    }

    override fun getCameraId(): String? {
        return cameraId
    }

    /**
     * A non-empty message is appended after "Error code:"; either way dismissing exits the
     * process.
     */
    private fun showDeviceUnsupportedDialog(log: String? = "") {
        if (log == "") {
            val builder: AlertDialog.Builder = AlertDialog.Builder(context, R.style.NiskaDialogTheme)
            builder.setMessage("We are unable to support your device. Please try again with better device!")
            val dialog: AlertDialog = builder.show()
            dialog.setOnDismissListener(ExitOnDismiss)
        } else {
            val builder: AlertDialog.Builder = AlertDialog.Builder(context, R.style.NiskaDialogTheme)
            builder.setMessage("We are unable to support your device. Please try again with better device!" + "Error code:" + log)
            val dialog: AlertDialog = builder.show()
            dialog.setOnDismissListener(ExitOnDismiss)
        }
    }

    /**
     * Mirrors horizontally within bounds unless orientation is 90: in −1000..1000, left 200 and
     * right 600 become −600 and −200.
     */
    private fun flipRectForOrientation(rect: Rect, bounds: Rect): Rect {
        Logger.logLines("gallifrey", "flipOrientation ${orientation}")
        return if (orientation == 90) {
            rect
        } else {
            val right = bounds.right + bounds.left - rect.left
            val left = bounds.right + bounds.left - rect.right
            Rect(left, rect.top, right, rect.bottom)
        }
    }

    /**
     * Applied on handler; a "focus-mode" change also resets focusModeToUse and recomputes the
     * override before the raw value is written.
     */
    override fun onParameterChanged(name: String, value: String) {
        handler?.post {
            if (!isClosed) {
                val param = camera?.parameters
                if (name == "focus-mode") {
                    focusModeToUse = value
                    chooseFocusMode(param!!)
                }
                param?.set(name, value)
                param?.let {
                    camera?.parameters = it
                }
            }
        }
    }

    /**
     * Later steps overwrite earlier ones, so order matters. Profile extras are set only for keys
     * the camera already has, while parameterOverrides are set unconditionally. "sharpness" can be
     * set four times and the last applicable one wins: "low", then "0", then the profile's
     * sharpness(), then sharpnessLevel unless it is −999.
     */
    fun applyParameterDefaults(parameters: CommonCamera.Parameters) {
        parameters.jpegQuality = 100
        val extras = controller!!.profile().extraParameters()
        for (extra in extras.keySet()) {
            // getString(extra)!! throws when a key has no string value.
            val value = extras.getString(extra)!!
            if (parameters.get(extra) != null) {
                parameters.set(extra, value)
            }
        }
        if (parameters.get("phase-af") != null) {
            parameters.set("phase-af", "on")
        }
        if (parameters.get("mtk-cam-mode") != null) {
            parameters.set("mtk-cam-mode", "1")
        }

        if (parameters.get("fb-extreme-beauty") != null) {
            parameters.set("fb-extreme-beauty", "false")
        }
        // Turns phase autofocus on whenever its value list contains "on".
        if (parameters.get("phase-af-values") != null) {
            val phaseAfValues = parameters.get("phase-af-values")!!
            if (phaseAfValues.contains("on")) {
                parameters.set("phase-af", "on")
            }
        }
        if (controller!!.profile().isZslEnabled() && parameters.get("zsl") != null) {
            parameters.set("zsl", "on")
        }

        // Matrix metering is chosen only when the camera lists it among its metering values.
        if (parameters.get("metering") != null && parameters.get("metering-value") != null && parameters.get("metering-value")!!.contains("matrix")) {
            parameters.set("metering", "matrix")
        }

        if (controller!!.profile().isZsdEnabled() && parameters.get("zsd-mode") != null) {
            parameters.set("zsd-mode", "on")
        }
        controller?.profile()?.parameterOverrides()?.let { overrides ->
            for (extra in overrides) {
                parameters.set(extra.key, extra.value)
            }
        }
        // Denoise is switched off unless the profile keeps it, and only when the camera offers
        // "denoise-off".
        val keepDenoise = controller?.profile()?.keepsDenoise() ?: false
        if (!keepDenoise && parameters.get("denoise-values") != null && parameters.get("denoise-values")!!.contains("denoise-off")) {
            parameters.set("denoise", "denoise-off")
        }

        // reduce filters
        if (parameters.get("fb-sharp") != null) {
            val min = parameters.get("fb-sharp-min")
            if (min != null) {
                parameters.set("fb-sharp", min)
            }
        }

        if (parameters.get("fb-smooth-level") != null) {
            val min = parameters.get("fb-smooth-level-min")
            if (min != null) {
                parameters.set("fb-smooth-level", min)
            }
        }

        if (parameters.get("sharpness") != null && parameters.get("sharpness-values") != null && (parameters.get("sharpness-values")!!.contains("low"))) {
            parameters.set("sharpness", "low")
        }

        // Any camera reporting "max-sharpness" gets "0", overriding the "low" just set.
        if (parameters.get("sharpness") != null && parameters.get("max-sharpness") != null) {
            parameters.set("sharpness", "0")
        }

        if (parameters.get("edge") != null && parameters.get("edge-values") != null && (parameters.get("edge-values")!!.contains("low"))) {
            parameters.set("edge", "low")
        }
        if (controller!!.profile().prefersLowContrast() && parameters.get("contrast-values") != null && parameters.get("contrast-values")!!.contains("low")) {
            parameters.set("contrast", "low")
        }
        controller!!.profile().sharpness()?.let { s -> parameters.set("sharpness", s.toInt()) }

        // −999 means the profile sets no level.
        if (controller!!.profile().sharpnessLevel() != -999) {
            parameters.set("sharpness", controller!!.profile().sharpnessLevel())
        }

        // Flash and HDR scene mode come last.
        chooseFlashMode(parameters)
        if (controller!!.isHdrEnabled() && parameters.supportedSceneModes.contains(Camera.Parameters.SCENE_MODE_HDR)) {
            parameters.setSceneMode(Camera.Parameters.SCENE_MODE_HDR)
        }
    }

    /**
     * After the superclass call it runs initCamera, reporting any Exception to the controller;
     * with a camera, it applies the controller's flash mode and then subscribes to preview
     * textures.
     */
    override fun initHandlers(handler: Handler, mainThreadHandler: Handler) {
        super.initHandlers(handler, mainThreadHandler)
        try {
            initCamera()
        } catch (e: Exception) {
            controller!!.reportCrash(e)
            return
        }
        if (camera == null) return
        updateParameters {
            val flashList = it.supportedFlashModes
            // Only a supported controller flash mode is applied, and only with the torch on;
            // otherwise the camera keeps its current mode.
            if (torchOn && flashList != null && flashList.contains(controller!!.getFlashMode())) {
                it.flashMode = controller!!.getFlashMode()!!
            }
        }
        // attached belongs to this subscription: the first usable texture gets full setup, later
        // ones only retarget the preview texture, and every one recomputes the display size and
        // matrix.
        surfaceSubscription = preview!!.surfaceTextureObservable!!.subscribe(object : Subscriber<SizedTexture>() {
            var attached = false

            override fun onCompleted() {}
            override fun onError(e: Throwable) {}
            override fun onNext(texture: SizedTexture?) {
                if (texture == null) {
                    return
                }
                // A released texture (API 26 and up) is skipped.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && texture.surfaceTexture.isReleased) {
                    return
                }
                try {
                    Logger.logLines("gallifrey", "surfaceTextureListener onNext ${texture} ${texture.size.width} ${texture.size.height}")
                    this@Level1Camera.handler?.post {
                        try {
                            Logger.logLines("gallifrey", "release camera ${released} ${Thread.currentThread().name}")

                            if (!released) {
                                if (!attached) {
                                    // ZSL is requested before the preview starts.
                                    if (controller!!.profile().isZslEnabled()) {
                                        try {
                                            updateParameters {
                                                it.set("zsl", "on")
                                            }
                                        } catch (e: Throwable) {
                                        }
                                    }
                                    try {
                                        // If attaching fails, the camera reconnects and the attach
                                        // is tried once more.
                                        camera!!.setPreviewTexture(texture.surfaceTexture)
                                    } catch (e: Exception) {
                                        camera!!.reconnect()
                                        camera!!.setPreviewTexture(texture.surfaceTexture)
                                    }
                                    Logger.logLines("gallifrey", "addCallbackBuffer ?  ${attached} ${this@Level1Camera}")
                                    // Starts the 500 ms window in which onPreviewFrame returns
                                    // frames unprocessed.
                                    lastFrameTime = System.currentTimeMillis()
                                    lensPositionSnapshot = 0
                                    camera!!.addCallbackBuffer(previewBuffer)
                                    camera!!.setPreviewCallbackWithBuffer(this@Level1Camera)
                                    try {
                                        Logger.logLines("gallifrey", "startPreview")
                                        camera!!.startPreview()
                                        previewActive = true
                                        Logger.logLines("gallifrey", "startPreview done")
                                        needsParamUpdate = false
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                        controller!!.profile().setZslEnabled(false)
                                        updateParameters {
                                            it.set("zsl", "off")
                                        }
                                        camera!!.startPreview()
                                    }
                                    try {
                                        // Failure to mute the shutter is ignored.
                                        camera!!.enableShutterSound(false)
                                    } catch (e: Exception) {
                                    }
                                    if (Logger.isEnabled) {
                                        Logger.logLines("gallifrey", camera!!.parameters.flatten())
                                    }
                                    try {
                                        // The lens listeners below each sit in their own try,
                                        // since a CommonCamera may not support them; all of them
                                        // store only nonzero positions in lensPosition.
                                        camera!!.setCameraSensorDataListener(object : CommonCamera.CameraSensorDataListener {
                                            override fun onCameraSensorData(cameraSensorData: CommonCamera.CameraSensorData) {
                                                Logger.logLines("gallifrey", "Wrapper:len paf:${cameraSensorData.driverResolution} ${cameraSensorData.lensPositionCurrent} ${cameraSensorData.lensPositionMax} ${cameraSensorData.lensPositionMin} ${cameraSensorData.exposureTime} ${cameraSensorData.exposureValue} ${cameraSensorData.iso} ")

                                                if (cameraSensorData.lensPositionCurrent.toInt() != 0) {
                                                    lensPosition = cameraSensorData.lensPositionCurrent.toInt()
                                                }
                                                // The listener enables itself again on every
                                                // callback.
                                                camera!!.setCameraSensorDataListenerEnabled(true)
                                            }
                                        })
                                        camera!!.setCameraSensorDataListenerEnabled(true)
                                    } catch (e: Exception) {
                                        Logger.logLines("gallifrey", "SecCamera setCameraSensorDataListener ${e.message}")
                                    }
                                    try {
                                        camera!!.setPhaseAutoFocusCallback(object : CommonCamera.PhaseAutoFocusCallback {
                                            override fun onPhaseAutoFocus(mode: Short, goalPos: Short, reliability: Short, lensPositionCurrent: Short, driverResolution: Short) {
                                                Logger.logLines("gallifrey", "Wrapper:len paf:${driverResolution} ${mode} ${goalPos} ${reliability} ${lensPositionCurrent}")

                                                if (goalPos.toInt() != 0) {
                                                    lensPosition = goalPos.toInt()
                                                }
                                            }
                                        })
                                    } catch (e: Exception) {
                                        Logger.logLines("gallifrey", "SecCamera setPhaseAutoFocusCallback ${e.message}")
                                    }
                                    try {
                                        camera!!.setPhaseAFCallback(object : CommonCamera.PhaseAFCallback {
                                            override fun onPhaseAF(mode: Short, goalPos: Short, reliability: Short, lensPositionCurrent: Short, driverResolution: Short) {
                                                Logger.logLines("gallifrey", "Wrapper:len paf:${driverResolution} ${mode} ${goalPos} ${reliability} ${lensPositionCurrent}")

                                                if (goalPos.toInt() != 0) {
                                                    lensPosition = goalPos.toInt()
                                                }
                                            }
                                        })
                                    } catch (e: Exception) {
                                        Logger.logLines("gallifrey", "SecCamera setPhaseAFCallback ${e.message}")
                                    }
                                    try {
                                        camera!!.setOnPafResultListener(object : CommonCamera.OnPafResultListener {
                                            override fun onPafResult(mode: Short, goalPos: Short, reliability: Short, lensPositionCurrent: Short, driverResolution: Short) {
                                                Logger.logLines("gallifrey", "Wrapper:len paf:${driverResolution} ${mode} ${goalPos} ${reliability} ${lensPositionCurrent}")

                                                if (goalPos.toInt() != 0) {
                                                    lensPosition = goalPos.toInt()
                                                }
                                            }
                                        })
                                        // Result delivery is switched on after the listener is
                                        // set.
                                        camera!!.enablePafReuslt(true)
                                    } catch (e: Exception) {
                                        Logger.logLines("gallifrey", "SecCamera setOnPafResultListener ${e.message}")
                                    }
                                    // Defaults are applied only after the preview has started.
                                    attached = true
                                    updateParameters {
                                        applyParameterDefaults(it)
                                    }
                                } else {
                                    try {
                                        camera!!.setPreviewTexture(texture.surfaceTexture)
                                    } catch (e: Exception) {
                                        Logger.logLines("gallifrey", "setPreviewTexture Exception ${e}")
                                    }
                                }

                                // display keeps the texture width and the preview aspect ratio
                                val size = Resolution(texture.size.width, texture.size.width * controller!!.previewSize()!!.width / controller!!.previewSize()!!.height)
                                // Texture width 1080 with a 1920×1080 preview gives 1080 × 1920;
                                // release() reuses this size.
                                displaySize = size

                                Logger.logLines("gallifrey", "try getDisplayMatrxix")
                                val displayMatrix = controller!!.getDisplayMatrix(size)
                                mainHandler!!.post {
                                    preview!!.setDisplayRegion(displayMatrix)
                                }
                            }
                        } catch (e: Exception) {
                            // Errors in the posted work are reported to the controller on the main
                            // thread.
                            mainHandler?.post {
                                controller?.reportCrash(e)
                            }
                        }
                    }
                } catch (t: Throwable) {
                    mainHandler?.post {
                        controller?.reportCrash(t)
                    }
                }
            }
        })
    }

    /**
     * Read, edit, write of the whole parameter set; nothing happens once closed. The cast throws
     * when camera is null, and a failed write is only logged, so the edit is lost without the
     * caller knowing.
     */
    fun updateParameters(action: (CommonCamera.Parameters) -> Unit) {
        if (!isClosed) {
            val param = camera?.parameters as CommonCamera.Parameters
            action(param)
            try {
                camera?.parameters = param
            } catch (e: Exception) {
                Logger.logLines("gallifrey", "${e}")
            }
        }
    }

    /**
     * Profiles using continuous focus only get success reported after 1 ms without a focus run.
     * Otherwise the focus mode may be toggled through the override and back, areas are refreshed,
     * and autoFocus starts 100 ms later; its boolean result goes to the callback and the state
     * form is ignored.
     */
    override fun requestFocus(callback: OpenCallback) {
        if (!released) {
            if (controller?.profile()?.usesContinuousFocusOnly() == true) {
                if (camera?.parameters?.focusMode != Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) {
                    updateParameters {
                        it.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
                    }
                }
                // The result is posted to handler, never delivered inline.
                handler?.postDelayed({
                    callback.onFocusResult(this, true)
                }, 1L)
                return
            }
            // Writing the override and then focusModeToUse makes the camera see a mode change even
            // when focusModeToUse is already set.
            if (controller?.profile()?.resetsFocusMode() == true) {
                updateParameters {
                    it.focusMode = focusModeOverride
                }
                updateParameters {
                    it.focusMode = focusModeToUse
                }
            }
            if (!released) {
                updateFocusAreas(true)
                val focusAction = {
                    camera?.autoFocus(object : CommonCamera.AutoFocusCallback {
                        override fun onAutoFocus(success: Boolean, semCamera: CommonCamera) {
                            callback.onFocusResult(this@Level1Camera, success)
                        }

                        override fun onAutoFocus(state: Int, semCamera: CommonCamera) {
                        }
                    })
                }
                // Focus starts 100 ms after the areas were written.
                handler?.postDelayed({ focusAction() }, 100L)
            }
        }
    }

    /**
     * Only stores the id; the camera itself is opened in initCamera.
     */
    override fun openCamera(id: String?) {
        cameraId = id
    }

    /**
     * Keeps values strictly inside ±1000: −1200 gives −999, 1000 gives 999, 500 stays 500.
     */
    fun clampSensorValue(s: Int): Int {
        return if (s <= -1000) -999 else if (s >= 1000) 999 else s
    }

    override fun setFocusDistance(distance: Float) {
    }

    override fun getCameraName(): String {
        return "0"
    }

    /**
     * Empty; the preview starts when a surface texture attaches.
     */
    override fun startPreview() {
    }

    /**
     * Copies width and height from a camera size into a Resolution for the controller's size
     * lists.
     */
    inner class SizeConverter : AppUtils.Transformer<CommonCamera.Size, Resolution> {
        override fun transform(size: CommonCamera.Size): Resolution {
            return Resolution(size.width, size.height)
        }
    }

    /**
     * Applies dumpClass to the platform Camera class; tagPrefix uses it.
     */
    object CameraClassNameSupplier : () -> String {
        override fun invoke() = Camera::class.java.dumpClass()
    }

    /**
     * Dismissing the dialog ends the whole process.
     */
    object ExitOnDismiss : DialogInterface.OnDismissListener {
        override fun onDismiss(dialog: DialogInterface) {
            System.exit(0)
        }
    }

    /**
     * Same as CameraClassNameSupplier but for cameraClass, which may be a vendor class.
     */
    object CachedCameraClassName : () -> String {
        override fun invoke(): String {
            val cls = cameraClass
            return cls.dumpClass()
        }
    }

    /**
     * Parameter actions for updateParameters; this one sets continuous-picture, ZslOnSetter and
     * ZslOffSetter touch "zsl" only when the camera has it, and the flash setters set their mode
     * without checking support.
     */
    object ContinuousFocusSetter : (CommonCamera.Parameters) -> Unit {
        override fun invoke(parameters: CommonCamera.Parameters) {
            parameters.setFocusMode("continuous-picture")
        }
    }

    object ZslOnSetter : (CommonCamera.Parameters) -> Unit {
        override fun invoke(parameters: CommonCamera.Parameters) {
            if (parameters.get("zsl") != null) {
                parameters.set("zsl", "on")
            }
        }
    }

    object ZslOffSetter : (CommonCamera.Parameters) -> Unit {
        override fun invoke(parameters: CommonCamera.Parameters) {
            if (parameters.get("zsl") != null) {
                parameters.set("zsl", "off")
            }
        }
    }

    object FlashOnSetter : (CommonCamera.Parameters) -> Unit {
        override fun invoke(parameters: CommonCamera.Parameters) {
            parameters.setFlashMode("on")
        }
    }

    /**
     * Sets the owner's preview display region to the stored matrix; preview!! throws if the owner
     * has no preview.
     */
    class DisplayRegionUpdater : Runnable {
        private val matrix: Matrix
        private val level: Level1Camera

        constructor(matrix: Matrix, level: Level1Camera) {
            this.matrix = matrix
            this.level = level
        }

        override fun run() {
            level.preview!!.setDisplayRegion(matrix)
        }
    }

    /**
     * Raises compensation by one only within the camera maximum and flags the change only then:
     * index 2 with maximum 2 stays 2, flag untouched.
     */
    class ExposureIncreaser : (CommonCamera.Parameters) -> Unit {
        private val changed: Ref.BooleanRef

        constructor(changed: Ref.BooleanRef) {
            this.changed = changed
        }

        override fun invoke(parameters: CommonCamera.Parameters) {
            if (parameters.getExposureCompensation() + 1 <= parameters.getMaxExposureCompensation()) {
                parameters.setExposureCompensation(parameters.getExposureCompensation() + 1)
                changed.element = true
            }
        }
    }

    /**
     * Starts a focus chain: autoFocus with FocusCallback, which may lead to one more run through
     * RetryAutoFocusCallback or FocusRetryCallback; each callback object ignores repeats via
     * focusHandled, so it passes at most one result to callback.
     */
    class AutoFocusRunnable : () -> Unit {
        val owner: Level1Camera
        val callback: OpenCallback

        constructor(owner: Level1Camera, callback: OpenCallback) {
            this.owner = owner
            this.callback = callback
        }

        override fun invoke() {
            try {
                // Any throw here, including from a null camera, is reported to the callback as a
                // focus failure.
                owner.camera!!.autoFocus(FocusCallback(this))
            } catch (e: Throwable) {
                Logger.logLines("gallifrey", "autofocus: failed")
                callback.onFocusResult(owner, false)
            }
        }
    }

    class FocusCallback : AutoFocusListener {
        val runnable: AutoFocusRunnable
        var focusHandled: Boolean = false

        constructor(runnable: AutoFocusRunnable) {
            this.runnable = runnable
        }

        /**
         * Continuous-picture, when it is also focusModeToUse: areas are refreshed; a failure with
         * the fallback setting switches to focusModeOverride and focuses again, otherwise
         * autofocus is cancelled and the result reported. Any other mode: failure or the custom
         * flag triggers one more run through FocusRetryCallback, and success is reported directly.
         * Nothing is reported once the owner is released.
         */
        override fun onAutoFocus(success: Boolean, camera: CommonCamera) {
            if (runnable.owner.released) return

            if (focusHandled) return
            focusHandled = true

            val focusMode = camera.getParameters().getFocusMode()

            if (focusMode.contains("continuous-picture") && runnable.owner.focusModeToUse == "continuous-picture") {
                runnable.owner.updateFocusAreas(true)

                // A failed continuous focus may be retried once with the override focus mode
                if (!success) {
                    // Without the fallback setting, a failed continuous run is reported as it is.
                    if (runnable.owner.controller?.getSettings()?.isFocusFallbackEnabled() == true) {
                        runnable.owner.updateParameters(FocusModeRestorer(this))
                        runnable.owner.camera!!.autoFocus(RetryAutoFocusCallback(this))
                        return
                    }
                }

                // Cancelling ends the continuous run before the result goes out.
                runnable.owner.camera?.cancelAutoFocus()
                runnable.callback.onFocusResult(runnable.owner, success)
            } else {
                val hasCustomFlag = runnable.owner.controller?.getSettings()?.isCustomFlag() ?: false

                if (!success || hasCustomFlag) {
                    Logger.logLines("gallifrey", "autofocus: Failed Focus retry")
                    runnable.owner.camera!!.autoFocus(FocusRetryCallback(this))
                    return
                }

                runnable.callback.onFocusResult(runnable.owner, success)
            }
        }
    }

    /**
     * Switches to focusModeOverride for the fallback run.
     */
    class FocusModeRestorer : (CommonCamera.Parameters) -> Unit {
        val focusCallback: FocusCallback

        override fun invoke(parameters: CommonCamera.Parameters) {
            parameters.setFocusMode(focusCallback.runnable.owner.focusModeOverride)
        }

        constructor(focusCallback: FocusCallback) {
            this.focusCallback = focusCallback
        }
    }

    /**
     * Puts focusModeToUse back and reports the fallback run's result. focusHandled is set before
     * the released check, so after release the call is consumed with no report.
     */
    class RetryAutoFocusCallback : AutoFocusListener {
        val focusCallback: FocusCallback
        var focusHandled: Boolean = false

        constructor(focusCallback: FocusCallback) {
            this.focusCallback = focusCallback
        }

        override fun onAutoFocus(success: Boolean, semCamera: CommonCamera) {
            if (focusHandled) return
            focusHandled = true

            if (focusCallback.runnable.owner.released) return

            focusCallback.runnable.owner.updateParameters(FocusModeDefaultApplier(this))
            focusCallback.runnable.callback.onFocusResult(focusCallback.runnable.owner, success)
        }
    }

    /**
     * Restores focusModeToUse after the fallback run.
     */
    class FocusModeDefaultApplier : (CommonCamera.Parameters) -> Unit {
        val retryCallback: RetryAutoFocusCallback

        override fun invoke(parameters: CommonCamera.Parameters) {
            parameters.setFocusMode(retryCallback.focusCallback.runnable.owner.focusModeToUse)
        }

        constructor(retryCallback: RetryAutoFocusCallback) {
            this.retryCallback = retryCallback
        }
    }

    /**
     * Reports the second run's result once, unless the owner was released.
     */
    class FocusRetryCallback : AutoFocusListener {
        val focusCallback: FocusCallback
        var focusHandled: Boolean = false

        constructor(focusCallback: FocusCallback) {
            this.focusCallback = focusCallback
        }

        override fun onAutoFocus(retrySuccess: Boolean, semCamera: CommonCamera) {
            if (focusHandled) return
            focusHandled = true

            if (focusCallback.runnable.owner.released) return

            focusCallback.runnable.callback.onFocusResult(focusCallback.runnable.owner, retrySuccess)
        }
    }

    /**
     * Sets compensation to 0 and flags a change even when it was already 0.
     */
    class ExposureResetter : (CommonCamera.Parameters) -> Unit {
        val changed: Ref.BooleanRef

        constructor(changed: Ref.BooleanRef) {
            this.changed = changed
        }

        override fun invoke(parameters: CommonCamera.Parameters) {
            if (parameters.getExposureCompensation() != 0) {
                parameters.setExposureCompensation(0)
            }
            changed.element = true
        }
    }

    /**
     * When run, passes the parameters to the global config camera manager.
     */
    class ParametersApplier : Runnable {
        val parameters: CommonCamera.Parameters

        override fun run() {
            JNIProccessor.getGlobalConfigCameraManager().updateParameters(parameters)
        }

        constructor(parameters: CommonCamera.Parameters) {
            this.parameters = parameters
        }
    }

    /**
     * Turns the flash off only when built with turnOff true.
     */
    class ConditionalFlashOffSetter : (CommonCamera.Parameters) -> Unit {
        val turnOff: Boolean

        override fun invoke(parameters: CommonCamera.Parameters) {
            if (turnOff) {
                parameters.setFlashMode("off")
            }
        }

        constructor(turnOff: Boolean) {
            this.turnOff = turnOff
        }
    }

    /**
     * Sets a fixed preview rate, as onStart does inline.
     */
    class PreviewFrameRateSetter : (CommonCamera.Parameters) -> Unit {
        val frameRate: Int

        constructor(frameRate: Int) {
            this.frameRate = frameRate
        }

        override fun invoke(parameters: CommonCamera.Parameters) {
            parameters.setPreviewFrameRate(frameRate)
        }
    }

    object FlashOffSetter : (CommonCamera.Parameters) -> Unit {
        override fun invoke(parameters: CommonCamera.Parameters) {
            parameters.setFlashMode("off")
        }
    }

    object FlashTorchSetter : (CommonCamera.Parameters) -> Unit {
        override fun invoke(parameters: CommonCamera.Parameters) {
            parameters.setFlashMode("torch")
        }
    }
}
