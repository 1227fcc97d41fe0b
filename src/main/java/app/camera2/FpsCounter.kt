package app.camera2

import java.util.concurrent.TimeUnit

// Helper class to calculate FPS for an imaging workflow
class FpsCounter {

    var fps = 0f
    val windowSize = 15
    var timestamps = ArrayList<Long>()

    /** Call this method every time you've completed a frame. */
    fun updateFps(): Float {
        timestamps.add(System.currentTimeMillis())
        // Keeps only the 15 most recent timestamps.
        if (timestamps.count() > windowSize) {
            timestamps.removeAt(0)
        }

        val durationMs = timestamps.last() - timestamps.first()
        // For example, 15 timestamps over 500 ms give 1000 / 500 * 15 = 30. With one timestamp,
        // durationMs is 0 and the result is Infinity.
        val avgFrameRate = TimeUnit.SECONDS.toMillis(1).toFloat() / durationMs * timestamps.count()
        fps = avgFrameRate
        return avgFrameRate
    }
}
