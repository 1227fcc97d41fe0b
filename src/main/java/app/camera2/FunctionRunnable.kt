/*
 * Adapts a Kotlin lambda to Runnable, invoking it on each run.
 */
package app.camera2

class FunctionRunnable(private val runnable: () -> Unit) : Runnable {
    override fun run() {
        runnable()
    }
}
