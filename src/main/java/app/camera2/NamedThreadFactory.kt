/*
 * Creates non-daemon, normal-priority threads named "c-<pool>-t-<n>". The pool number is shared by
 * all factories, and the thread number counts up within one factory.
 */
package app.camera2

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

class NamedThreadFactory : ThreadFactory {
    companion object {
        private val poolNumber = AtomicInteger(1)
    }

    private val group: ThreadGroup
    private val threadNumber = AtomicInteger(1)
    private val namePrefix: String

    init {
        val s = System.getSecurityManager()
        // A security manager's thread group is used when one exists, otherwise the group of the
        // thread building the factory.
        group = if (s != null) s.threadGroup else Thread.currentThread().threadGroup
        namePrefix = "c-${poolNumber.getAndIncrement()}-t-"
    }

    override fun newThread(r: Runnable): Thread {
        val t = Thread(group, r, "$namePrefix${threadNumber.getAndIncrement()}", 0)
        if (t.isDaemon) t.isDaemon = false
        if (t.priority != Thread.NORM_PRIORITY) t.priority = Thread.NORM_PRIORITY
        return t
    }
}
