/*
 * Runs a mark-scanning screen on behalf of a host fragment: it inflates the scan layout, wires the
 * torch icon, and builds a CalibrationController on the preview view that reports back to the
 * inner CameraEventHandler. onResume registers that handler as a Choreographer frame callback and
 * starts calibration. onPause and onDestroy pause the controller, and onDestroy also quits the
 * camera looper and shuts the worker executor. Each processor output is handled on its own thread
 * by handleOutput, which reads the remote record XML, rewrites the output's status and result
 * codes, builds a MarkScanResult and FullResult, then shows a status dialog or posts the result to
 * the listener on the main handler. setCameraCallback must run before onCreate, because every
 * lifecycle step reads the lateinit fragment.
 */
package app.camera2

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.config.MarkManager
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import p.niska.external.CameraFragmentListener
import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.util.Log
import android.view.Choreographer
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import app.config.DeviceModelRegistry
import app.log.Logger
import app.ui.ActionDialogFragment
import com.google.android.material.snackbar.Snackbar
import java.io.StringReader
import java.util.LinkedHashMap
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import org.w3c.dom.Document
import org.w3c.dom.NodeList
import org.xml.sax.InputSource
import p.niska.core.R
import p.niska.external.AuthenticationResult
import p.niska.external.FullResult
import p.niska.external.InformationResult
import p.niska.external.MarkType
import p.niska.sdk.internal.AlignmentDeviceView
import p.niska.sdk.internal.JNIProccessor

/**
 * Lets other code name the inner handler type without qualifying it by the outer class.
 */
typealias CameraEventHandler = CalibrationCameraFragment.CameraEventHandler

/**
 * The scanning screen. It is the adaptor of the hosting CameraFragment2 (the fragment), builds the
 * screen from R.layout.camera_scan, runs the camera through its CalibrationController and turns each
 * engine result into the listener's events through CameraEventHandler.
 */
open class CalibrationCameraFragment protected constructor() : CameraFragment2.FragmentAdaptor {

/**
 * Assigned only by setCameraCallback; reading it earlier throws
 * UninitializedPropertyAccessException, and the activity, view and context getters below all go
 * through it.
 */
lateinit var fragment: Fragment
var listener: CameraFragmentListener? = null
var callback: CameraFragmentListener? = null
/**
 * Used as the key for DeviceModelRegistry lookups and passed to every startCalibration call; the
 * JvmName on the private setter keeps setIdentifier as the public way to change it.
 */
var identifier: String = ""
@JvmName("identifier") private set
var calibrationController: CalibrationController? = null
var alignmentView: AlignmentDeviceView? = null
var torchControl: CameraHintView? = null
var torchIcon: ImageView? = null
var torchLabel: TextView? = null
var progressBar: ProgressBar? = null
var infoText: TextView? = null
/**
 * These three are written by onCaptureParams and read by invokeUpdateInfoText, which prints "-"
 * for any that is still null.
 */
var isoText: String? = null
var exposureText: String? = null
var focusText: String? = null
/**
 * secondaryValue ticks on each preview start and tertiaryValue on each display frame; all three
 * are printed on the info line.
 */
var primaryValue: FpsCounter? = FpsCounter()
var secondaryValue: FpsCounter? = FpsCounter()
var tertiaryValue: FpsCounter? = FpsCounter()
/**
 * With a single thread, engine waits, file saves and reject backups run one at a time in
 * submission order, so a long wait delays the tasks queued after it.
 */
val workerExecutor: ExecutorService = Executors.newSingleThreadExecutor()
lateinit var feedbackPlayer: FeedbackPlayer
private val eventHandler = CameraEventHandler()
/**
 * A getter rather than a stored value, so the subclass's getCameraSession is asked on each read
 * and may return null at any of them.
 */
private val cameraSession @JvmName("currentCameraSession") get() = getCameraSession()
val activity get() = fragment.activity
val view get() = fragment.view
val context get() = fragment.context
private val defaultFocus get() = getInitialFocus()
private val activated get() = getInitialMode()

/**
 * Subclass hooks; by default there is no session, the mode is API_LEVEL_0 and the focus is null.
 */
open fun getCameraSession(): MarkManager? = null
open fun getInitialMode(): String = API_LEVEL_0
open fun getInitialFocus(): String? = null
open fun onDescriptionReceived(description: String) {}

fun setIdentifier(identifier: String) {
this.identifier = identifier
}

fun setCameraCallback(fragment: Fragment) {
this.fragment = fragment
}

fun setCameraFragmentListener(listener: CameraFragmentListener) {
this.listener = listener
}

override fun onCreate(savedInstanceState: Bundle?) {
// Needs fragment to be set already, since fragment.context is read here.
feedbackPlayer = FeedbackPlayer(fragment.context)
}

/**
 * inflater!! throws if the host passes a null inflater.
 */
override fun createView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? =
inflater!!.inflate(R.layout.camera_scan, container, false)

override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
alignmentView = view.findViewById(R.id.alignment_view)
torchControl = view.findViewById(R.id.torch_control)
torchIcon = view.findViewById(R.id.torch_icon)
torchLabel = view.findViewById(R.id.torch_label)
progressBar = view.findViewById(R.id.progress_bar)
infoText = view.findViewById(R.id.info_text)
// A false tag means the torch is on, matching what setPreviewVisible writes.
torchIcon?.tag = false
// The icon's tag is true while the torch is off: a tap turns it back on, or off again.
torchIcon?.setOnClickListener {
val controller = calibrationController?.markController
if (torchIcon?.tag == true) controller?.resume() else controller?.pause()
}
// Created after the views are bound so that callbacks arriving through eventHandler find them; the
// !! throws if the layout has no camera_preview view.
calibrationController = CalibrationController(fragment.requireContext(), view.findViewById(R.id.camera_preview)!!, eventHandler)
}

override fun onResume() {
// doFrame re-posts itself, so this one registration keeps frame updates going until onPause
// removes the callback.
Choreographer.getInstance().postFrameCallback(eventHandler)
// Without a session the controller starts with an empty settings map.
calibrationController?.startCalibration(identifier, cameraSession?.cameraSettings ?: emptyMap(), defaultFocus, activated)
}

override fun onPause() {
Choreographer.getInstance().removeFrameCallback(eventHandler)
calibrationController?.pauseDelegate(true)
}

override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
}

override fun onDestroy() {
// Pausing first queues the camera close on the camera thread before its looper is told to quit.
calibrationController?.pauseDelegate(true)
// The camera thread ends once the close queued above has run.
calibrationController?.cameraHandler?.looper?.quitSafely()
// shutdown lets tasks already submitted finish but rejects new ones, so a submit after this throws
// RejectedExecutionException.
workerExecutor.shutdown()
}

fun invokeUpdateInfoText() {
// Posted to the view because callers include camera and frame callbacks that may not run on the UI
// thread; an FPS counter that is null prints as "null".
infoText?.post {
infoText?.text = "ISO ${isoText ?: "-"}  EXP ${exposureText ?: "-"}  F ${focusText ?: "-"}  FPS ${primaryValue?.fps?.toInt()}/${secondaryValue?.fps?.toInt()}/${tertiaryValue?.fps?.toInt()}"
}
}

fun invokeShowMessageDialog(message: String, onDismiss: () -> Unit?) {
// The dialog is built on the UI thread; when the fragment has no activity nothing is shown and
// onDismiss never runs.
fragment.activity?.runOnUiThread { eventHandler.showDialogMessage(message, Runnable { onDismiss() }) }
}

/** A mark status that ends this scan: its message is shown, then scanning resumes. */
fun invokePostShowMarkStatus(output: JNIProccessor.ProcessorOutput, onDismiss: () -> Unit?) {
// For example, "TooBright" shows the glare message, while "InvalidOrientation" or "NoThreshold"
// fall through to the try-again message.
val message = when (output.markStatus) {
"NoConnection" -> R.string.dialog_network
"TooBright" -> R.string.cameramsg_avoid_glare
else -> R.string.cameramsg_tryagain
}
invokeShowMessageDialog(fragment.getString(message), onDismiss)
}

/** The mark's printed code is still being read: the result goes out once the engine is done with this output. */
fun onCaptureComplete(result: FullResult, output: JNIProccessor.ProcessorOutput) {
// The wait blocks the worker thread, which keeps it off the UI and processing threads; because
// that thread is single, queued saves wait behind it.
workerExecutor.submit {
output.wait(JNIProccessor.getInstance())
onResult(result, output)
}
}

fun onResult(result: FullResult, output: JNIProccessor.ProcessorOutput) {
// The listener runs on the main thread and receives a Runnable that resets the mark camera when it
// has finished with the result.
calibrationController?.mainHandler?.post {
listener?.onCaptureFinished(result, Runnable { calibrationController?.resetMarkCamera() })
}
}

fun notifyInformation(result: InformationResult, output: JNIProccessor.ProcessorOutput) {
calibrationController?.mainHandler?.post { listener?.onInformation(result) }
}

fun onOutputReceived(output: JNIProccessor.ProcessorOutput) {
// Not a preview image; OCR re-authentication is allowed.
eventHandler.processOutputAsync(output, false, true)
}

/**
 * Returns an integer status; handleOutput treats 1 and 0 as inactive and leaves any other value
 * alone.
 */
fun getMohActiveStatus(markNo: String) = JNIProccessor.getInstance().getMOHActiveStatus(markNo)

/**
 * Returns a value with a status, read the same way as the MOH status, and an optional dimension
 * JSON string.
 */
fun getCtfActiveStatus(markNo: String) = JNIProccessor.getInstance().getCTFActiveStatus(markNo)

inner class CameraEventHandler : MarkCameraController.MarkCallback, Choreographer.FrameCallback {
val fragment get() = this@CalibrationCameraFragment
override val handler: Handler?
get() = null

// Does nothing for a null view or a view whose parent is not a ViewGroup.
fun detachFromParent(view: View?) {
val parent = view?.parent
if (view == null || parent == null || parent !is ViewGroup) return
parent.removeView(view)
}

// Sets the torch controls: true shows the flash-on icon with tag false and the top tips, false
// shows the flash-off icon with tag true and the torch description, so the next tap in
// onViewCreated resumes or pauses accordingly; nothing changes once the fragment has no activity.
override fun setPreviewVisible(visible: Boolean) {
if (fragment.activity != null) {
Log.i("Torchon", "setCurrentTorchMode ${visible} ${torchIcon?.tag}")
if (visible) {
torchIcon?.setImageResource(R.drawable.baseline_flash_on_black_18dp)
torchIcon?.tag = false
torchControl?.showTopTips()
torchLabel?.text = fragment.activity!!.getString(R.string.torch_on)
}  else {
torchIcon?.setImageResource(R.drawable.baseline_flash_off_black_18dp)
torchIcon?.tag = true
torchLabel?.text = fragment.activity!!.getString(R.string.torch_off)
torchControl?.showTorchDescription()
}
Log.i("Torchon", "setCurrentTorchMode Done ${visible} ${torchIcon?.tag}")
}
}

// Hides the progress bar and tells both listeners loading is done; only with the torch on does the
// alignment view get a centre ratio, e.g. a 1920x1080 preview gives 1920*0.5/1080, about 0.889.
override fun onFocusStart() {
progressBar?.isActivated = false
progressBar?.isIndeterminate = false
progressBar?.visibility = View.GONE
if (callback != null) callback!!.onLoad()
if (listener != null) listener!!.onLoad()
if(this@CalibrationCameraFragment.calibrationController?.markController?.getSettings()?.isTorchOn() == true){
this@CalibrationCameraFragment.calibrationController?.markController?.previewSize?.let {
alignmentView?.centerRatio = it.width * 0.5f / it.height
}
}

}

override fun onFocusDone() {
alignmentView?.type = "CAPTURE_IMAGE"
}

override fun doFrame(frameTimeNanos: Long) {
// Re-posting first keeps the callback registered for the next frame; each frame also refreshes the
// info line.
Choreographer.getInstance().postFrameCallback(this)
tertiaryValue?.updateFps()
invokeUpdateInfoText()
}

// Restarts the camera by closing and opening it again; here cameraSession must be non-null,
// because its settings are read with !!.
override fun onCaptureDone() {
Logger.logDebug("gallifrey" ,"Reset:close camera")
calibrationController?.pauseDelegate(true)
Logger.logDebug("gallifrey" ,"Reset:start camera")
calibrationController?.startCalibration(identifier, cameraSession!!.cameraSettings, defaultFocus, activated)
}

override fun setLoading(startLoading: Boolean) {
// The text set here is replaced by the next frame's invokeUpdateInfoText.
infoText?.let {
it.text = if(startLoading) "focusing" else "not focusing"
}
AppUtils.applyVisibility(infoText, View.INVISIBLE)
}

override fun onFinished(finished: Boolean, hide: Boolean) {
torchControl?.updateProgressState(finished, hide)
}

override fun onCameraNotAvaliable() {
val activity = fragment.activity
// When only the listener is set, it decides what to do; otherwise a dialog is shown while an
// activity is attached, and dismissing it uses Level1Camera.ExitOnDismiss.
if (listener != null && callback == null) {
listener?.onCameraNotAvaliable()
} else {
if (activity != null) {
AlertDialog.Builder(activity, R.style.NiskaDialogTheme).setMessage("Camera is not available, possibly there is another app occupied the camera or system does not granted suitable premisision to this app.")
.show().setOnDismissListener(Level1Camera.ExitOnDismiss)
}
}
}

override fun onCaptureParams(iso: Int, exposureTime: Float, focus: Float) {
exposureText = exposureTime.toString()
isoText = iso.toString()
focusText = focus.toString()
Log.i("ios", "iso " + isoText)
// Only an ISO above 1500 triggers the dark-scene snackbar: 1600 shows it, 1500 does not.
if (iso > 1500) {
val view = fragment.view
if (view != null) {
val snackbar = Snackbar.make(view, "Environment too dark, please Scan in bright environment", Snackbar.LENGTH_SHORT)
val layoutParams = snackbar.view.layoutParams
val isFrameParams = layoutParams is FrameLayout.LayoutParams
Log.i("Snackbar", "Snackbar " + snackbar.view.toString() + " " + isFrameParams)
// Gravity can only be set when the snackbar's parent uses FrameLayout params; other params are put
// back unchanged.
if (layoutParams is FrameLayout.LayoutParams) {
layoutParams.gravity = Gravity.CENTER
}
snackbar.view.layoutParams = layoutParams
snackbar.show()
snackbar.addCallback(TooDarkSnackbarCallback())
}
}
}

override fun onImageSaved(file: String?, folder: String?) {
// file!! throws on a null path; the task itself only posts a notice to the main thread.
workerExecutor.submit(SaveFileTask(file!!, folder))
}

override fun onResult(output: JNIProccessor.ProcessorOutput) {
// In reject mode the backup copy is queued on the worker before the output is processed, so it
// runs ahead of any engine wait queued later.
if (JNIProccessor.getIsRejectMode()) {
if (output.backupFilename != null) {
workerExecutor.submit(BackupRejectTask(output))
}
}
onOutputReceived(output)
}

override fun showAlert(type: MarkCameraController.MarkCallback.DialogType, resumeCommand: Function0<Unit>) {
// Only the first DialogType is handled: a distance snackbar and an immediate resume; any other
// type shows nothing and does not resume.
if (type.ordinal == 0) {
fragment.view?.let {
Snackbar.make(it, R.string.suitable_distance, Snackbar.LENGTH_LONG).show()
}
resumeCommand.invoke()
}
}

override fun showTorchAlert(resumeRetryCommand: java.lang.Runnable, resumeOffCommand: java.lang.Runnable) {
val context = fragment.context
if (context != null && context is Activity) {
if (!context.isFinishing) {
// The same flag goes to both button callbacks and to the dismiss listener, which retries only
// while the flag is still false.
val flag = Ref.BooleanRef()
flag.element = false
val dialog = ActionDialogFragment.create(R.layout.layout_off_ctw, OffTorchInitializer,
ActionDialogFragment.Action(R.id.off_torch_retry_button, SquareSelectFlagCallback(flag, resumeRetryCommand)),
ActionDialogFragment.Action(R.id.off_torch_off, SquareSelectFlagCallback(flag, resumeOffCommand)))
// Dismissing without a choice therefore resumes as a retry.
dialog.dismissListener = PostActionCallback(flag, resumeRetryCommand)
val activity = fragment.activity
if (activity != null) {
try {
dialog.show(activity!!.supportFragmentManager, "showTorchOffAlert")
} catch (e: java.lang.Exception) {
// Without the dialog the scan goes on as after a dismiss.
resumeRetryCommand.run()
}
}
}
}
}

override fun showDialogMessage(msg: CharSequence?, runnable: Runnable?) {
if (fragment.context != null) {

// Nothing is shown once the fragment has no context; with a runnable it runs on dismiss, otherwise
// the dismiss does nothing.
val builder = android.app.AlertDialog.Builder(fragment.context!!)
builder.setMessage(msg)
if (runnable != null) {
builder.show().setOnDismissListener(DismissRunnableListener(runnable))
} else builder.show().setOnDismissListener(DismissListener())
}
}

override fun onPreviewStart() {
// Counts preview starts for the second FPS figure.
secondaryValue?.updateFps()
invokeUpdateInfoText()
}

override fun onReference(result: JNIProccessor.ReferenceResult?) {
if (result != null) {
// HOLD_STEADY draws the guide in the default colour; every other reference result uses the mark
// colour.
if(result.referenceResult== "HOLD_STEADY"){
// alignmentView!! throws if the view has not been bound yet.
alignmentView!!.color = AlignmentDeviceView.getDefaultColor()
} else {
alignmentView!!.color = AlignmentDeviceView.getMarkColor()
}
alignmentView?.type = result.type
alignmentView?.index = result.squareIndex
// The default square is shown for every identifier except MarkCameraController.version.
alignmentView?.showDefaultSquare = identifier != MarkCameraController.version
// The hint is shown only when settings are unknown or the torch is off, and only for a non-null
// reference result.
if (calibrationController?.markController?.getSettings() == null || !calibrationController?.markController?.getSettings()!!.isTorchOn())
if (result.referenceResult != null)
torchControl!!.showHint(result.referenceResult)
alignmentView?.points = result.points

if (result.capture) {
onFinished(false)
}
}
}

override fun onResultPreview(output: JNIProccessor.ProcessorOutput, isPreviewImage : Boolean) {
processOutputAsync(output, isPreviewImage, true)
}

fun processOutputAsync(output: JNIProccessor.ProcessorOutput, isPreviewImage: Boolean, reauthenticateAfterOCR: Boolean) {
// Every output gets a new thread, so several may be handled at once; UI work inside goes through
// the main handler.
Thread(ProcessorOutputRunnable(output, isPreviewImage, reauthenticateAfterOCR)).start()
}

inner class ProcessorOutputRunnable internal constructor
(private val output: JNIProccessor.ProcessorOutput, private val isPreviewImage: Boolean, private val reauthenticateAfterOCR: Boolean) : Runnable {
override fun run() {
handleOutput(output, isPreviewImage, reauthenticateAfterOCR)
}

}

fun handleOutput(output: JNIProccessor.ProcessorOutput , isPreviewImage: Boolean, reauthenticateAfterOCR: Boolean) {
Logger.logLines("gallifrey", "UpdateUI   $isPreviewImage ${output.markDetected}  ${output.markStatus}")
val markFound = output.markID != null
val handler = calibrationController?.mainHandler
// Posted before the record lookup and XML work, so the overlay updates without waiting for them.
handler?.post (ApplyDetectionResultTask (this, isPreviewImage, output))

// The record is requested only when a mark was detected and has an ID; when present it is
// prepended to the descriptions.
val remoteInfo = if (output.markDetected && markFound) output.getRemoteInfo(JNIProccessor.getInstance()) else null
if (remoteInfo != null) {
output.descriptions = "record:\n" + remoteInfo + "\n" + output.descriptions
}
// True when the status is null or anything other than NotCertiEye, and the output is not flagged
// notAuthenticate: status "TooBlur" with notAuthenticate false gives true.
val markQuery =
((if (output.markStatus != null) output.markStatus != "NotCertiEye" else true) && !output.notAuthenticate)
val assignedBrandId = output.notAuthenticate
val filterBrand = DeviceModelRegistry.findByName(identifier)?.readFilterBrand()
val dynamicFlag = DeviceModelRegistry.findByName(identifier)?.readDynamicFiltering() ?: false
// Brand filtering applies only when the device model in the registry sets a filter brand.
val brandFiltered = markQuery && filterBrand != null
// Passed as the dismiss action to every status dialog, so closing the dialog stops or resets the
// capture.
val resetScan = StopCaptureFunction(this)

// A clean detection (no status, result 0) whose lot has poor="1" is marked Problematic; any parse
// failure, including a null record, leaves the status as it was.
if (output.markDetected && output.markStatus == null && output.result == 0) {
val factory = DocumentBuilderFactory.newInstance();
val builder = factory.newDocumentBuilder();
try {
val reader = StringReader(remoteInfo)
val xml = InputSource(reader)
val xmlTree: Document = builder.parse(xml);
val lotPoor: String? = xmlTree.getXmlAttribute("lot", "poor")
if (lotPoor == "1") {
output.markStatus = "Problematic"
}
} catch(e: Exception) {

}
}
var xmlTree: Document? = null
var isExpired = false
var showReport = true
var showCm = true
var showRefNo = true
var showMarkNo = true
// xmlTree stays null when nothing was detected or parsing failed, which skips every record-based
// step below.
if (output.markDetected || output.markStatus == "NoThreshold") {
try {
val factory = DocumentBuilderFactory.newInstance();
val builder = factory.newDocumentBuilder();
val reader = StringReader(remoteInfo)
val xml = InputSource(reader)
xmlTree = builder.parse(xml);
} catch(e: Exception) {

}
}
if (output.markDetected && xmlTree != null) {
    val lotVoided: String? = xmlTree.getXmlAttribute("lot", "voided")
val markVoided: Boolean = xmlTree.getXmlAttribute("mark", "status")  == "voided"

val markExpired: Boolean = xmlTree.getXmlAttribute("mark", "status")  == "expired"
val lotStatusVoided: Boolean = xmlTree.getXmlAttribute("lot", "status")  == "voided"
val lotExpired: Boolean = xmlTree.getXmlAttribute("lot", "status")  == "expired"
val markVoidedFlag: Boolean = xmlTree.getXmlAttribute("mark", "voided")  == "1"
// Any one of these six voided or expired markers makes the result Expired, unless the status is
// NoThreshold.
isExpired = lotVoided == "1" || markVoided || markExpired || lotStatusVoided || lotExpired || markVoidedFlag
// Each brand display flag stays true unless its attribute is exactly "false".
showReport = xmlTree.getXmlAttribute("brand", "showReport") != "false"
showCm = xmlTree.getXmlAttribute("brand", "showCM") != "false"
showRefNo = xmlTree.getXmlAttribute("brand", "showRefNo") != "false"
showMarkNo = xmlTree.getXmlAttribute("brand", "showMarkNo") != "false"
Logger.logDebug("gallifrey", "is_expired?" + isExpired)
Logger.logDebug("gallifrey", "showReport?" + showReport)

Logger.logDebug("gallifrey", "showReport CM ?" + showCm)
}
var region: List<String>? = null
var manufacture = -1

var dimensions: Map<Int, String>? = null

Logger.logLines("gallifrey", "MarkStatus Original : " + output.markStatus)
if (output.markDetected && xmlTree != null) {
var registry = xmlTree.getXmlAttribute("lot", "registry")
// A registry other than "ranked" downgrades the mark when the torch is on or the settings cannot
// be read.
if (registry != null && registry != "ranked" && ( calibrationController  == null || calibrationController !!.markController  == null ||  calibrationController !!.markController !!.getSettings() == null || calibrationController !!.markController !!.getSettings()!!.isTorchOn())){
Logger.logLines("gallifrey", "MarkStatus unranked")
output.markStatus = "NoThreshold"
Logger.logLines("gallifrey", "MarkStatus NoThreshold : " + output.markStatus + " not ranked")
}
val markRecordStatus: String? = xmlTree.getXmlAttribute("mark", "status")
val lotRecordStatus: String? = xmlTree.getXmlAttribute("lot", "status")
if(output.markStatus == "NoThreshold"){
// -5 records that the downgrade came from the registry or an earlier NoThreshold status.
output.result = -5
}

val brand  = xmlTree.getXmlAttribute("lot", "brand")
try {
// A missing or non-numeric brand leaves manufacture at -1.
manufacture = brand!!.toInt()
} catch (ex: Exception) {

}
// An inactive mark or lot is checked by brand: 244 asks the MOH status, 320 the CTF status, any
// other brand the session. Status 1 gives NoThreshold, status 0 gives NoConnection, and inactive
// with result -3 is set only when the status was not already NoThreshold.
if ((markRecordStatus != null && markRecordStatus == "inactive") || (lotRecordStatus != null && lotRecordStatus == "inactive")) {
if ((manufacture == 244)) {
var markNo: String? = null
try {
markNo = xmlTree.getXmlAttribute("mark", "mark_no")
} catch (ex: Exception) {

}
if (markNo != null) {
var activeStatus = getMohActiveStatus(markNo)

if (activeStatus == 1) {//not activated
if (output.markStatus != "NoThreshold") {
output.inactive = true
output.result = -3
}
Logger.logLines("gallifrey", "MarkStatus Not activaed 1")
output.markStatus = "NoThreshold"
} else if (activeStatus == 0) {
if (output.markStatus != "NoThreshold") {
output.inactive = true
output.result = -3
}
Logger.logLines("gallifrey", "MarkStatus Not activaed 0")
output.markStatus = "NoConnection"

}
}

} else if ((manufacture == 320)) {
var markNo: String? = null
try {
markNo = xmlTree.getXmlAttribute("mark", "mark_no")
} catch (ex: Exception) {

}
if (markNo != null) {
var activeStatus = getCtfActiveStatus(markNo)
Logger.logLines("gallifrey", "customs " + activeStatus.dimension)
if (activeStatus.dimension != null && activeStatus.dimension!!.isNotEmpty()) {
// dimensions is set to the empty map before parsing, so bad JSON still leaves an empty, non-null
// map.
var map = LinkedHashMap<Int ,String>()
dimensions = map
try {
var dimensionJson = JSONObject(activeStatus.dimension)
for (key in dimensionJson.keys()) {
// Only keys that parse as integers are kept: {"1":"a","x":"b"} becomes {1:"a"}.
var dimensionKey = key.toIntOrNull()
if (dimensionKey != null) {
map.put(dimensionKey, dimensionJson.getString(key))
}
}
} catch (e: java.lang.Exception) {

}
}
if (activeStatus.status == 1) {//not activated
if (output.markStatus != "NoThreshold") {
    output.inactive = true
output.result = -3
}
Logger.logLines("gallifrey", "MarkStatus Not activaed 1")
output.markStatus = "NoThreshold"
} else if (activeStatus.status == 0) {
if (output.markStatus != "NoThreshold") {
    output.inactive = true
    output.result = -3
}
Logger.logLines("gallifrey", "MarkStatus Not activaed 0")
output.markStatus = "NoConnection"

}
}

} else {
if (cameraSession!= null) {
// A reply whose status is "inactive" marks the output NoThreshold; any other reply, or none,
// leaves it unchanged.
var query = cameraSession!!.buildResultBundle(output, false)
var queryReply = cameraSession!!.sendRequest(query, "mark_query")
        if (queryReply?.getString("status", "") == "inactive") {
            if (output.markStatus != "NoThreshold") {
                output.inactive = true
                output.result = -3
            }
            Logger.logLines("gallifrey", "MarkStatus Mark Query")
            output.markStatus = "NoThreshold"
        }
    }
    // Without a session there is no query, and the inactive record is downgraded directly.
    if (cameraSession == null) {
        if (output.markStatus != "NoThreshold") {
            output.inactive = true
            output.result = -3
        }
        Logger.logLines("gallifrey", "MarkStatus Inactive")
        output.markStatus = "NoThreshold"
    }
}
}
var regionStr  = xmlTree.getXmlAttribute("lot", "region")
var restrictRegion = xmlTree.getXmlAttribute("lot", "restrict_region") == "1"
// Regions are kept only when restrict_region is "1": "SG,MY" becomes ["SG","MY"].
if (regionStr != null && restrictRegion) {
region = regionStr.split(",").toList()
}
}

var deviceMatched = true
var sdkIdMatched = false
// Device matching runs only for clean, non-barcode detections; otherwise deviceMatched stays true.
if (output.markDetected && output.markStatus == null && output.type !="Barcode") {
deviceMatched = false
try {
val initId: Int? = DeviceModelRegistry.findByName(identifier)?.readInitId()
// A missing init ID becomes the text "null", which matches no sdk_id.
val initIdText = initId.toString()
var noSdkId = true;
val sdkIdNodes: NodeList = xmlTree!!.getElementsByTagName("sdk_id")
// The loop stops at the first sdk_id equal to this device's init ID. A "-1" node counts as a
// listed ID, so nodes "5","-1" with init ID 7 end unmatched, while a list without "-1" passes
// unless dynamic filtering is on.
for (i in 0 until sdkIdNodes.length) {
var sdkId: String = sdkIdNodes.item(i).textContent;
sdkId = sdkId.trim();
if (sdkId == "-1") {
noSdkId = false;
}
deviceMatched = sdkIdNodes.item(i).textContent.trim() == initIdText


if (deviceMatched) {
sdkIdMatched = true
break
}
}
if (noSdkId && !dynamicFlag) {
deviceMatched = true;
}
Log.i("_non_branded_app", "${noSdkId} ${dynamicFlag} ${deviceMatched}")
} catch (e: Exception) {
// A failure here, such as a null xmlTree, downgrades the mark only under dynamic filtering;
// deviceMatched stays false either way.
if (dynamicFlag) {
Logger.logLines("gallifrey", "MarkStatus Exception 1 " + e.localizedMessage)
output.markStatus = "NoThreshold"
}
}
}
var markNo: String? = null
var markInfo = ""

// Record-based checks are skipped for NoConnection, NotCertiEye and outputs without a watermark.
if (output.markDetected && output.markStatus != "NoConnection" && output.markStatus != "NotCertiEye" &&  !output.noWatermark) {
Logger.logLines("gallifrey", "MarkStatus Detected " + output.markStatus)
// These early returns post only the error dialog: no result is built and no scanner reset is
// posted.
if ((remoteInfo == null || remoteInfo == "404") && output.markStatus != "NoThreshold") {
handler?.post(ShowRecordNotFoundTask(this, resetScan))
return
}
if (remoteInfo == "NoConnection" && output.markStatus != "NoThreshold") {
handler?.post(ShowNetworkErrorTask(this, resetScan))
return
}
if (brandFiltered) {
try {
// A brand mismatch clears the match unless an sdk_id already matched this device.
if (manufacture != filterBrand && !sdkIdMatched) {
deviceMatched = false
}
} catch (e: Exception) {
Logger.logLines("gallifrey", "MarkStatus Exception " + e)
output.markStatus = "NoThreshold"
}
}
try {
markNo = xmlTree!!.getXmlAttribute("mark", "mark_no")
} catch(e: Exception) {
        Logger.logLines("gallifrey", "MarkStatus Exception " + e)
        output.markStatus = "NoThreshold"
        markNo = null
    }
    try {
        // A missing mark_name throws at the !! and is caught, leaving markInfo empty.
        markInfo = xmlTree!!.getXmlAttribute("mark", "mark_name") !!
    } catch(e: Exception) {
        markInfo = ""
    }
}

if (output.markStatus == "NoThreshold" && output.result == 0) {
// A result of 0 would otherwise read as a failed authentication for an output that is NoThreshold.
output.result = -1
}

val deviceNotSupported = !output.supported
val deviceNotCalibrated = !output.calibrated
// deviceMatched is still true here when the sdk_id check was skipped.
val markQueryorNonBranded = markQuery && deviceMatched
// Any type string not listed maps to Unknown.
val markType: MarkType = when(output.type) {
        "QRCode" -> MarkType.QRCode
        "DataMatrix" -> MarkType.Datamatrix
        "TinySuperQR" -> MarkType.TinySuperQR
        "CertiEye" -> MarkType.CertiMark
        "SuperQR" -> MarkType.SuperQR
        "MiniCertiEye" -> MarkType.MiniCertiMark
        "Woven" -> MarkType.Woven
        "MiniSuperQR" -> MarkType.MiniSuperQR
        "Barcode" -> MarkType.Barcode
        "TinyCertiEye" -> MarkType.TinyCertiMark
    else -> {
MarkType.Unknown
}
}
val barcodeType: String = output.barcodeType
val barcodeID = output.barcodeID
val subBarcodeID = output.subIB
val noOcrCodeInNumbers = output.isFNC1
val result: InformationResult = MarkScanResult(markType, barcodeType, markQueryorNonBranded, barcodeID, subBarcodeID, deviceNotSupported, deviceNotCalibrated, markNo, manufacture, region, assignedBrandId, markInfo, noOcrCodeInNumbers, showReport, showCm, showRefNo, showMarkNo, output, dimensions)

    if (output.markID == "889") {
        // Sets Logger.enabled for every later log call.
        Logger.enabled = true
    }
    // output.result: 0 is a failed and 1 a successful authentication
    var authResult = when(output.markStatus) {
            "NoThreshold" -> AuthenticationResult.NotActivated
            else -> if (isExpired) AuthenticationResult.Expired else when(output.result) {
                    // NoThreshold always gives NotActivated, even for expired records. Otherwise,
                    // status null, not expired and result -3 reach the fallback and give
                    // Unrecognized, and result 1 gives Success.
                    1 -> AuthenticationResult.Success

                    0 -> AuthenticationResult.Fail
            else -> {
                if ( "TooBlur" == output.markStatus) {
                    AuthenticationResult.TooBlur
                } else {
                    AuthenticationResult.Unrecognized
                }
            }
        }
    }
    var fullResult = FullResult(result, authResult, remoteInfo)

// A preview image shows a dialog and stops for the four listed statuses; any other detected mark
// is delivered, waiting for OCR first when the printed code has not been read yet.
if (isPreviewImage) {
if (output.markDetected) {
Log.i("CertiEye", "barcodeID preview markDetected " + result.barcodeID + " " + output.markStatus + " " + output.markID)
when(output.markStatus) {
    "InvalidOrientation" -> {
        invokePostShowMarkStatus(output, resetScan)
return
}
"TooBright" -> {
invokePostShowMarkStatus(output, resetScan)
return
}
"NoConnection" -> {
invokePostShowMarkStatus(output, resetScan)
return
}
"NoThreshold" -> {
Logger.logDebug("gallifrey", "NoThreshold Preview " + output.containOCR + " " + output.ocrResult)
invokePostShowMarkStatus(output, resetScan)
return
}
}
if (output.containOCR && !output.ocrResult) {
onCaptureComplete(fullResult, output)
} else {
Log.i("CertiEye", "barcodeID preview markDetected showResult")
onResult(fullResult, output)
}
} else {
// An output with no detected mark only sends the information result.
notifyInformation(result, output)
}
} else {
    val cm = fragment.activity?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
if (cm != null) {
val activeNetwork = cm.activeNetworkInfo
// On the capture path, a missing or unconnected network replaces whatever status the record checks
// produced with NoConnection.
if (activeNetwork == null || !activeNetwork.isConnected || !activeNetwork.isAvailable) {
    output.markStatus = "NoConnection"
    output.descriptions = "Active Network Info : " + activeNetwork + " " + activeNetwork?.isConnected + activeNetwork?.isAvailable
}
}

Logger.logDebug("gallifrey", "MarkStatus " + output.markStatus)
when (output.markStatus) {
"TooCurve", "TooBright", "TooDark", "NoConnection", "Corrupted" -> {
invokePostShowMarkStatus(output, resetScan)
}
"TooBlur", "Problematic" -> if (output.containOCR && !output.ocrResult) {
    onCaptureComplete(fullResult, output)
} else {
    onResult(fullResult, output)
}
"NoThreshold" -> {
Logger.logDebug("gallifrey", "NoThreshold Capture " + output.containOCR + " " + output.ocrResult)
// A NoThreshold output waits for OCR only when re-authentication after OCR is allowed.
if (output.containOCR && !output.ocrResult && reauthenticateAfterOCR) {
onCaptureComplete(fullResult, output)
} else {
onResult(fullResult, output)
}
}
else -> {
Logger.logLines("gallifrey", "OCR Status :  " + output.containOCR + " " + output.ocrResult)
if (output.containOCR && !output.ocrResult) {
onCaptureComplete(fullResult, output)
} else {
onResult(fullResult, output)
}
}
}
// Posted after the result dispatch, so on the main handler it runs after the
// ApplyDetectionResultTask and any result posted from this thread; the preview path never posts
// it.
handler?.post(ResetScannerTask(this))
}
}

private inner class SaveFileTask internal constructor(var filepath: String, var folder: String?) : Runnable {
override fun run() {
// Saving runs on the worker thread; the notice is posted back to the main thread.
calibrationController?.mainHandler?.post(
ImageSavedTask(filepath, folder))
}
}
}

private class TooDarkSnackbarCallback : Snackbar.Callback()

/** In reject mode the rejected capture's image is kept: copied into its backup folder. */
private inner class BackupRejectTask(private val output: JNIProccessor.ProcessorOutput) : Runnable {
override fun run() {
val source = File(output.backupFilename)
// The copy goes into a sibling folder named backupFolderName, or "reject" when that is null, so
// /x/a.jpg becomes /x/reject/a.jpg, and an existing file there is overwritten.
val folder = File(source.parentFile, output.backupFolderName ?: "reject").apply { mkdirs() }
val copy = source.copyTo(File(folder, source.name), true)
// The copied path is announced on the main thread, the same way a saved image is.
calibrationController?.mainHandler?.post(ImageSavedTask(copy.path, folder.name))
}
}

/** The torch dialog's layout holds its texts and buttons; nothing more is set on it. */
private object OffTorchInitializer : (View, ActionDialogFragment) -> Unit {
override fun invoke(view: View, dialog: ActionDialogFragment) {}
}

/** A torch dialog closed without a choice retries, as its retry button does. */
private class PostActionCallback(private val flag: Ref.BooleanRef, private val retry: Runnable) : DialogInterface.OnDismissListener {
override fun onDismiss(dialog: DialogInterface?) {
if (!flag.element) retry.run()
}
}

private class DismissRunnableListener(private val runnable: Runnable) : DialogInterface.OnDismissListener {
/**
 * Runs the dialog's follow-up, such as resetScan, however the dialog was closed.
 */
override fun onDismiss(dialog: DialogInterface?) = runnable.run()
}

private class DismissListener : DialogInterface.OnDismissListener {
override fun onDismiss(dialog: DialogInterface?) {}
}

/** Tells that an image was saved, on the screen. */
private inner class ImageSavedTask(private val file: String, private val folder: String?) : Runnable {
override fun run() {
Logger.logDebug("gallifrey", "image saved $file in $folder")
// The snackbar shows the full file path, and nothing appears once the fragment has no view.
view?.let { Snackbar.make(it, file, Snackbar.LENGTH_SHORT).show() }
}
}
}
