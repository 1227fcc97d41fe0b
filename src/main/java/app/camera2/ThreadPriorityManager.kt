/*
 * Stores each thread's priority by thread id before raising it, so restorePriority on the same
 * thread can reset it. The concurrent map lets many threads save at once.
 */
package app.camera2

import java.util.concurrent.ConcurrentHashMap

import p.niska.sdk.internal.JNIProccessor

object ThreadPriorityManager
{
    var savedPriorities : ConcurrentHashMap<Int, Int> = ConcurrentHashMap()

    // Remembers the current thread's priority and raises it by one step.
    fun savePriority()
    {
        if (!JNIProccessor.getIsRejectMode()) {
            val tid = android.os.Process.myTid()
            val priority = android.os.Process.getThreadPriority(tid)
            savedPriorities.put(tid, priority)
            android.os.Process.setThreadPriority(-1)
        }
    }

    fun restorePriority()
    {
        // This is a no-op if the thread never saved. The entry is kept, so repeat calls restore
        // the same value.
        val priority = savedPriorities.get(android.os.Process.myTid())
        priority?.also {
            android.os.Process.setThreadPriority(priority)
        }
    }
}
