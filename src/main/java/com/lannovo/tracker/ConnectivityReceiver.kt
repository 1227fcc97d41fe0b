/*
 * For any received broadcast, starts a new thread that calls Tracker.updateResolver, so onReceive
 * returns at once, and any exception there is ignored.
 */
package com.lannovo.tracker

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ConnectivityReceiver : BroadcastReceiver() {

    private object ResolverUpdater : Runnable {
        override fun run() {
            try {
                Tracker.updateResolver()
            } catch (ex: Exception) { }
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        Thread(ResolverUpdater).start()
    }
}
