/*
 * Counts camera pipeline events with one atomic counter per CounterType, plus a start timestamp.
 * increment bumps one counter, and reset zeroes all counters and restarts the clock. toString
 * prints every count and the milliseconds elapsed since construction or the last reset.
 */
package app.camera2

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

class CameraStats {
    enum class CounterType {
        PreviewFrameCount,
        FocusCount,
        PreviewProcessingCount,
        CaptureProcessingCount,
        TakePictureCount,
        CornerDetectedCount
    }

    /**
     * associate creates an entry for every enum constant, so the lookup in increment always finds
     * a counter unless this map is replaced.
     */
    var counts: Map<CounterType, AtomicInteger> = CounterType.values().associate {
        it to AtomicInteger(0)
    }
    var startTime = AtomicLong(System.currentTimeMillis())

    override fun toString(): String {
        val stringBuilder = java.io.StringWriter()
        stringBuilder.write("\n")
        // Entries print in enum declaration order, because associate keeps insertion order.
        counts.forEach { name, counter ->
            stringBuilder.write(name.name)
            stringBuilder.write(":")
            stringBuilder.write(counter.get().toString())
            stringBuilder.write("\n")
        }
        stringBuilder.write("duration in ms:")
        stringBuilder.write(
            (System.currentTimeMillis() - startTime.get()).toString()
        )
        stringBuilder.write("\n")

        return stringBuilder.toString()
    }

    fun reset() {
        counts.forEach { _, u -> u.set(0) }
        startTime.set(System.currentTimeMillis())
    }

    fun increment(type: CounterType) {
        counts[type]?.let {
            it.incrementAndGet()

        }
    }
}
