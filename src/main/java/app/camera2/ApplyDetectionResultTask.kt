/*
 * Applies one processor output to the calibration camera screen as a Runnable. It plays feedback,
 * stops the progress bar, refreshes the info text, then sets the alignment view's colour, type and
 * index and shows a hint. Views and settings are read through the handler's fragment only when the
 * task runs.
 */
package app.camera2

import android.view.View
import android.widget.ProgressBar
import p.niska.sdk.internal.AlignmentDeviceView
import p.niska.sdk.internal.JNIProccessor

/**
 * مهمة لتطبيق نتيجة المعالج على واجهة الكاميرا
 */
class ApplyDetectionResultTask(
    private val handler: CameraEventHandler,
    private val isPreview: Boolean,
    private val output: JNIProccessor.ProcessorOutput
) : Runnable {
    private val fragment: CalibrationCameraFragment
        get() = handler.fragment

    override fun run() {
        // تفعيل التغذية الراجعة
        if (!isPreview) {
            // Non-preview results always play feedback. They vibrate only when the torch setting
            // reads false and the app check is not true, so a null settings chain gives no
            // vibration.
            fragment.feedbackPlayer.playFeedback(

                vibrate = fragment.calibrationController?.markController?.getSettings()?.isTorchOn() == false &&
                    fragment.calibrationController?.markController?.getSettings()?.isExcaliburApp() != true
            )
        }
        else if (output.markDetected) {
            // Preview feedback plays when the torch is off or the mark differs from the last
            // detection. With the torch on or unknown, a repeated mark stays silent.
            if (fragment.calibrationController?.markController?.getSettings()?.isTorchOn() == false || !output.sameAsLastDetect)
                fragment.feedbackPlayer.playFeedback(
                    vibrate = fragment.calibrationController?.markController?.getSettings()?.isTorchOn() == false
                )

        }
        // إيقاف شريط التقدم
        fragment.progressBar?.isActivated = false
        fragment.progressBar?.isIndeterminate = false
        AppUtils.applyVisibility(fragment.progressBar, View.GONE)
        // تحديث قيم العرض الأساسية
        fragment.primaryValue?.updateFps()
        fragment.invokeUpdateInfoText()

        // ضبط لون العلامة
        if (output.referenceResult == "HOLD_STEADY" || output.referenceResult == "AVOID_GLARE") {
            // These two reference results keep the default colour, and any other value, including
            // null, gives the mark colour. alignmentView must be non-null here.
            fragment.alignmentView!!.color = AlignmentDeviceView.getDefaultColor()
        } else {
            fragment.alignmentView!!.color = AlignmentDeviceView.getMarkColor()
        }

        // ضبط نوع العرض والفهرس
        fragment.alignmentView?.type = output.type
        fragment.alignmentView?.index = output.squareIndex
        // عرض المربع الافتراضي إذا لزم الأمر
        fragment.alignmentView?.showDefaultSquare = (
            fragment.identifier != MarkCameraController.version
        )

        // عرض التلميح المناسب
        if (
            fragment.calibrationController?.markController?.getSettings()?.isTorchOn()==true
        ) {
            // عرض الباركود إذا كان موجودًا
            if (output.barcodeID != null && output.barcodeID!!.isNotEmpty()) {
                fragment.torchControl!!.showHint(output.barcodeID, true)
            } else if (output.referenceResult != null) {
                fragment.torchControl!!.showHint(output.referenceResult)
            }
        } else if (output.referenceResult != null) {
            fragment.torchControl!!.showHint(output.referenceResult)
        }
    }
}
