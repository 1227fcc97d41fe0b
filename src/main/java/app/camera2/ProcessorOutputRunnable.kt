/*
 * Defers one processor output to the handler's handleOutput, passing the preview and final flags
 * through unchanged when run.
 */
package app.camera2

import p.niska.sdk.internal.JNIProccessor

class ProcessorOutputRunnable(
    private val handler: CameraEventHandler,
    private val output: JNIProccessor.ProcessorOutput,
    private val isPreview: Boolean,
    private val isFinal: Boolean
) : Runnable {
    override fun run() {
        handler.handleOutput(output, isPreview, isFinal)
    }
}
