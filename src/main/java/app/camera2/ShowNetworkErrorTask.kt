/*
 * Shows a message dialog with the network-error string from the fragment's resources, handing
 * onDismiss unchanged to the fragment's dialog helper.
 */
package app.camera2

import p.niska.core.R

class ShowNetworkErrorTask(
    private val handler: CameraEventHandler,
    private val onDismiss: () -> Unit?
) : Runnable {
    private val fragment: CalibrationCameraFragment
        get() = handler.fragment

    override fun run() {
        val message = fragment.fragment.getString(R.string.dialog_network)
        fragment.invokeShowMessageDialog(
                message, onDismiss
            )
    }
}
