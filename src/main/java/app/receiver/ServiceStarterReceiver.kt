/*
 * Forwards every received broadcast to AlternativeService as a wakeful start, keeping the device
 * awake until that service releases the intent.
 */
package app.receiver

import android.content.Context
import android.content.Intent
import androidx.legacy.content.WakefulBroadcastReceiver
import app.log.Logger
import p.niska.helper.AlternativeService

open class ServiceStarterReceiver : WakefulBroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Logger.logLines("gallifrey", "Intent: $intent")

        // Copying keeps the action and extras; setClass then makes the start explicit to
        // AlternativeService.
        val serviceIntent = Intent(intent)
        serviceIntent.setClass(context, AlternativeService::class.java)
        try {
            // An exception from starting the service is logged and dropped.
            startWakefulService(context, serviceIntent)
        } catch (e: Exception) {
            Logger.logLines("gallifrey", "startWakefulService: $e")
        }
    }
}
