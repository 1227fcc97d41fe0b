/*
 * Singleton no-argument function that does nothing, shareable as one instance.
 */
package app.camera2

object NoopLambda : () -> Unit {
    override fun invoke() = doNothing()
    private fun doNothing() {}
}
