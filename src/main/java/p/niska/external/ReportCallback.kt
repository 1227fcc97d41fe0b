/*
 * Adapts a Boolean callback to ResultCallback, passing the success flag through.
 */
package p.niska.external

import app.config.MarkManager

class ReportCallback(val callback: (Boolean)->Unit): MarkManager.ResultCallback {
    override fun onResult(success: Boolean) {
        callback(success)
    }
}
