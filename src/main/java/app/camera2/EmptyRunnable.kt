/*
 * Singleton Runnable whose run does nothing, reusable as one instance.
 */
package app.camera2

object EmptyRunnable : Runnable {
    override fun run() {}
}
