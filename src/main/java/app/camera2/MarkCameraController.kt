/*
 * Runs a camera mark-scanning session. It takes preview frames and captured images from a
 * CameraAdaptor, passes them to a native JNIProccessor on a one-thread executor, and turns the
 * processor output into MarkCallback calls posted to the main handler. Preview frames enter
 * through onPreviewFrame. That method can start an exposure job on meteringExecutor and queue a
 * frame job on processExecutor. Captures arrive through onCaptureFuture, which either writes them
 * to disk or runs them through processCapture. State such as capturing, detecting, focusing,
 * cornerDetected, point and lastReferenceTime is held in plain fields shared by the camera
 * handler, the executors and the processor callback. configure must run before any frame,
 * focus-rect or matrix work, because that code dereferences captureSize, previewSize and processor
 * with !!.
 */
package app.camera2

import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.os.Build
import android.os.Handler
import android.preference.PreferenceManager
import android.util.Log
import app.config.SerialHolder
import app.log.Logger
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import java.io.File
import java.io.FileOutputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.lang.ref.WeakReference
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.UndeclaredThrowableException
import java.util.Collections
import java.util.LinkedList
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sqrt
import p.niska.reflection.parameters
import p.niska.sdk.internal.ImageHolder
import p.niska.sdk.internal.JNIProccessor

/**
 * Implements three interfaces. CameraAdaptor.OpenCallback receives frames, captures and focus
 * results. JNIProccessor.Callback receives reference-square results.
 * Thread.UncaughtExceptionHandler forwards crashes to reportCrash.
 */
class MarkCameraController(
    val cameraHandler: Handler,
    private val mainHandler: Handler,
    private val vendor: String,
    private val contentSettings: DeviceCameraConfig
) :
    CameraController(),CameraAdaptor.OpenCallback, Thread.UncaughtExceptionHandler,JNIProccessor.Callback{

    /**
     * Runs on a single thread with a queue bounded at 10 tasks. When the queue is full, submit
     * throws RejectedExecutionException, and onPreviewFrame catches it to drop the frame.
     * Centre-ratio updates share this queue, so they run in order with the frames.
     */
    val processExecutor: ThreadPoolExecutor
    /**
     * Has four threads and, in the code shown, is used only to write captures to disk in reject
     * mode. isProcessing reads its activeCount.
     */
    private val captureExecutor: ThreadPoolExecutor
    val TAG = MarkCameraController::class.java.simpleName
    /**
     * Set only in configure and copied into every processor config and every output's supported
     * flag. A device flagged unsupported makes handlePreviewResult force a -1 result when
     * capturePhoto is set.
     */
    var supported = true
        private set
    /**
     * Starts true. configure clears it for the "default" device and whenever a force-supported or
     * force-unsupported flag is on.
     */
    private var calibrated = true
    private var callback: MarkCallback? = null
    private var camera: CameraAdaptor? = null
    override var captureSize: Resolution? = null
    override var previewSize: Resolution? = null
    override var captureScale = 1
    /**
     * Holds the last preview output whose capturePhoto was true. processCapture reads its
     * markStatus and, when a capture with invalid distance has no markID, returns this object in
     * place of the capture output.
     */
    private var lastOutput = JNIProccessor.ProcessorOutput()
    /**
     * Set in configure from the view-angle fit. It is 0 for named devices and at least 512 for
     * "default".
     */
    private var estimatedPixel = 0
    /**
     * Re-read from the processor after every config change. It sets the size of the focus and
     * metering rectangles and the display matrix scale.
     */
    private var optimalPixel = 0
    private var processor: JNIProccessor? = null
    /**
     * Set to true just before a frame is queued for processing. While it is true, onPreviewFrame
     * drops incoming frames.
     */
    private var capturing = false
    /**
     * While it is true, preview frames are dropped. showTorchOffAlert sets it, and the alert
     * buttons, resumeDetecting and the capture handling paths clear it.
     */
    private var detecting = false
    var detectedType: String? = null
    /**
     * Allows only one focus request at a time. It also blocks new metering jobs and makes
     * submitWhenNotFocusing queue actions.
     */
    private var focusing = false
    /**
     * Result of the last focus request. Together with cornerDetected, it decides whether a
     * metering result is applied to the camera.
     */
    private var focusSuccess = false
    var markId: String? = null
    var focusValue = 0.0
    var holdSteady = false
    var meteringAdjusted = false
    /**
     * Raised when exposure has sat at or below -0.8, or the highlights measured above 250, for
     * over 2.5 s. A corner or an unchanged metering direction clears it.
     */
    var exposureNeedsReset = false
    /**
     * Updated each time the exposure stability timer restarts.
     */
    private var lastExposure = 0f
    var paused = false
    var forcedFocus = false
    /**
     * A reusable copy of direct preview buffers. It is reallocated only when the buffer capacity
     * changes.
     */
    var frameBuffer: ByteArray? = null
    // The metering copy has its own array: frameBuffer may still be read by the frame in process.
    private var meteringBuffer: ByteArray? = null
    /**
     * Counts events by CameraStats.CounterType: frames, preview and capture processing runs,
     * picture requests, focus results and corner detections.
     */
    val eventCounter = CameraStats()
    override var focusMode = "auto"
    /**
     * Collects the reject reason of every processed capture for the lifetime of the controller.
     * The whole text is copied into each capture's descriptions.
     */
    val rejectReasons = StringWriter()
    var iso = 0
    var exposureTime = 0.0f
    /**
     * Set when a focus result arrives. It drives the 1000 ms auto-focus interval and the 200 ms
     * recentlyFocused window.
     */
    private var lastFocusTime = 0L
    /**
     * Raw reference points as eight floats, read as x/y pairs. It is emptied for Woven and Barcode
     * results, and computeFocusRect uses it only when it holds exactly eight values.
     */
    private var point = FloatArray(0)
    private val focusIntervalMs = 1000
    /**
     * Time of the first AVOID_GLARE in the current run, or 0 when no run is active.
     */
    var avoidGlare = 0L
    private var recentlyFocused = false
    /**
     * These delegate to the private flags through property references, so reads and writes go
     * straight to capturing, detecting and recentlyFocused.
     */
    var isCapturing by this::capturing
    var isDetecting by this::detecting
    val isRecentlyFocused by this::recentlyFocused
    /** A capture is being processed. */
    val isProcessing get() = captureExecutor.activeCount > 0

    /**
     * True when the latest reference result was one of the eight guidance strings. It selects the
     * metering statistic and gates exposure changes.
     */
    private var cornerDetected : Boolean = false
    /**
     * Estimated mark side in capture pixels, scaled by mark type. processCapture checks it against
     * the focus-based limit, and reject-mode file names include it.
     */
    private var distance = 0.0
    private val logTag = "CertiEye"
    /**
     * Counts consecutive TinyCertiEye captures with status NoWatermark. Any other non-empty type
     * resets it; an empty or null type leaves it as it is.
     */
    var noWatermarkCount = 0

    /**
     * Mark and barcode ids from the previous preview frame that detected a mark. Both are empty
     * when that frame detected nothing.
     */
    private var lastMarkId: String = ""
    private var lastBarcodeId: String = ""

    private val feedbackPlayer: FeedbackPlayer
    val retryCounter = RetryCounter()
    /**
     * Actions waiting for the current focus request to end. onFocusResult runs them first-in
     * first-out.
     */
    private val pendingActions: LinkedList<Runnable> = LinkedList<Runnable>()
    /**
     * Makes onPreviewStart fire only for the first processed preview frame.
     */
    var firstFrame = true
    /**
     * Every assignment calls camera?.release(). buildMatrix uses the value as the vertical anchor
     * factor when the torch is off.
     */
    override var displayScale = 0.6f
        set(value) {
            field = value
            camera?.release()
        }

    init {
        // One core thread and one maximum thread. An idle thread is kept alive for
        // KEEP_ALIVE_SECONDS.
        processExecutor = ThreadPoolExecutor(1, 1,
                KEEP_ALIVE_SECONDS.toLong(), TimeUnit.SECONDS,
                ArrayBlockingQueue(10),
                NamedThreadFactory())

        // The cast works because newFixedThreadPool returns a ThreadPoolExecutor, which exposes
        // activeCount.
        captureExecutor = Executors.newFixedThreadPool(4) as ThreadPoolExecutor
        // The empty task makes the executor create its single worker thread before the first frame
        // arrives.
        processExecutor.submit(Runnable { })

        feedbackPlayer = FeedbackPlayer(AppContextHolder.context)
    }

    companion object {
        private const val KEEP_ALIVE_SECONDS = 60

        private val VENDOR_GS1 = "GS1"
        private val PRODUCT_NAME = "CertiEye"
        private val BRAND_CANON = "CANON"

        /** The product's own name: scanning under it shows no default square. */
        val version = PRODUCT_NAME

        fun getBrand(): String {
            return BRAND_CANON
        }

        fun getProduct(): String {
            return PRODUCT_NAME
        }

        fun getVendor(): String {
            return VENDOR_GS1
        }
    }

    /**
     * The focusing flag keeps one focus request at a time; onFocusResult clears it and drains
     * pendingActions.
     */
    fun startFocus() {
        // A call made while a request is pending does nothing. Callers that need the result must
        // queue work in pendingActions.
        if (!focusing) {
            focusing = true
            // Report the focus result only once: either from the camera or from the 2 s timeout.
            val requestActionOnce = object : CameraAdaptor.OpenCallback {
                // Becomes true after the first report, so whichever of the camera answer and the
                // timeout comes second is ignored.
                var focused = false

                override fun onFocusResult(camera: CameraAdaptor, success: Boolean) {
                    if (!focused) {
                        this@MarkCameraController.onFocusResult(camera, success)
                    }
                    focused = true
                }
            }
            // The 2000 ms timeout is not cancelled when the camera answers. The one-shot wrapper
            // discards its late report instead.
            cameraHandler.postDelayed({ requestActionOnce.onFocusResult(camera!!, false) }, 2000)
            // The camera receives the wrapper, not this controller, so every path to onFocusResult
            // goes through the once-only check.
            camera?.requestFocus(requestActionOnce)
        }
    }


    /**
     * Only detecting is cleared. capturing stays as it is, and frames are still dropped until both
     * flags are false.
     */
    fun resumeDetecting() {
        detecting = false
        Logger.logLines("SDKLogger.TAG", "onPreviewFrame continue detecting")
    }

    /**
     * A Level1Camera gives its flattened parameters with semicolons turned into newlines, then its
     * metadata dump and last camera type. Any other adaptor gives its pendingResult, or an empty
     * string when the camera or that result is null.
     */
    fun getCameraReport() : String {
         val cm = this.camera
        when (cm) {
            is Level1Camera -> {
                val report = cm.getCameraOrThrow().parameters.flatten().replace(";", "\n")
                return report + cm.metadataDump + Level1Camera.lastCameraType
            }
            else -> {
                return (cm?.pendingResult?.get() ?: "")
            }
        }

    }

    /**
     * Returns without effect in Excalibur-app mode, screen-detector mode and reject mode.
     */
    fun showTorchOffAlert() {
        if (contentSettings.isExcaliburApp()) return
        if (contentSettings.isScreenDetectorMode()) return
        if (JNIProccessor.getIsRejectMode()) return
        // detecting is set only when not paused, so frames are dropped while the alert is shown.
        if(!paused){
            detecting = true
            mainHandler.post {

                // Both buttons clear capturing and detecting on the camera handler. The second
                // button also hides the preview and pauses the camera.
                callback?.showTorchAlert(
                        Runnable {
                            Logger.logLines("showTorchOffAlert", "showTorchOffAlert Cancel")
                             cameraHandler.post {
                                 this@MarkCameraController.capturing = false
                                 this@MarkCameraController.detecting = false
                            } },
                        Runnable {
                            Logger.logLines("showTorchOffAlert", "showTorchOffAlert Continue")
                            mainHandler.post {
                                callback?.setPreviewVisible( false)
                            }

                            cameraHandler.post{
                                pause()
                                detecting = false
                                capturing = false
                            }
                        }
                )

            }
        }
    }

     /**
      * Shuts down the two processing executors when the object is finalized. Queued tasks may
      * still finish, but new submissions are rejected.
      */
     fun finalize() {
        processExecutor.shutdown()
        captureExecutor.shutdown()
        Logger.logLines("gallifrey", "MarkCameraController on finalize")
    }

    /**
     * Returns 0.5 while paused. Otherwise it subtracts the preview offset, or the X offset when
     * the preview offset is 0. Example: preview offset 0 and X offset 0.1 give 0.4.
     */
    override fun getCenterOffset(): Double {
        if (paused) {
            return 0.5
        }

        val centerOffset = if (contentSettings.getPreviewCenterOffset() != 0f) contentSettings.getPreviewCenterOffset() else contentSettings.getCenterOffsetX()

        return 0.5 - centerOffset
    }

    override fun getCenterRatioY(): Double {
        return 0.5 - contentSettings.getCenterOffsetY()
    }

    override fun isDisableSD(): Boolean {
       return contentSettings.isDisableSD()
    }

    /**
     * Uses captureSize!!, so it needs configure to have run first.
     */
    override fun onReferenceSquareDetected(result: JNIProccessor.ReferenceResult?) {
        Logger.logLines("gallifrey", "ProfilePicture onReferenceSquareDetected")
       if (result != null) {
           // Only these eight guidance strings count as a corner. Any other referenceResult leaves
           // cornerDetected false.
           val detected = arrayOf("HOLD_STEADY", "MOVE_CLOSER", "MOVE_FARTHER", "PAN_RIGHT", "PAN_LEFT", "TILT_UP", "TILT_DOWN", "AVOID_GLARE").any { it == result.referenceResult }
           cornerDetected = detected
           if (cornerDetected && result.points != null) {
                point = result.points.clone()
               // Each axis sums the offsets of corners 2 to 4 from corner 1 and halves the sum.
               // Both axes scale by capture height. Example: corners (0,0), (0.1,0), (0.1,0.1),
               // (0,0.1) give 0.1 per axis, so 300 and 300 at height 3000.
               val markWidth = ((point[2] - point[0] + point[4] - point[0] + point[6] - point[0]) / 2.0f) * captureSize!!.height()
               val markHeight = ((point[3] - point[1] + point[5] - point[1] + point[7] - point[1]) / 2.0f) * captureSize!!.height()

                // Takes the root mean square of the two axes and rounds it, so 300 and 300 give
                // 300. CertiEye and SuperQR then divide by 1.5 to get 200, and TinyCertiEye
                // divides by 0.6 to get 500.
                var sampleDistance = sqrt((markWidth * markWidth + markHeight * markHeight).toDouble() / 2.0).roundToInt().toDouble()
               when(result.type){
                   "CertiEye" -> { sampleDistance /= 1.5 }
                   "SuperQR" -> { sampleDistance /= 1.5 }
                   "TinyCertiEye" -> { sampleDistance /= 0.6 }
               }
               distance = sampleDistance

                // Sends the processor a "type/distance" string, for example "CertiEye/200.0".
                JNIProccessor.getInstance()?.updateValue(result.type + "/" + distance)

           }
            // Clearing point makes computeFocusRect fall back to the centred box for these types.
            if (result.type == "Woven" || result.type == "Barcode") point = FloatArray(0)
            if (cornerDetected) eventCounter.increment(CameraStats.CounterType.CornerDetectedCount)

            // The glare timing runs on the camera handler, so avoidGlare and lastReferenceTime
            // change on that thread.
            cameraHandler.post({
                val nowDate = System.currentTimeMillis()

                if (result.referenceResult == "AVOID_GLARE" ) {
                    // The torch alert needs glare that began more than 5 s ago and a corner within
                    // the last 1.5 s. Example: first glare at 0 s, corner at 4.8 s, glare at 5.2
                    // s. Then 5.2 > 5 and 0.4 < 1.5, so the alert is shown if the torch is off.
                    if (avoidGlare != 0L && nowDate - avoidGlare > 5000 && nowDate - lastReferenceTime < 1500) {
                        avoidGlare = 0L
                        if (!contentSettings.isTorchOn()) {
                            showTorchOffAlert()
                        }
                    } else if (avoidGlare == 0L) {
                        avoidGlare = nowDate
                    }
                }
                // A gap of over 1.5 s since the last corner ends the glare run, so the next
                // AVOID_GLARE starts a new 5 s window.
                if (nowDate - lastReferenceTime > 1500) {
                    avoidGlare = 0L
                }
                // lastReferenceTime is updated after the checks above, so those checks compare
                // against the previous corner.
                if (cornerDetected) {
                    lastReferenceTime = nowDate
                }
            })
        }
        // Maps result.points in place after point took its clone. point keeps the raw values, and
        // the callback receives preview coordinates.
        if (result != null && result.points != null) mapPointsToPreview(result.points)
        // The exposure value is compared against -0.8. When it is below that and no corner was
        // found, the result is relabelled AVOID_GLARE before it reaches the callback.
        val brightness = camera?.exposureValue ?: 0f
        if (!cornerDetected && brightness < -0.8 && result != null) {
            result.referenceResult = "AVOID_GLARE"
        }
        // The callback runs on the main handler and receives the result even when it is null.
        mainHandler.post { callback?.onReference(result) }
    }

    override fun getSettings(): DeviceCameraConfig {
        return contentSettings
    }

    override fun getPixelLimit(): Int {
        return contentSettings.getSceneLength()
    }

    override fun isCalibrated(): Boolean {
        return calibrated
    }

    override fun notifyCameraUnavailable() {
        callback?.onCameraNotAvaliable()
    }

    override fun stopPreview() {
        camera?.stopPreview()
    }

    /**
     * paused is set before the closed check, so the centre-ratio getters return 0.5 even when the
     * camera is already closed.
     */
    override fun pause() {
        paused = true
        if (camera?.isClosed == true) {
            return
        }
        camera?.onPause()
        camera?.release()
        // Queued behind pending frames, so the processor gets 0.5 only after the frames already
        // submitted.
        processExecutor.submit(Runnable {
            processor?.updateCenterRatio(0.5f)
        })
        mainHandler.post {
            callback?.setPreviewVisible(false)
            Unit
        }
    }

    override fun uncaughtException(thread: Thread, ex: Throwable) {
        reportCrash(ex)
    }

    /**
     * paused is cleared before the task is queued, so getCenterRatio inside it returns the
     * configured ratio, not 0.5.
     */
    override fun resume() {
        camera?.onResume()
        paused = false
        camera?.release()
        processExecutor.submit(Runnable {
            processor?.updateCenterRatio(getCenterRatio().toFloat())
        })
        mainHandler.post {
            callback?.setPreviewVisible(true)
            Unit
        }
    }

    /**
     * Rewrites the processor's current config with the same fields configure sets, then asks the
     * processor to reload it. It relies on captureSize, previewSize and processor from configure.
     */
    override fun applyConfig() {
        val config = JNIProccessor.getInstance().mConfig
        config.captureHeight = captureSize!!.height()
        config.captureWidth = captureSize!!.width()
        config.previewWidth = previewSize!!.width()
        config.previewHeight = previewSize!!.height()
        config.centerRatio = getCenterRatio()
        config.centerRatioY = contentSettings.getCenterOffsetY()
        config.estimatedOptimalPixel = estimatedPixel
        config.deviceName = contentSettings.getDeviceName()
        config.vender = vendor
        config.saveImages = PRODUCT_NAME == vendor
        config.saveImages = true
        config.supported = if (contentSettings.isTorchOn()) false else supported
        config.disableSD = contentSettings.isSdDisabled()
        config.mark_status = contentSettings.getMarkStatus()
        config.abnormal_capture = contentSettings.getAbnormalCapture()
        config.relax_mark_ratio = contentSettings.getRelaxMarkRatio()
        config.relax_mark_ratio_color = contentSettings.getRelaxMarkRatioColor()
        config.relax_max_ratio = contentSettings.getRelaxMaxRatio()
        contentSettings.getFlagX()?.let {
            config.hardcode_device_name = it
        }
        contentSettings.getHardcodeOptimalPixel()?.let {
            config.hardcode_optimal_pixel = it.toInt()
        }
        contentSettings.getHardcodeOptimalPreviewPixel()?.let {
            config.hardcode_optimal_preview_pixel = it.toInt()
        }
        contentSettings.getHardcodeMaxPixelRatio()?.let {
            config.hardcode_max_pixel_ratio = it.toFloat().toDouble()
        }
        contentSettings.getHardcodeMinPixelRatio()?.let {
            config.hardcode_min_pixel_ratio = it.toFloat().toDouble()
        }
        config.save_superqr_preview_image = contentSettings.isUseTflite()
        config.restrict_minimal_distance = contentSettings.isSimulateOo()
        config.use_tflite = contentSettings.isTflite()
        config.screen_detector_mode = contentSettings.isScreenDetectorMode()
        config.screen_detector_ratio = contentSettings.isFixedSizeFlag()
        config.skip_barcode = contentSettings.isManualTake()
        config.captureScale = captureScale
        config.infoOnly = contentSettings.isTorchOn()

        // With the torch on, the processor's current zoom is kept; with it off, zoom is reset to
        // 1.
        config.zoom = if (contentSettings.isTorchOn()) {
            if (JNIProccessor.getInstance() != null) {
                JNIProccessor.getInstance().mConfig.zoom
            } else {
                3
            }
        } else 1

        // optimalPixel depends on the config, so it is re-read after the update.
        processor?.updateConfig()
        optimalPixel = processor!!.optimalPixel
        // The camera is released after every config change.
        camera?.onRelease()
        camera?.release()
    }

    override fun getFrameRate(): Int {
        return contentSettings.getFrameRate()
    }

    override fun getFlashMode(): String? {
        return contentSettings.getFlashMode()
    }

    override fun getSceneMode(): String? {
        return contentSettings.getSceneMode()
    }

    override fun getCameraIndex(): Int? {
        return contentSettings.getCameraIndex()
    }

    /**
     * Example: X offset 0.1 gives 0.4; while paused the result is always 0.5.
     */
    override fun getCenterRatio(): Double {
        if (paused) {
            return 0.5
        }
        return 0.5 - contentSettings.getCenterOffsetX()
    }

    override fun isManualFocus(): Boolean {
        return contentSettings.isManualFocus()
    }

    override fun setFocusDistance(distance: Float) {
        camera?.setFocusDistance(distance)
    }

    /**
     * The values are stored after the post. processCapture reads iso and exposureTime later, and
     * an iso above 1500 skips capture processing.
     */
    override fun onCaptureParams(iso: Int, exposureTime: Float, focus: Float) {
        mainHandler.post {
            callback?.onCaptureParams(iso, exposureTime, focus)
        }
        this.iso = iso
        this.exposureTime = exposureTime
    }

    fun showMessage(message: CharSequence, runnable: Runnable) {
        callback?.showDialogMessage(message, runnable)
    }

    fun setCallback(handler: MarkCallback) {
        callback = handler
    }

    /**
     * Picks the preview and capture sizes, applies overrides, estimates the optimal mark size and
     * creates the processor. Every later method that uses captureSize, previewSize or processor
     * depends on this running first.
     */
    override fun configure(parameters: ProcessingResult) {
        // The preview list is sorted in place with AreaComparator, so index-based picks below
        // depend on that order.
        val previewSizes = parameters.getPositiveSizes()
        Collections.sort(previewSizes, AreaComparator())
        val captureSizes = parameters.getNegativeSizes()
        // Two capture candidates are tried: the maximum by AreaComparator and the maximum by
        // ResultOrderComparator.
        val largestCapture = AppUtils.findMax(captureSizes, AreaComparator())
        val alternateCapture = AppUtils.findMax(captureSizes, ResultOrderComparator())
        // Both pairings use RatioRangeChooser(720, 1100). The alternate pairs are used only when
        // the largest capture yields none.
        val matchedPairs = AppUtils.pairUp(previewSizes, arrayListOf(largestCapture), RatioRangeChooser(720, 1100))
        val alternatePairs = AppUtils.pairUp(previewSizes, arrayListOf(alternateCapture), RatioRangeChooser(720, 1100))
        // With no pair at all, the largest capture is used. The preview is the first size at most
        // 1920 wide, searched from the end of the sorted list; if none fits, previewSize keeps its
        // earlier value.
        if (matchedPairs.size <= 0 && alternatePairs.size <= 0) {
            captureSize = largestCapture
            for (index in previewSizes.size - 1 downTo 0) {
                if (previewSizes[index].width() <= 1920) {
                    previewSize = previewSizes[index]
                    break
                }
            }
        } else {
            val pairs = if (matchedPairs.size > 0) matchedPairs else alternatePairs
            // Pairs are ordered by their preview size only, and the last pair supplies both sizes.
            Collections.sort(pairs, PairComparator<Resolution, Resolution>(PreviewSizeComparator() as Comparator<Resolution?>))
            val last = pairs.size - 1
            // Screen-detector mode takes the maximum preview by ValueComparator, whatever the
            // pairing result.
            if (contentSettings.isScreenDetectorMode()) {
                previewSize = AppUtils.findMax(previewSizes, ValueComparator())
            } else {
                previewSize = pairs[last].first
            }
            captureSize = pairs[last].second
            Logger.logLines("gallifrey", "Set Size $captureSize $previewSize")
        }
        // Applies only to the "default" device above 30,000,000 pixels. Example: 8000x6000 (48M)
        // looks for a 4000x3000 size; either half path sets captureScale to 2.
        if (captureSize!!.width() * captureSize!!.height() > 30000000 && contentSettings.getDeviceName() == "default") {
            val hasExactHalf = captureSizes.any {
                it.width() == captureSize!!.width() / 2 && it.height() == captureSize!!.height() / 2
            }
            // Without an exact half, the first size within 10 px of half on both sides is taken,
            // such as 4000x2992. If none is found, the size and scale stay unchanged.
            if (!hasExactHalf) {
                val nearHalf = captureSizes.firstOrNull {
                    abs(it.width() - captureSize!!.width() / 2) < 10 && abs(it.height() - captureSize!!.height() / 2) < 10
                }
                if (nearHalf != null) {
                    captureSize = nearHalf
                    captureScale = 2
                }
            } else {
                // Halves the chosen Resolution object in place rather than taking the listed
                // half-size entry.
                captureSize!!.width = captureSize!!.width() / 2
                captureSize!!.height = captureSize!!.height() / 2
                captureScale = 2
            }
        }
        // The capture override applies only when parameters.isNegative() is false, and it resets
        // the scale to 1.
        if (contentSettings.getCaptureSizeOverride() != null && !parameters.isNegative()) {
            captureSize = contentSettings.getCaptureSizeOverride()
            captureScale = 1
        }
        // The preview override is ignored in screen-detector mode.
        if (contentSettings.getPreviewSizeOverride() != null && !contentSettings.isScreenDetectorMode()) {
            previewSize = contentSettings.getPreviewSizeOverride()
        }
        // A hard-coded preview size for one device model, used only with the torch on. The UHD
        // setting below takes precedence because it runs later.
        if (contentSettings.isTorchOn()) {
            if (Build.MODEL.toUpperCase().contains("YAL-AL50")) {
                previewSize = Resolution(2816, 2112)
            }
        }
        if (contentSettings.isUhdPreview()) {
            previewSize = Resolution(3840, 2160)
        }
        Logger.logLines("gallifrey", "Set Size Final $captureSize $previewSize")
        val captureWidth = captureSize!!.width().toDouble()
        // Estimated optimal mark size in pixels, fitted against the camera's view angle
        val factor = parameters.getRatio() * -0.0003904193 * parameters.getRatio() + parameters.getRatio() * 0.04244778892 - 0.9687680031
        // toInt truncates, so 690.36 becomes 690.
        estimatedPixel = (captureWidth * factor).toInt()
        // Named devices pass 0 and keep their calibration. The "default" device is marked
        // uncalibrated and floored at 512.
        if (contentSettings.getDeviceName() != "default") {
            estimatedPixel = 0
        } else {
            calibrated = false
            if (estimatedPixel < 512) {
                estimatedPixel = 512
            }
            if ("publish" == "beta") {
                supported = true
            }
        }
        // Force-unsupported is checked first, so it wins when both force flags are set. Either
        // flag clears calibrated.
        if (contentSettings.isForceUnsupported()) {
            calibrated = false
            supported = false
        } else if (contentSettings.isForceSupported()) {
            supported = true
            calibrated = false
        }
        // The field list matches applyConfig. A field added here must also be added there, or
        // applyConfig will leave it stale.
        val config = JNIProccessor.ProcessorConfig()
        config.captureHeight = captureSize!!.height()
        config.captureWidth = captureSize!!.width()
        config.previewWidth = previewSize!!.width()
        config.previewHeight = previewSize!!.height()
        config.centerRatio = getCenterRatio()
        config.centerRatioY = contentSettings.getCenterOffsetY()
        config.estimatedOptimalPixel = estimatedPixel
        config.deviceName = contentSettings.getDeviceName()
        config.vender = vendor
        config.saveImages = PRODUCT_NAME == vendor
        config.saveImages = true
        // The torch forces supported to false in the config, but the supported field itself is not
        // changed.
        config.supported = if (!contentSettings.isTorchOn()) supported else false
        config.disableSD = contentSettings.isSdDisabled()
        config.mark_status = contentSettings.getMarkStatus()
        config.abnormal_capture = contentSettings.getAbnormalCapture()
        config.relax_mark_ratio = contentSettings.getRelaxMarkRatio()
        config.relax_mark_ratio_color = contentSettings.getRelaxMarkRatioColor()
        config.relax_max_ratio = contentSettings.getRelaxMaxRatio()
        contentSettings.getFlagX()?.let {
            config.hardcode_device_name = it
        }
        contentSettings.getHardcodeOptimalPixel()?.let {
            config.hardcode_optimal_pixel = it.toInt()
        }
        contentSettings.getHardcodeOptimalPreviewPixel()?.let {
            config.hardcode_optimal_preview_pixel = it.toInt()
        }
        contentSettings.getHardcodeMaxPixelRatio()?.let {
            config.hardcode_max_pixel_ratio = it.toFloat().toDouble()
        }
        contentSettings.getHardcodeMinPixelRatio()?.let {
            config.hardcode_min_pixel_ratio = it.toFloat().toDouble()
        }
        config.save_superqr_preview_image = contentSettings.isUseTflite()
        config.restrict_minimal_distance = contentSettings.isSimulateOo()
        config.use_tflite = contentSettings.isTflite()
        config.screen_detector_mode = contentSettings.isScreenDetectorMode()
        config.screen_detector_ratio = contentSettings.isFixedSizeFlag()
        config.skip_barcode = contentSettings.isManualTake()
        config.captureScale = captureScale
        config.infoOnly = contentSettings.isTorchOn()
        // With the torch on, the zoom of any existing processor instance is reused, or 3 when
        // there is none. With the torch off, zoom is 1.
        config.zoom = if (contentSettings.isTorchOn()) {
            if (JNIProccessor.getInstance() != null) {
                JNIProccessor.getInstance().mConfig.zoom
            } else {
                3
            }
        } else 1
        // After this line, processor holds the instance returned for this config, and every later
        // processor!! depends on it.
        processor = JNIProccessor.getInstanceWthConfig(config)
        // A weak reference does not keep this controller reachable from the processor.
        processor?.callback = WeakReference<JNIProccessor.Callback>(this)
        optimalPixel = processor!!.optimalPixel
    }

    /**
     * The picture request goes through submitWhenNotFocusing, so it can wait for an ongoing or a
     * new focus before the preview stops.
     */
    fun takePictureWhenReady(camera: CameraAdaptor, pushFocus: Boolean) {
        submitWhenNotFocusing(Runnable {
            eventCounter.increment(CameraStats.CounterType.TakePictureCount)
            Logger.logLines("gallifrey", "onPreviewFrame  try Take Picture")
            camera.stopPreview()
        }, camera, pushFocus)
    }

    /**
     * Shows the same SnakeBar alert that processCapture shows for an invalid distance.
     */
    override fun onInvalidDistance() {
        mainHandler.post { callback?.showAlert(MarkCallback.DialogType.SnakeBar) { } }
    }

    override fun isTorchEnabled(): Boolean {
        return contentSettings.isTorchEnabled()
    }

    /**
     * Mirrors the rectangle horizontally inside the container. Example: container 0..1000 and rect
     * 100..300 give 700..900. Top and bottom are kept.
     */
    fun mirrorRect(rect: Rect, container: Rect, orientation: Int): Rect {
        // Orientation 90 needs no mirroring, so the rectangle is returned unchanged.
        if (orientation == 90) return rect
        return Rect(
                container.right - rect.right + container.left,
                rect.top,
                container.right - (rect.left - container.left),
                rect.bottom
        )

    }

    /**
     * This runs on meteringExecutor. Without a corner the result is Reset once the last corner is
     * over 3 s old, else Unchanged. With one, mean > 200 lowers exposure, 50..160 raises it, and
     * anything else is left unchanged.
     */
    override fun computeMetering(image: ByteArray, orientation: Int, stride: Int): ExposureMetering {
        // Runs off the camera thread, but reads previewSize, cornerDetected and lastReferenceTime
        // from it directly.
        val size = previewSize!!
        val fullRect = Rect(0, 0, size.width(), size.height())
        // Passing true leaves cornerWasDetected alone and uses the smaller exposure box, anchored
        // at the mark's far edge.
        val focusRect = computeFocusRect(fullRect, true)


        val mirroredMetering = mirrorRect(focusRect, fullRect, orientation)
        val frame = LuminanceFrame(image, size, mirroredMetering, stride)
        // With a corner, the plain average luma is used. Without one, the highlight mean is used,
        // so glare raises the value.
        val mean = if (cornerDetected){ frame.getAverageLuma() } else frame.computeHighlightMean()
        // lastReferenceTime of 0 means no corner was ever seen, and then Reset is never returned.
        val cornerLost = lastReferenceTime != 0L && System.currentTimeMillis() - lastReferenceTime > 3000
        Log.i("average", "average ${mean}  ${cornerDetected} ${mirroredMetering.width()} ${mirroredMetering.height()}}  " + cornerLost)
        if (!cornerDetected && cornerLost) {
            return ExposureMetering(ExposureDirection.Reset, mean.toInt())
        }


        if (!cornerDetected) return ExposureMetering(ExposureDirection.Unchanged, mean.toInt())


        return if (mean > 200) {
            ExposureMetering(ExposureDirection.Negative, mean.toInt())
        }else if (mean < 50) {
            ExposureMetering(ExposureDirection.Unchanged, mean.toInt())
        }else if (mean < 160) {
            ExposureMetering(ExposureDirection.Positive, mean.toInt())
        } else {
            ExposureMetering(ExposureDirection.Unchanged, mean.toInt())
        }
    }

    /**
     * Verdicts from processCapture and handlePreviewResult. SwithMode resumes preview after a
     * capture or asks for a picture from preview. Stop means a result was delivered. Continue
     * keeps scanning.
     */
    enum class ProcessResult {
        SwithMode,
        Stop,
        Continue
    }

    /**
     * Runs on processExecutor for each capture and closes data on every path.
     */
    fun processCapture(data: ImageHolder, camera: CameraAdaptor): ProcessResult {
        // High ISO closes the image unprocessed and returns to preview.
        if (iso > 1500) {
            data.close()
            return ProcessResult.SwithMode
        }
        Logger.logLines("processCapture", "processCapture 1")
        // Starts from the holder's own verdict. The focus model below can only turn it false.
        var distanceValid = data.isDistanceValid()
        // Applies only when focus, distance and slope are all nonzero. distance * 1.5 is nonzero
        // exactly when distance is.
        if (data.getFocus() != 0.0 && distance * 1.5 != 0.0 && contentSettings.getDistanceSlope() != 0f) {
            // Example: slope 100, focus 2.0 and intercept 50 give a limit of 250, so a distance of
            // 300 is invalid.
            if (distance > contentSettings.getDistanceSlope() * data.getFocus() + contentSettings.getDistanceIntercept()) {
                distanceValid = false
            }
        }
        eventCounter.increment(CameraStats.CounterType.CaptureProcessingCount)
        // When the last preview reported NotCertiEye, distance problems never stop processing.
        if (lastOutput.markStatus != "NotCertiEye") {
            var retry = false
            if (!distanceValid) {
                // The key is type-markId. The fourth consecutive invalid capture with the same key
                // is processed anyway, and the alert is still shown.
                retryCounter.recordType(detectedType + "-" + markId)
                if (retryCounter.isStuck()) {
                    retryCounter.reset()
                    retry = true
                }
                mainHandler.post {
                    callback?.showAlert(MarkCallback.DialogType.SnakeBar) { }
                }
            }
            // An invalid distance without retry closes the image and returns to preview.
            if (!distanceValid && !retry) {
                data.close()
                return ProcessResult.SwithMode
            }
        }
        val startTime = System.currentTimeMillis()
        // When 3 NoWatermark captures came before, this run also saves its image.
        if (noWatermarkCount >= 3) {
            processor!!.setForceSaveImageOnce()
        }
        // The second argument true marks this as a full capture, where handlePreviewResult passes
        // false.
        var output = processor!!.processPreviewFrame(data, true)
        val cameraType = if (camera is Level1Camera) 1 else 2
        output.cameraID = "$cameraType/" + camera.getCameraName()
        Logger.logLines("processCapture", "processCapture 2")
        // The fourth consecutive NoWatermark TinyCertiEye is reported as Problematic with markID
        // "1" and noWatermark set. Its result is 0, or -1 when edgeBlur is set.
        if (output.type == "TinyCertiEye" && output.markStatus == "NoWatermark") {
            if (++noWatermarkCount >= 4) {
                if (output.thumbnail == null) {
                    output.setHasThumbnail()
                    processor!!.fillThumbnail(output)
                }
                output.result = if (!output.edgeBlur) 0 else -1
                output.markID = "1"
                output.markDetected = true
                output.markStatus = "Problematic"
                output.noWatermark = true
            }
        } else if (output.type != "" && output.type != null) {
            noWatermarkCount = 0
        }
        // Reasons accumulate across captures, each on its own line prefixed with "--".
        if (output.rejectReason != null) {
            rejectReasons.append("--").append(output.rejectReason).append("\n")
        }
        // An invalid distance always gets a thumbnail, so the Problematic result can show one.
        if (!distanceValid) {
            if (output.thumbnail == null) {
                processor!!.fillThumbnail(output)
            }
        }
        val elapsed = System.currentTimeMillis() - startTime
        // The image is closed before the descriptions are built. Nothing below reads data.
        data.close()
        val notificationId = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.context).getString("GCMDID", "")
        val cameraReport = getCameraReport()
        // Prefixes the processor's own descriptions with sizes, reject reasons, device ids,
        // distance verdict, exposure, calibration, elapsed time and the camera report.
        output.descriptions = "previewSize:\n" + previewSize + "\n" +
                "captureSize:\n" + captureSize + "\n" +
                "reject reasons:\n" + rejectReasons + "\n" +
                "build serial:" + SerialHolder.serial + "\n" +
                "notification id:" + notificationId + "\n" +
                "cmos model:" + contentSettings.getCmosModel() + "\n" +
                "cmos models:" + contentSettings.getCmosModels()?.joinToString() + "\n" +
                "Distance Valid?:" + distanceValid + "\n" +
                "Locked?:" + output.isLocked + "\n" +
                "AppFavor:publishGlobal\n" +
                "CameraMode:" + camera.getCameraId() + "\n" +
                "Exposure:" + exposureTime + "\n" +
                "ISO:" + iso + "\n" +
                "Calibrated:" + isCalibrated() + "\n" +
                "total time:" + elapsed + "\n" +
                AppUtils.describeDeviceName() +
                output.descriptions + "\n" +
                cameraReport + "\n"
        // An invalid distance always ends as Problematic with result -1, unless the last preview
        // was NotCertiEye.
        if (!distanceValid && output.markStatus != "NotCertiEye") {
            val current = output
            // Without a markID, the stored lastOutput object itself is returned and changed, with
            // the new descriptions appended.
            if (current.markID == null) {
                val descriptions = current.descriptions
                output = lastOutput
                output.descriptions = lastOutput.descriptions + descriptions
                output.markStatus = "Problematic"
                output.result = -1
            } else if (current.markStatus != null || current.result != 0) {
                current.markStatus = "Problematic"
                current.result = -1
            }
        }
        output.supported = supported
        output.calibrated = isCalibrated()
        Logger.logLines("gallifrey", "ProductFavor publishGlobal Is device detected " + supported + " vender " + !(PRODUCT_NAME == vendor || isCalibrated()))
        if (callback != null) {
            // No mark, a valid distance and stop-on-no-mark off: the result is delivered, and
            // SwithMode lets preview resume.
            if (!output.markDetected && distanceValid && !contentSettings.isStopOnNoMark()) {
                mainHandler.post {
                    callback?.onFinished(true)
                    callback?.onResult(output)
                }
                return ProcessResult.SwithMode
            }
            // Otherwise the result is shown as final, the finished callback asks to hide, and Stop
            // keeps preview halted.
            mainHandler.post {
                callback?.onResultPreview(output, false)
                callback?.onResult(output)
                callback?.onFinished(true, true)
            }
            return ProcessResult.Stop
        }
        // Without a callback, the result is dropped and preview resumes.
        return ProcessResult.SwithMode
    }

    /**
     * Returns Stop when a mark was detected, SwithMode when a picture should be taken, and
     * Continue otherwise. It closes capture after processing.
     */
    fun handlePreviewResult(capture: ImageHolder, changeExposure: Boolean, canHandleCorner: Boolean): ProcessResult {
        eventCounter.increment(CameraStats.CounterType.PreviewProcessingCount)
        // onPreviewStart is posted once per controller, on the first processed frame.
        if (firstFrame) {
            mainHandler.post {
                callback?.onPreviewStart()
                Unit
            }
            firstFrame = false
        }
        Logger.logLines("gallifrey", "ProfilePicture begin processImage")
        // The false argument marks this as a preview frame, not a full capture.
        val processResult = processor!!.processPreviewFrame(capture, false)
        Logger.logLines("gallifrey", "ProfilePicture done ${camera}")


        val cameraId = (if (camera is Level1Camera) 1 else 2).toString()
        Logger.logLines("gallifrey", "ProfilePicture check")
        // The camera field is set in onPreviewFrame, so this relies on a frame having arrived.
        processResult.cameraID = cameraId + "/"+ camera!!.getCameraName()

        Logger.logLines("gallifrey", "ProfilePicture handle data")
        val path = processResult.screenDetectorImagePath
        // onImageSaved is called on the current thread here, not posted to the main handler.
        if (path != null) {
            callback?.onImageSaved(path, "ScreenDetector")
        }
        holdSteady = processResult.referenceResult == "HOLD_STEADY"
        processResult.supported = supported
        processResult.calibrated = isCalibrated()
        capture.close()

        // On unsupported devices, any non-Woven frame that asks for a photo becomes a detected
        // result of -1, except in reject mode. That sends the frame down the Stop path below.
        if (!processResult.supported && processResult.type != "Woven") {
            if (processResult.capturePhoto) {
                if (!JNIProccessor.getIsRejectMode()) {
                    processResult.result = -1
                    processResult.markDetected = true
                }
            }

        }

        // Both comparisons use ids from the previous frame, because the stored ids are replaced
        // only below. Empty stored ids never match.
        if (lastBarcodeId != "" && lastBarcodeId == processResult.barcodeID) {
            processResult.sameAsLastDetect = true
        }

        if (lastMarkId != "" && lastMarkId == processResult.markID) {
            processResult.sameAsLastDetect = true
        }

        Log.i("last", "sameAsLastDetect  LB:${lastBarcodeId} LD:${lastMarkId} B:${processResult.barcodeID} D${processResult.markID} ${processResult.sameAsLastDetect}")


        // The ids are cleared whenever this frame detected nothing, so a repeat must come from
        // consecutive detecting frames.
        if (processResult.markDetected){
            lastMarkId = processResult.markID?: ""
            lastBarcodeId = processResult.barcodeID?: ""
        }else{
            lastMarkId = ""
            lastBarcodeId = ""
        }

        // Stored before the exposure and corner overrides below, so processCapture sees the
        // unmodified detection.
        if (processResult.capturePhoto){
            lastOutput = processResult
        }

        Logger.logLines("gallifrey", "onPreviewFrame: process end")
        val notificationId = "${PreferenceManager.getDefaultSharedPreferences(AppContextHolder.context).getString("GCMDID", "")}"


        // Replaces the processor's descriptions with a header of device and camera details
        // followed by the original text.
        processResult.descriptions = "notification id:" + notificationId + "\n" +
                "cmos model:" + contentSettings.getCmosModel() + "\n" +
                "memory:" + contentSettings.getBlur() + "\n" +
                "CameraMode:" + camera?.getCameraId() + "\n" +
                "" + "\n" +
                processResult.descriptions + "\n" +
                "Calibrated:" + isCalibrated() + "\n"
        // A frame used for an exposure change or corner handling can neither stop scanning nor
        // trigger a picture.
        if (changeExposure || canHandleCorner){
            processResult.markDetected = false
            processResult.markStatus = ""
            processResult.capturePhoto = false
        }

        // With the torch on, a detected mark's status is cleared unless it is NotCertiEye.
        if (processResult.markDetected && contentSettings.isTorchOn() && processResult.markStatus != "NotCertiEye") {
            processResult.markStatus = null
        }

        // A TooBright status is also reported as AVOID_GLARE guidance.
        if ("TooBright" == processResult.markStatus){
            processResult.referenceResult = "AVOID_GLARE"
        }


        // These feed the retry key in processCapture.
        detectedType = processResult.type
        markId = processResult.markID
        // This local shadows the focusing field and reflects camera.isCapturing.
        val focusing = camera?.isCapturing == true
        // A picture is taken only for a photo-worthy frame that has no mark yet and is on a
        // supported device (or is Woven). The camera must be capturing, and continuous capture and
        // forced focus must be off.
        val shouldTakePicture = processResult.capturePhoto && (processResult.supported || processResult.type == "Woven") && !processResult.markDetected && focusing
                && !contentSettings.isContinuousCapture() && !forcedFocus
        val markDetected = processResult.markDetected
        Logger.logLines("gallifrey", "ProfilePicture: get result shouldTakePicture? focus:${focusing} take:${shouldTakePicture} ${processResult.type} ${processResult.capturePhoto} ${processResult.supported} ${processResult.markDetected}" + "infoOnly: ${contentSettings.isTorchOn()} status ${processResult.markStatus}")

        // A too_bright barcode id without the torch shows the alert and skips the preview callback
        // for this frame.
        if (processResult.barcodeID == "too_bright" && !contentSettings.isTorchOn()) {
            showTorchOffAlert()
            return ProcessResult.Continue
        }

        // callback!! assumes setCallback was called before frames arrive.
        mainHandler.post {
            callback!!.onResultPreview(processResult, true)
            Unit
        }

        // A detected mark returns Stop, whether or not a picture would have been taken.
        if (markDetected) {
            return ProcessResult.Stop
        }


        // Screen-detector mode never asks for a picture and keeps scanning.
        if (shouldTakePicture && !contentSettings.isScreenDetectorMode()) {
            return ProcessResult.SwithMode
        }

        return ProcessResult.Continue
    }


    /**
     * Maps into a space one unit wide with height equal to the preview aspect ratio. The array is
     * changed in place.
     */
    fun mapPointsToPreview(points: FloatArray) {
        val m = buildMatrix(FloatSize(1.0f, previewSize!!.width().toFloat() / previewSize!!.height()))
        m.mapPoints(points)
    }

    /**
     * Same reload and release sequence as applyConfig, but only the zoom changes.
     */
    override fun updateZoom(zoom: Int) {
        Log.i("updateZoom", "updateZoom op:" + optimalPixel + " " + zoom )
        // zoom also divides the display matrix divisor when the torch is on.
        processor?.mConfig?.zoom = zoom
        processor?.updateConfig()
        optimalPixel = processor!!.optimalPixel


        Log.i("updateZoom", "updateZoom " + optimalPixel)
        camera?.onRelease()
        camera?.release()
    }

    /**
     * Runs the action now, after the current focus, or after a new focus. onFocusResult drains the
     * queued actions.
     */
    fun submitWhenNotFocusing(action: Runnable, camera: CameraAdaptor, allowFocus:Boolean) {
        Logger.logLines("gallifrey", "onPreviewFrame submitWhenNotFocusing isFocusing:" + focusing + "  area " + (cornerWasDetected) + " PushFocus:" + allowFocus + " ")
        // Flag R skips all focus handling.
        if (contentSettings.isFlagR()) {
            action.run()
            return
        }
        if (focusing) {
            // cornerWasDetected is the corner state at the last focus-rect computation. With it,
            // the action simply waits for the current focus.
            if (cornerWasDetected && !JNIProccessor.getIsRejectMode() ) {
                Logger.logLines("gallifrey", "onPreviewFrame schudule action " + focusing + " ")
                pendingActions.add(action)
                return
            } else {
                // Without a corner, the wrapper runs when the current focus ends and starts a
                // second focus. Because focusing is then true again, the drain loop stops, and the
                // action queued inside runs only after that second focus.
                pendingActions.add(Runnable {
                    startFocus()
                    pendingActions.add(action)
                })
                return
            }
        } else if (allowFocus) {
            Logger.logLines("gallifrey", "autofocus: trigger for submit")
            startFocus()
            Logger.logLines("gallifrey", "onPreviewFrame schudule action " + focusing + " ")
            pendingActions.add(action)
        } else {
            // No focus is running and none is allowed, so the action runs on the caller's thread.
            action.run()
            return
        }
    }

    /**
     * Writes the luma plane of a preview frame as a greyscale JPEG.
     */
    fun saveDebugImage(capture: ImageHolder, stride: Int) {
        // The NV21 size is height times stride times 1.5. Example: 1080 x 1920 gives 3,110,400
        // bytes, with chroma starting at 2,073,600.
        val imageBytes = ByteArray((previewSize!!.height() * stride * 1.5).toInt())
        // The buffer capacity must not exceed that size, or the bulk get throws. Rewinding
        // afterwards leaves the buffer readable for later users.
        capture.getBuffer()!!.rewind()
        capture.getBuffer()!!.get(imageBytes, 0, capture.getBuffer()!!.capacity())
        capture.getBuffer()!!.rewind()
        // Fill the chroma plane with neutral grey
        for (index in previewSize!!.height() * stride until imageBytes.size) {
            imageBytes[index] = 128.toByte()
        }
        // The file has a fixed name in the app's external files directory, so each call overwrites
        // it.
        val outputFile = File(AppContextHolder.context.getExternalFilesDir(""), "Reflective.JPEG")
        val fos = FileOutputStream(outputFile)

        // Both strides are the luma stride. Because every chroma byte is 128, the chroma layout
        // does not change the grey output.
        val previewImage = YuvImage(imageBytes, ImageFormat.NV21, previewSize!!.width(), previewSize!!.height(), intArrayOf(stride, stride))
        previewImage.compressToJpeg(Rect(0, 0, previewSize!!.width(), previewSize!!.height()), 100, fos)
        fos.close()
    }

    /**
     * Stops the preview on the current camera. onPictureTaken is not called here.
     */
    override fun takePicture(onPictureTaken: (ByteArray) -> Void?) {
        camera?.stopPreview()
    }

    /**
     * The most recent centre-ratio update queued by setPosition.
     */
    var scheduledFuture: Future<*>? = null

    /**
     * Time of the last applied exposure change. A new metering job waits camera.frameDelay ms
     * after it.
     */
    private var lastMeteringTime = 0L
    /**
     * Snapshot of cornerDetected taken by computeFocusRect for focus, not exposure.
     * submitWhenNotFocusing reads it.
     */
    private var cornerWasDetected = false
    /**
     * Time of the last corner detection, or 0 before any. Glare timing, metering reset and
     * focus-rect placement all compare against it.
     */
    var lastReferenceTime  = 0L
    /**
     * Start of the current period with the exposure value at or below -0.8. 0 forces a restart on
     * the next metering result.
     */
    private var exposureStableSince: Long = 0L

    /**
     * Saves the position, releases the camera, and replaces any queued centre-ratio update with a
     * new one.
     */
    override fun setPosition(pos: Float) {
        contentSettings.setPosition(pos)
        camera?.release()
        // cancel(false) does not interrupt an update that is already running. It only stops a
        // queued one from starting.
        scheduledFuture?.cancel(false)
        // purge removes the cancelled task from the 10-slot queue, so it no longer takes room from
        // frames.
        processExecutor.purge()
        scheduledFuture = processExecutor.submit(Runnable {
            processor?.updateCenterRatio(getCenterRatio().toFloat())
        })
    }

    /**
     * At most one metering job is in flight. null means none, and it is cleared once its result
     * has been used.
     */
    var meteringFuture: SettableFuture<ExposureMetering>? = null

    /**
     * A single thread, so metering results are computed one at a time.
     */
    val meteringExecutor = Executors.newFixedThreadPool(1) as ThreadPoolExecutor

    /**
     * Runs on the camera's callback thread and always returns false. The frame is either closed
     * here or handed to processExecutor.
     */
    override fun onPreviewFrame(data: ImageHolder, camera: CameraAdaptor): Boolean {
        eventCounter.increment(CameraStats.CounterType.PreviewFrameCount)
        // Every later use of the camera field depends on this assignment.
        this.camera = camera
        if (paused) {
            camera.onPause()
        } else {
            camera.onResume()
        }
        mainHandler.post({
            callback?.onFocusStart()
        })

        // busy is read before the metering step, so exposure still updates while frames are being
        // dropped.
        val busy = capturing || detecting
        // Metering waits while exposure is locked, while focusing, and for frameDelay ms after the
        // last applied change.
        val readyToProcessMetering = !contentSettings.isExposureLocked() && !focusing && System.currentTimeMillis() - lastMeteringTime > camera.frameDelay
        if (readyToProcessMetering && meteringFuture == null) {
            // A direct buffer is copied into meteringBuffer; a heap buffer passes its backing
            // array without copying. The relative get moves the buffer position, so the frame copy
            // below rewinds first.
            val bytes = if (data.getBuffer()!!.isDirect) {
                val current = meteringBuffer
                if (current == null || current.size != data.getBuffer()!!.capacity()) {
                    meteringBuffer = ByteArray(data.getBuffer()!!.capacity())
                }
                data.getBuffer()!!.get(meteringBuffer)
                meteringBuffer!!
            } else {
                data.getBuffer()!!.array()
            }
            // Orientation and stride are read now, so the metering task never touches data.
            val orientation = data.orientation()
            val future: SettableFuture<ExposureMetering> = SettableFuture.create()
            meteringFuture = future
            val rowStride = data.getBufferStride()
            // The task fills the future that later frames check with isDone.
            meteringExecutor.submit(Runnable {
                future.set(computeMetering(bytes, orientation, rowStride))
            })
        }
        // With exposure locked, no metering result is consumed, but a finished future stays in
        // meteringFuture.
        if (!contentSettings.isExposureLocked()) {
            Logger.logLines("gallifrey", "ExopsureAdjusting")

            // A result still being computed is left for a later frame; nothing here blocks.
            if (meteringFuture != null && meteringFuture!!.isDone) {
                val metering = meteringFuture!!.get()

                // exposureStableSince is restarted while the exposure value is above -0.8, so it measures how
                // long the value has stayed at or below -0.8. After 2.5 s at that level, or with a
                // metering count above 250, a reset and torch alert follow.
                if (camera.exposureValue > -0.8 || exposureStableSince == 0L) {
                    exposureStableSince = System.currentTimeMillis()
                    lastExposure = camera.exposureValue
                }
                if (System.currentTimeMillis() - exposureStableSince > 2500 && (metering.average > 250 || camera.exposureValue <= -0.8)) {
                    exposureNeedsReset = true
                }
                // A visible corner cancels the reset, so the torch alert is never shown while a
                // mark is tracked.
                if (cornerDetected ){
                    exposureNeedsReset = false
                }
                // An Unchanged verdict above -1 also cancels the reset and restarts the stability
                // timer.
                if (metering.direction == ExposureDirection.Unchanged && camera.exposureValue > -1) {
                    exposureNeedsReset = false
                    exposureStableSince = System.currentTimeMillis()
                }

                // Zeroing the timer makes the next result restart it. The alert is skipped while
                // detecting or with the torch on.
                if (exposureNeedsReset && !paused) {
                    exposureStableSince = 0L
                    if (!detecting && !contentSettings.isTorchOn()) {
                        showTorchOffAlert()
                    }
                    exposureNeedsReset = false
                }

                // Exposure is changed only with a corner or after a successful focus. An exception
                // from applyExposure counts as not adjusted.
                meteringAdjusted = if (cornerDetected || focusSuccess) {
                    try {
                        camera.applyExposure(metering)
                    } catch (throwable: Throwable) {
                        false
                    }
                } else {
                    false
                }
                // Only an applied change starts the frameDelay wait.
                if (meteringAdjusted) {
                    lastMeteringTime = System.currentTimeMillis()
                }
                // Clearing the future lets the next eligible frame start a new metering job.
                meteringFuture = null

            }
        }
        // A frame arriving while a frame or capture is in progress is closed and dropped.
        if (busy) {
            data.close()
            return false
        }
        Logger.logLines("gallifrey", "onPreviewFrame $capturing $detecting")
        // Set before submission so the next frames are dropped. On rejection it is cleared again.
        capturing = true
        try {
            val available = camera.isAvailable
            val previewing = camera.isPreviewing
            data.sync()
            // True for 200 ms after a focus result.
            recentlyFocused = System.currentTimeMillis() - lastFocusTime < 200
            val pendingMetering = meteringFuture
            // When a metering job is in flight, no copy is made and the future goes to the frame
            // task instead.
            val clone = if (pendingMetering != null) {
                null
            } else if (!data.getBuffer()!!.isDirect) {
                data.getBuffer()!!.rewind()
                data.getBuffer()!!.array()

            } else {
                // A direct buffer is copied into the reused frameBuffer after rewinding, because
                // the metering copy may have moved its position.
                data.getBuffer()!!.rewind()
                val current = frameBuffer
                if (current == null || current.size != data.getBuffer()!!.capacity()) {
                    frameBuffer = ByteArray(data.getBuffer()!!.capacity())
                }
                data.getBuffer()!!.get(frameBuffer)
                frameBuffer
            }
            Logger.logLines("gallifrey", "onPreviewFrame submit event " + capturing + " " + detecting)
            // The frame task is queued behind any earlier frames and centre-ratio updates.
            processExecutor.submit(FrameProcessRunnable(this, pendingMetering, clone, data, available, previewing, data, false, camera))
        } catch (e: RejectedExecutionException) {
            capturing = false
            data.close()
        }
        // Auto-focus is started at most once per second, and only when neither detecting nor
        // focusing. recentlyFocused is set at once.
        if (!detecting) {
            if (!focusing) {
                if (System.currentTimeMillis() - lastFocusTime > focusIntervalMs) {
                    mainHandler.post({
                        callback?.setLoading(true)
                    })
                    Logger.logLines("gallifrey", "autofocus: trigger")
                    startFocus()
                    recentlyFocused = true
                }
            }
        }
        // Always false, on every path.
        return false
    }

    /**
     * Handles one capture: in reject mode without processing it writes the image to a file,
     * otherwise it processes it and reports the result.
     */
    override fun onCaptureFuture(data: ListenableFuture<ImageHolder>, camera: CameraAdaptor): Boolean {
        // A new focus starts at once unless the camera is closed, so onFocusResult drains
        // pendingActions once it ends.
        if (!camera.isClosed) {
            startFocus()
        }


        // detecting is cleared on this thread before the save begins.
        if (JNIProccessor.getIsRejectMode() && !contentSettings.isProcessInRejectMode()) {
            camera.onStop()
            detecting = false
            captureExecutor.execute({
                // get blocks this worker until the capture is ready.
                val capture = data.get()
                if (capture != null) {
                    val engine = JNIProccessor.getInstance()
                    val backup = engine.getBackupFolderNamePrefix()
                    // The "_app_" marker becomes "_MarkSize_<d>_", or "_app_MarkSize_<d>_" when
                    // the flash mode is torch. Example: distance 200.4 gives "_MarkSize_200_".
                    var fileName = JNIProccessor.getInstance().createFileNameForSavingImage()
                    fileName = fileName.replace("_app_", (if (getFlashMode() != "torch") "_" else "_app_") + "MarkSize_" + distance.roundToInt().toString() + "_")
                    // DNG is written only when a DngCreator exists and the API level is at least
                    // 21, and only then is ".dng" appended. Otherwise the raw buffer bytes are
                    // written under a name with no extension.
                    val dng = capture.getDngCreator() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    if (dng) fileName += ".dng"
                    val file = File(fileName)
                    val output: FileOutputStream = FileOutputStream(file)
                    if (dng) {
                        capture.getDngCreator()!!.writeImage(output, capture.getDngImage()!!)
                    } else {
                        val fileChannel = output.channel
                        // flip sets the limit to the current position and the position to 0, so
                        // only the bytes before that position are written.
                        capture.getBuffer()?.flip()
                        Logger.logLines("gallifrey", "Buffer: start")
                        Logger.logLines("gallifrey", "Buffer: capacity: " + capture.getBuffer()?.capacity()?.toString())
                        Logger.logLines("gallifrey", "Buffer: position: " + capture.getBuffer()?.position()?.toString())
                        Logger.logLines("gallifrey", "Buffer: remaining: " + capture.getBuffer()?.remaining()?.toString())
                        fileChannel.write(capture.getBuffer())
                        fileChannel.close()
                    }
                    output.close()
                    capture.close()
                    mainHandler.post {
                        callback?.onImageSaved(fileName, backup)
                        Unit
                    }
                }
                // Without continuous capture, preview stops after every save. With it, preview
                // stops only when no capture arrived.
                if (!contentSettings.isContinuousCapture()) {
                    camera.stopPreview()
                } else if (capture == null) {
                    camera.stopPreview()
                }
            }
            )
        } else {
            // onFinished(false) is posted before processing starts.
            mainHandler.post {
                callback?.onFinished(false)
                Unit
            }
            Logger.logLines("processCapture", "processCapture post")

            // Processing runs on processExecutor, after any frames already queued.
            processExecutor.submit(Runnable {
                Logger.logLines("processCapture", "processCapture start")
                try {
                    val capture = data.get()
                    // A missing capture only clears detecting.
                    if (capture == null) {
                        Logger.logLines("processCapture", "processCapture holder null")
                        cameraHandler.post {
                            detecting = false
                            Unit
                        }
                    } else {
                        Logger.logLines("processCapture", "processCapture processCapture")
                        // SwithMode stops the camera, clears detecting and posts onFinished(true).
                        // After Stop, detecting stays set, so frames stay dropped until something
                        // clears it.
                        val shouldContinuePreview = processCapture(capture, camera) == ProcessResult.SwithMode
                        Logger.logLines("processCapture", "processCapture continuePreview " + shouldContinuePreview)
                        if (shouldContinuePreview) {
                            cameraHandler.post {
                                camera.onStop()
                                detecting = false
                            }
                        }
                        if (shouldContinuePreview) {
                            // The setting is read on the worker thread before the post.
                            val notifyCaptureDone = contentSettings.isNotifyCaptureDone()
                            mainHandler.post {
                                callback?.onFinished(true)
                                if (notifyCaptureDone) {
                                    callback?.onCaptureDone()
                                }
                                Unit
                            }
                        }
                    }
                    Tracer.onCaptureProcessed()
                } catch (thr: Throwable) {
                    Logger.logLines("processCapture", "processCapture failed " + thr.message)
                    thr.printStackTrace()
                    cameraHandler.post {
                        detecting = false
                        camera.onStop()
                        Unit
                    }
                }
            })
        }
        return false
    }

    /**
     * Logs the exception, then builds a full report on the main handler and shows it in a dialog.
     */
    override fun reportCrash(e: Throwable) {
        Log.i(logTag, e.toString())
        e.printStackTrace()
        mainHandler.post {
            val stringWriter = StringWriter()
            val printWriter = PrintWriter(stringWriter)
            // For an UndeclaredThrowableException, the wrapped throwable's messages and stack
            // trace are written first.
            if (e is UndeclaredThrowableException) {
                if (e.undeclaredThrowable != null) {
                    if (e.undeclaredThrowable is InvocationTargetException) {
                        (e.undeclaredThrowable as InvocationTargetException).printStackTrace(printWriter)
                    }
                    if (e.undeclaredThrowable.localizedMessage != null) {
                        printWriter.write(e.undeclaredThrowable.localizedMessage)
                    }
                    if (e.undeclaredThrowable.message != null) {
                        printWriter.write(e.undeclaredThrowable.message)
                    }
                    e.undeclaredThrowable.printStackTrace(printWriter)
                }
            }
            if (e.localizedMessage != null) {
                printWriter.write(e.localizedMessage)
            }
            if (e.message != null) {
                printWriter.write(e.message)
            }
            e.printStackTrace(printWriter)
            // callback!! assumes a callback is set whenever a crash is reported.
            callback!!.showDialogMessage("Crashed.Please contact us!\nException:" + stringWriter.toString(), null)
        }
    }

    /**
     * Returns a box inside reference, in reference coordinates. exposure chooses between the
     * metering box and the focus box.
     */
    override fun computeFocusRect(reference: Rect, exposure: Boolean): Rect {


        // Only focus calls refresh cornerWasDetected.
        if (!exposure) cornerWasDetected = cornerDetected
        // The Y offset is scaled by the reference width, not its height.
        var offsetY = reference.centerY() + contentSettings.getCenterOffsetY() * reference.width()
        var offsetX = (reference.left + getCenterRatio() * reference.width()).toFloat()
        // Divisors: 4 for exposure, and 6 for focus, or 8 with the small focus area. A larger
        // divisor gives a smaller box.
        val profileTarget = if (exposure) {
            4f
        }else{
            if (contentSettings.isSmallFocusArea()) 8f else 6f
        }

        // Half size is optimalPixel scaled to the reference, divided by 1.5 and then by the
        // divisor. Example: 690 × 1920 / 4000 = 331.2, then 220.8, then 36.8 for focus, so the box
        // is about 74 px wide.
        var halfW = ((optimalPixel.toFloat() * reference.width() / captureSize!!.width()).toDouble() / 1.5).toFloat() / profileTarget
        var halfH = ((optimalPixel.toFloat() * reference.height() / captureSize!!.height()).toDouble() / 1.5).toFloat() / profileTarget
        // Horizontal anchor inside the mark: the far edge (1) for exposure, three quarters across
        // (0.75) for focus.
        val spanPosition = if (exposure) {
            1f
        } else{
            0.75f
        }

        // The exposure box around the mark is half as large as the focus box.
        val sideDivisor =  if (exposure) {
            2f
        } else{
            1f
        }

        // No corner for 1.5 s or more keeps the centred box. Within 1.5 s of a corner, the last
        // points are still used.
        if (!cornerDetected && System.currentTimeMillis() - lastReferenceTime >= 1500) {
            if (!exposure) Logger.logLines("gallifrey", ("cxcy normal" + offsetY + " " + offsetX + " (" + getCenterRatio() + "," + (contentSettings.getCenterOffsetY() + 0.5) + ")  " + previewSize?.width() + "  " + previewSize?.height()))
        } else if (point.size == 8) {
            val previewWidth = previewSize!!.width()
            val previewHeight = previewSize!!.height()
            val areaY =  1 - (point[0] + point[2] + point[4] + point[6]) / 4

            offsetY = (reference.height() * areaY + reference.top).toDouble()
            val markWidth = (point[2] - point[0] + point[4] - point[0] + point[6] - point[0]) / 2.0f
            val markHeight = (point[3] - point[1] + point[5] - point[1] + point[7] - point[1]) / 2.0f
            val side = sqrt((markWidth * markWidth + markHeight * markHeight) / 2.0f)

            // The side length from the points becomes the half size, with the width term scaled by
            // the preview aspect ratio.
            halfW = side * previewHeight / previewWidth * reference.width() / sideDivisor
            halfH = side * reference.height() / sideDivisor

            // Odd-index values are scaled by height over width before becoming horizontal
            // positions.
            val min = minOf(point[1], point[3], point[5], point[7]) * previewHeight / previewWidth
            val max = maxOf(point[1], point[3], point[5], point[7]) * previewHeight / previewWidth

            // Example: min 0.2, max 0.6, focus span 0.75 give 0.5. Exposure gives 0.6.
            val areaX = min + (max - min) * spanPosition
            offsetX = reference.width() * areaX + reference.left
            Logger.logLines("gallifrey", "Mark Size (Preview) ${exposure} Mark Size ${halfW} ${halfH} cxcy ${areaX} ${areaY} ${offsetY} ${offsetX} (${getCenterRatio()},${contentSettings.getCenterOffsetY() + 0.5})  ${previewSize?.width()}  ${previewSize?.height()}")
        } else if (!exposure) {
            Logger.logLines("gallifrey", ("cxcy normal" + offsetY + " " + offsetX + " (" + getCenterRatio() + "," + (contentSettings.getCenterOffsetY() + 0.5) + ")  " + previewSize?.width() + "  " + previewSize?.height()))
        }
        // Each edge is clamped one pixel inside the reference, so the box is never empty and never
        // touches the border.
        return Rect(clampToRange((offsetX - halfW).toInt(), reference.left, reference.right),
                clampToRange((offsetY - halfH).toInt(), reference.top, reference.bottom),
                clampToRange((offsetX + halfW).toInt(), reference.left, reference.right),
                clampToRange((offsetY + halfH).toInt(), reference.top, reference.bottom))
    }

    /**
     * Values at or beyond a bound move one step inside it. Example: -5 with start 0 gives 1, and
     * 1920 with end 1920 gives 1919. Inner values pass through.
     */
    fun clampToRange(value: Int, start: Int, end: Int): Int {
        if (value <= start) {
            return start + 1
        } else if (value >= end) {
            return end - 1
        }
        return value
    }

    override fun onPointChanged(x: Float, y: Float) {

    }

    override fun isFluorescent(): Boolean {
       return contentSettings.getWhiteBalance() == "fluorescent"
    }



    /**
     * The same transform buildMatrix gives for this resolution.
     */
    override fun getDisplayMatrix(size: Resolution): Matrix {
        return buildMatrix(FloatSize(size.width().toFloat(),size.height().toFloat()))
    }

    /**
     * Scales about the origin by capture height over the expected on-screen mark size, then shifts
     * so the mark's centre lands at the anchor point.
     */
    fun buildMatrix(size: FloatSize): Matrix {
        val isTorchOn = contentSettings.isTorchOn()
        // Full preview returns the identity matrix.
        if (contentSettings.isFullPreview()) {
            return Matrix()
        }
        val scale= if (contentSettings.isFullPreview()) {
            1f
        } else {
            // With the torch on, the divisor shrinks with zoom, which enlarges the scale.
            val divisor = if (isTorchOn) {
                2.5f / processor!!.mConfig.zoom
            } else {
                2.5f
            }
            // Example: height 3000, optimalPixel 690 and divisor 2.5 give 3000 / 1150, about 2.61.
            // With the torch on at zoom 3, the scale is about 7.83.
            captureSize!!.height() / (optimalPixel * divisor / 1.5f)
        }


        // The scale is applied first, so the translation below is in scaled units.
        val m = Matrix()
        m.postScale(scale, scale, 0f, 0f)
        val offsetX = -size.width().toDouble()
        val offsetY = size.height()
        // With the torch on, the mark is centred at half the height;
        // otherwise it is placed at width * displayScale.
        if(!isTorchOn){
            // With a Y offset of 0, x = width/2 maps to width/2, so the horizontal scaling is
            // centred. y = height × centre ratio maps to the vertical anchor.
            m.postTranslate(
                    (offsetX * 0.5 + (contentSettings.getCenterOffsetY() * size.height()).toDouble()).toFloat() * scale + size.width() * 0.5f,
                    -offsetY * scale * getCenterRatio().toFloat() + size.width() * displayScale
            )
        }else{
            // Same horizontal shift. Only the vertical anchor changes.
            m.postTranslate(
                    (offsetX * 0.5 + (contentSettings.getCenterOffsetY() * size.height()).toDouble()).toFloat() * scale + size.width() * 0.5f,
                    -offsetY * scale * getCenterRatio().toFloat() + size.height() * 0.5f
            )
        }
        Log.i("getDisplayMatrxix", "getDisplayMatrxix ${displayScale} ${m}")
        return m
    }


    /**
     * Reached from the once-only focus wrapper, by a camera answer or the 2 s timeout, on the
     * camera handler.
     */
    override fun onFocusResult(camera: CameraAdaptor, success: Boolean) {
        Logger.logLines("gallifrey", "autofocus: done " + success)
        focusSuccess = success
        eventCounter.increment(CameraStats.CounterType.FocusCount)
        mainHandler.post {
            callback?.setLoading(false)
            Unit
        }
        // focusing is cleared before draining, so queued actions can start a new focus.
        focusing = false
        lastFocusTime = System.currentTimeMillis()
        // Draining stops as soon as an action starts a focus, and the remaining actions wait for
        // that next result.
        while (pendingActions.size > 0 && !focusing) {
            pendingActions.removeFirst().run()
        }
    }


    /**
     * Receives UI events. Most calls are posted to the main handler; showMessage and
     * handlePreviewResult's onImageSaved call it directly.
     */
    interface MarkCallback {
        fun onPreviewStart()
        fun showAlert(type: MarkCallback.DialogType, resumeCommand: () -> Unit)
        fun showDialogMessage(message: CharSequence?, runnable: Runnable?)
        fun showTorchAlert(retry: Runnable, turnOff: Runnable)
        fun onCaptureParams(iso: Int, exposureTime: Float, focus: Float)
        fun onImageSaved(file: String?, folder: String?)
        fun onResult(output: JNIProccessor.ProcessorOutput)
        fun onResultPreview(output: JNIProccessor.ProcessorOutput, isPreview: Boolean)
        fun onReference(output: JNIProccessor.ReferenceResult?)
        fun setLoading(loading: Boolean)
        /**
         * hide defaults to false; only a final capture result passes true.
         */
        fun onFinished(finished: Boolean, hide: Boolean = false)
        val handler: Handler?
        fun setPreviewVisible(visible: Boolean)
        fun onFocusStart()
        fun onFocusDone()

        fun onCaptureDone()
        fun onCameraNotAvaliable()

        enum class DialogType {
            SnakeBar,
            Alert
        }
    }

    /**
     * Orders pairs by their first element only. Pairs with equal first elements compare equal,
     * whatever their second elements are.
     */
    internal class PairComparator<A, B>(innerComparator: Comparator<A?>) : Comparator<AppUtils.Tuple<A, B>?> {
        val innerComparator: Comparator<A?>

        /**
         * Null tuples pass null first elements to the inner comparator.
         */
        override fun compare(lhs: AppUtils.Tuple<A, B>?, rhs: AppUtils.Tuple<A, B>?): Int {
            return innerComparator.compare(lhs?.first, rhs?.first)
        }

        init {
            this.innerComparator = innerComparator
        }
    }

    abstract class ProcessStep {
        abstract val action: ProcessResult
        abstract val fallbackAction: ProcessResult
    }

    /**
     * Counts consecutive recordings of the same key. processCapture uses it to let a repeated
     * invalid-distance capture through.
     */
    class RetryCounter {
        private var count = 0
        private var lastType = ""
        private val limit: Int = 2
        /**
         * A new key sets the count to 0, and each repeat adds 1. Example: the same key four times
         * in a row gives 0, 1, 2, 3.
         */
        fun recordType(type: String) {
            if (lastType == type) {
                count++
            } else {
                count = 0
                lastType = type
            }
        }

        /**
         * True above 2, which is from the fourth consecutive recording of one key.
         */
        fun isStuck(): Boolean = count > limit
        /**
         * The last key is kept, so recording the same key again gives 1, not 0.
         */
        fun reset() {
            count = 0
        }
    }
}
