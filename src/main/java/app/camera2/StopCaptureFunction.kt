/*
 * Calls resetMarkCamera on the fragment's calibration controller, returning null when there is no
 * controller.
 */
package app.camera2

class StopCaptureFunction(private val handler: CameraEventHandler) : () -> Unit? {
    override fun invoke(): Unit? {
        return handler.fragment.calibrationController?.resetMarkCamera()
    }
}
