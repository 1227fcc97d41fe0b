/*
 * Works like the network-error task but uses the record-not-exist string. The fragment is resolved
 * through the handler at run time.
 */
package app.camera2

import p.niska.core.R

class ShowRecordNotFoundTask(
    private val handler: CameraEventHandler,
    private val onDismiss: () -> Unit?
) : Runnable {
    private val fragment: CalibrationCameraFragment
        get() = handler.fragment

    override fun run() {
        val message = fragment.fragment.getString(R.string.record_not_exist)
        fragment.invokeShowMessageDialog(
            message, onDismiss
        )
    }
}
