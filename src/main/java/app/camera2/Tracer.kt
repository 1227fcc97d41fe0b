package app.camera2

import android.os.SystemClock
import app.log.Logger

/**
 * Logs how long the capture steps take: begin and end time one step on the calling thread, trace
 * marks a frame handed to the engine and onCaptureProcessed the end of a capture.
 */
object Tracer {
    private val started = ThreadLocal<Long>()
    private var lastMark = 0L

    fun begin() {
        started.set(SystemClock.elapsedRealtime())
    }

    fun end() {
        started.get()?.let { Logger.logDebug("Tracer", "step took ${SystemClock.elapsedRealtime() - it} ms") }
    }

    fun trace() {
        lastMark = SystemClock.elapsedRealtime()
    }

    fun onCaptureProcessed() {
        Logger.logDebug("Tracer", "capture processed ${SystemClock.elapsedRealtime() - lastMark} ms after its frame")
    }
}
