/*
 * Handles wakeful intents whose "message" extra starts with "RPC-UPLOAD-": it builds a MarkManager
 * over the history preferences, starts it, and submits the one history entry whose "log_id" equals
 * the text after the prefix. The push token handed to MarkManager is read from preferences through
 * getRegistrationId each time it is asked for. Failures are logged and swallowed, and the wakeful
 * intent is released at the end unless the intent or application context is null.
 */
package app.receiver

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import androidx.legacy.content.WakefulBroadcastReceiver
import app.log.Logger
import app.config.MarkManager
import app.config.TokenSource

open class MessageIntentService : IntentService("AlternativeService") {
    private val tag = "AlternativeServiceImpl"

    /**
     * Prefers the "GCMDID" value from default preferences; when that is empty it falls back to
     * "token" in the named preferences, giving an empty string if neither is set.
     */
    fun getRegistrationId(context: Context): String {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val registrationId = prefs.getString("GCMDID", "")!!
        if (registrationId == "") {
            val tokenPrefs =
                context.getSharedPreferences("CertiEyeFirebaseInstanceIDService", MODE_PRIVATE)
            return tokenPrefs.getString("token", "")!!
        }
        return registrationId
    }

    public override fun onHandleIntent(intent: Intent?) {
        val appContext = applicationContext
        // This early return, and the one for a null context below, skip completeWakefulIntent at
        // the end.
        if (intent == null) return

        Logger.logLines("gallifrey", "Intent: Handle : $intent")
        Logger.logLines(
            "gallifrey",
            "Intent: " + intent.extras?.size() + " " + intent.extras + " " + appContext + " " + intent.getStringExtra(
                "message"
            )
        )
        if (appContext == null) {
            Logger.logDebug("gallifrey", "$tag Empty Context")
            return
        }

        val messageId = intent.getStringExtra("message")
        if (messageId != null) {
            if (messageId.startsWith("RPC-UPLOAD-")) {
                try {
                    // 11 is the length of "RPC-UPLOAD-", so "RPC-UPLOAD-42" yields "42".
                    val messageIdentifier = messageId.substring(11)
                    val controlPrefs = appContext.getSharedPreferences("com.lannovo.certieye.control", MODE_PRIVATE)
                    val serverName = controlPrefs.getString("app_name", "CertiEye")
                    val markManager = MarkManager(
                        appContext, "com.lannovo.certieye.history",
                        object : TokenSource {
                            // Evaluated on each read, so a token saved after construction is still
                            // picked up.
                            override val token: String
                                get() = getRegistrationId(appContext)
                        },
                        serverName!!
                    )
                    Logger.logDebug("gallifrey", "Intent: Start Init")
                    // A failed startUp is only logged; the history scan below still runs.
                    try {
                        markManager.startUp()
                    } catch (e: Exception) {
                        Logger.logLines("gallifrey", "Intent:  exception:" + e.localizedMessage)
                    }

                    Logger.logLines("gallifrey", "Intent: End Init")
                    Logger.logLines("gallifrey", "Intent b exist:" + markManager.history)
                    Logger.logLines("gallifrey", "Intent b size:" + markManager.history.size)
                    // Submit the first history entry whose log id matches the message
                    for (bundle in markManager.history) {
                        if (bundle.containsKey("log_id") && (messageIdentifier == bundle.getString("log_id"))) {
                            markManager.submitWithCallback(
                                bundle,
                                EmptyResultCallback(),
                                false
                            )
                            // Stops after the first match, so at most one entry is submitted per
                            // intent.
                            break
                        }
                    }
                } catch (e: Exception) {
                    Logger.logLines("gallifrey", "szMessage" + e.localizedMessage)
                    e.printStackTrace()
                }
            }
        }

        WakefulBroadcastReceiver.completeWakefulIntent(intent)
    }

    /**
     * Discards the submit result, so the outcome of the upload is not observed here.
     */
    private class EmptyResultCallback : MarkManager.ResultCallback {
        override fun onResult(success: Boolean) {
        }
    }
}
