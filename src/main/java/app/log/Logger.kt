package app.log

import android.util.Log

/**
 * The SDK's logger over android.util.Log. `enabled` is the debug switch: it turns logDebug on, and
 * its readers (isEnabled) change their behaviour while debugging.
 */
object Logger {
    private const val MAX_ENTRY = 4000

    @JvmStatic
    var enabled: Boolean = false

    @JvmStatic
    val isEnabled: Boolean
        get() = enabled

    /** Logs a message of any length, one logcat entry per line, long lines split. */
    @JvmStatic
    fun logLines(tag: String, msg: String?) {
        "$msg".lines().forEach { line -> line.chunked(MAX_ENTRY).ifEmpty { listOf("") }.forEach { Log.d(tag, it) } }
    }

    /** Logs only while the debug switch is on. */
    @JvmStatic
    fun logDebug(tag: String, msg: String?) {
        if (enabled) Log.d(tag, "$msg")
    }

    @JvmStatic
    fun d(tag: String, msg: String?) = Log.d(tag, "$msg")

    @JvmStatic
    fun i(tag: String, msg: String?) = Log.i(tag, "$msg")

    @JvmStatic
    fun e(tag: String, msg: String?) = Log.e(tag, "$msg")
}
