/*
 * Runs on a background thread after startWithIdentifier: loads the stored history, fetches the
 * remote configuration and reports one IdentifierStatus to the caller on the UI thread.
 */
package p.niska.external

import android.app.Activity
import app.config.MarkManager
import app.log.Logger
import java.io.PrintWriter
import java.io.StringWriter

class StartupTask(val activity: Activity,val onFinished:(IdentifierStatus)->Unit):Runnable {
    override fun run() {
        // Runs outside the try, so an exception here ends the thread without any callback.
        CameraFragment.manager!!.loadHistory()
        try {
            Logger.logDebug("gallifrey","Start UP")
            val status = CameraFragment.manager!!.fetchRemoteConfig()
            Logger.logDebug("gallifrey","Start UP Status")
            // NoNetwork and BadNetwork both map to IdentiferNoNetwork; any other status, including
            // success, gives IdentifierOK.
            if (status === MarkManager.FetchStatus.Terminated) {
                activity.runOnUiThread {
                    onFinished(IdentifierStatus.AppNotUpdateToDate)
                }
            } else if (status === MarkManager.FetchStatus.NoNetwork) {
                activity.runOnUiThread { onFinished(IdentifierStatus.IdentiferNoNetwork) }
            } else if (status === MarkManager.FetchStatus.BadNetwork) {
                activity.runOnUiThread { onFinished(IdentifierStatus.IdentiferNoNetwork) }
            } else {
                activity.runOnUiThread { onFinished(IdentifierStatus.IdentifierOK) }
            }

        } catch (e: java.lang.Exception) {
            Logger.logDebug("gallifrey","Start failed　" + e.message)
            val sw = StringWriter()
            e.printStackTrace(PrintWriter(sw))

            val exceptionAsString = sw.toString()
            Logger.logDebug("gallifrey","Start failed　" + exceptionAsString)
            // Exceptions are classified by their message text, ignoring case: "terminated" gives
            // AppNotUpdateToDate, "expired" gives AppHasUpdate, and anything else, or a null
            // message, gives IdentiferNoNetwork.
            if (e.message != null && e.message!!.toLowerCase().contains("terminated")) {
                activity.runOnUiThread { onFinished(IdentifierStatus.AppNotUpdateToDate) }
            } else if (e.message != null && e.message!!.toLowerCase().contains("expired")) {
                activity.runOnUiThread { onFinished(IdentifierStatus.AppHasUpdate) }
            } else {
                activity.runOnUiThread { onFinished(IdentifierStatus.IdentiferNoNetwork) }
            }
        }
    }
}
