/*
 * Callbacks a camera screen reports to its host; a finished capture comes with a Runnable the host
 * may run.
 */
package p.niska.external

interface CameraFragmentListener {
    fun onInformation(result: InformationResult)
    fun onLoad()
    fun onCaptureFinished(result: FullResult, resumeCommand: Runnable)
    fun onCameraNotAvaliable()

    object Helper {
        @JvmStatic
        fun attach(listener: CameraFragmentListener) {
            // No-op
        }
    }
}
