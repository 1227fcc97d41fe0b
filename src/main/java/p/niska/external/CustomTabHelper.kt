/*
 * Opens URLs in a Custom Tab from one fixed browser package, or a plain view intent if launching
 * throws. Construction starts binding. Once the service connects, the client is warmed up, a
 * session is created, and any URL recorded earlier by mayLaunchURL is prefetched. Call disconnect
 * to unbind.
 */
package p.niska.external

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession

class CustomTabHelper(val context: Context) {
    val packageName = "com.android.chrome"
    var url: Uri? = null
    var color: Int? = null
    var session: CustomTabsSession? = null
    var client: CustomTabsClient? = null
    val connection = object : CustomTabsServiceConnection() {
        override fun onCustomTabsServiceConnected(
            name: ComponentName,
            pClient: CustomTabsClient
        ) {
            client = pClient
            pClient.warmup(0)
            session = pClient.newSession(SessionCallback())
            // Copying to a local lets the nullable var be smart-cast.
            val pendingUrl = url
            if (pendingUrl != null) {
                session?.mayLaunchUrl(pendingUrl, null, null)
            }
        }

        // After this, launches use session-less tabs and mayLaunchURL only records the URL.
        override fun onServiceDisconnected(name: ComponentName?) {
            client = null
            session = null
        }
    }

    init {
        try {
            CustomTabsClient.bindCustomTabsService(
                context,
                packageName,
                connection
            )
        } catch (e: Exception) {
            // Binding is optional; ignore failures
        }
    }

    fun disconnect() {
        context.unbindService(connection)
    }

    fun lanuchURL(url: Uri) {
        try {
            // Until the service connects, session is null, so a plain builder without prefetch is
            // used.
            val builder = session?.let {
                CustomTabsIntent.Builder(it)
            } ?: CustomTabsIntent.Builder()
            color?.let { builder.setToolbarColor(it) }
            val customTabsIntent: CustomTabsIntent = builder.build()
            customTabsIntent.launchUrl(context, url)
        } catch (e: Exception) {
            // Any exception from building or launching the tab falls back to a generic ACTION_VIEW
            // intent.
            val browserIntent = Intent(Intent.ACTION_VIEW, url)
            context.startActivity(browserIntent)
        }
    }

    fun mayLaunchURL(pUrl: Uri) {
        // Stored so that a session created later also prefetches it.
        url = pUrl
        session?.mayLaunchUrl(pUrl, null, null)
    }

    class SessionCallback : CustomTabsCallback()
}
