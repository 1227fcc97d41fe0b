/*
 * Hides every torch-control hint; torchControl must be non-null here.
 */
package app.camera2

class ResetScannerTask(private val handler: CameraEventHandler) : Runnable {
    override fun run() {
        handler.fragment.torchControl!!.hideHints()
    }
}
