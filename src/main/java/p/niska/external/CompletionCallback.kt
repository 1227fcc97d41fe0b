/*
 * Adapts a no-argument callback to ResultCallback, ignoring the success flag.
 */
package p.niska.external

import app.config.MarkManager

class CompletionCallback(val callback: ()->Unit): MarkManager.ResultCallback {
    override fun onResult(success: Boolean) {
        callback()
    }
}
