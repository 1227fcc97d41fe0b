/*
 * Handles one preview frame off the camera thread. It gets exposure metering, decides whether to
 * stop, and asks the owner to process the frame. It then posts back to the camera handler to
 * restart the camera, clear isCapturing and act on the result. Every failure takes the same
 * restart path.
 */
package app.camera2

import app.log.Logger
import com.google.common.util.concurrent.SettableFuture
import p.niska.sdk.internal.ImageHolder

class FrameProcessRunnable(
        val owner: MarkCameraController,
        private val future: SettableFuture<ExposureMetering>?,
        private val bytes: ByteArray?,
        private val holder: ImageHolder,
        private val skipNegative: Boolean,
        private val skipPositive: Boolean,
        private val processingHolder: ImageHolder,
        private val holdSteady: Boolean,
        private val camera: CameraAdaptor
) : Runnable {

    override fun run() {
        try {
            Logger.d("gallifrey", "onPreviewFrame start event $future ${owner.isCapturing} ${owner.isProcessing}")
            // Without a pending metering result the exposure is computed from the raw frame bytes
            val exposure = if (future == null) owner.computeMetering(
                    bytes!!,
                    holder.orientation(),
                    holder.getBufferStride()
            ) else future.get()
            Logger.d("gallifrey", "onPreviewFrame exposure calulated ${owner.isCapturing} ${owner.isProcessing}")

            // Stopping is possible only with a future. Negative needs average >= 210 and Positive
            // needs average <= 170, each unless skipped; Negative at 220 with skipNegative false
            // stops.
            val shouldStop = future != null && ((exposure.direction == ExposureDirection.Negative && !skipNegative && exposure.average >= 210) ||
                    (exposure.direction == ExposureDirection.Positive && !skipPositive && exposure.average <= 170))

            Logger.d("gallifrey", "onPreviewFrame go processImage ${exposure.average} ${exposure.direction} ")
            val event = owner.handlePreviewResult(processingHolder, shouldStop, holdSteady)
            Logger.d("gallifrey", "onPreviewFrame processImage $event ${owner.isCapturing} ${owner.isProcessing}")
            // onStart and the flag reset run before the closed and processing checks, so they
            // happen even when the result is then ignored.
            owner.cameraHandler.post(Runnable {
                camera.onStart()
                owner.isCapturing = false
                Logger.d("gallifrey", "onPreviewFrame back to normal  ${owner.isCapturing} ${owner.isProcessing}")
                if (camera.isClosed) return@Runnable
                if (owner.isProcessing) return@Runnable
                when (event) {
                    MarkCameraController.ProcessResult.SwithMode -> {
                        // Failure to submit the trace task is ignored so the picture is still
                        // requested, with refocus asked for when focus is not recent.
                        try {
                            owner.processExecutor.submit(Runnable {
                                Tracer.trace()
                            })
                        } catch (e: Exception) {
                        }
                        Logger.d("gallifrey", "onPreviewFrame submit take Picture ${owner.isRecentlyFocused}")
                        owner.takePictureWhenReady(camera, !owner.isRecentlyFocused)
                        owner.isDetecting = true
                    }
                    MarkCameraController.ProcessResult.Stop -> {
                        owner.isDetecting = true
                    }
                    else -> {
                    }
                }
            })
        } catch (e: Throwable) {
            // Any Throwable restarts the camera on the handler, closes processingHolder ignoring
            // close errors, and clears isCapturing.
            Logger.d("gallifrey", "onPreviewFrame  Exception  $e ${e.localizedMessage}")
            owner.cameraHandler.post {
                camera.onStart()
                try {
                    processingHolder.close()
                } catch (ignore: Exception) {
                }
                owner.isCapturing = false
            }
        }
    }

}
