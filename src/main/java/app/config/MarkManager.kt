/*
 * Talks to the backend over HttpURLConnection and keeps the SDK's report history. Every request
 * goes through request, which reads the server entry from the control preferences each time and
 * sends JSON converted from Bundles; answers come back as JSON, and bundleFrom turns them back
 * into Bundles of strings. fetchRemoteConfig stores the app's configuration, its camera settings
 * and the suspended flag; buildResultBundle and toBundle make the reports that submitWithCallback
 * adds to the history file before sending them. Work that must not block is started on plain
 * threads by the Async, sendWithCallback and sendProblemReport methods.
 */
package app.config

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.util.Base64
import app.camera2.MarkScanResult
import app.log.Logger
import org.json.JSONArray
import org.json.JSONObject
import p.niska.external.FullResult
import p.niska.sdk.internal.JNIProccessor
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale

/**
 * The SDK's session with its backend: the remote configuration of the app, the result reports and
 * their history. The backend's base address is the "server" entry of the control preferences
 * ("com.lannovo.certieye.control"); without it every request fails as having no network.
 */
class MarkManager(
    private val context: Context,
    private val historyName: String,
    private val tokenSource: TokenSource,
    private val appName: String
) {
    /**
     * Receives the answer's accepted field, or false when the request failed.
     */
    interface ResultCallback {
        fun onResult(success: Boolean)
    }

    /**
     * NoNetwork covers any IOException except BadAnswer, including a missing server entry and
     * timeouts; BadNetwork is any HTTP status other than 200.
     */
    enum class FetchStatus { OK, Terminated, NoNetwork, BadNetwork }

    /**
     * Built from the configuration answer: a missing configVersion gives an empty string, a
     * missing suspend false and a missing state "active".
     */
    class AppConfig(val configVersion: String, val suspended: Boolean, val state: String)

    class AppConfigState(val config: AppConfig)

    /** Location updates for the reports, while the app has the permission and the screen runs. */
    inner class LocationProvider : LocationListener {
        var lastLocation: Location? = null

        @SuppressLint("MissingPermission")
        fun startWithPermissions(start: Boolean, activity: Activity?) {
            val locations = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // The permission is checked against the activity when one is given, otherwise against
            // the context.
            val granted = (activity ?: context).checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            // Updates come from the network provider at most every 60 s or 100 m; any call with
            // start false or without the permission removes them.
            if (start && granted) {
                locations.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60_000L, 100f, this)
            } else {
                locations.removeUpdates(this)
            }
        }

        override fun onLocationChanged(location: Location) {
            lastLocation = location
        }
    }

    /**
     * Used both as the preference key and as its value while the app is suspended.
     */
    val suspendedKey = "suspended"
    var appConfigState: AppConfigState? = null
    var cameraSettings: Map<String, String> = emptyMap()
    val locationProvider: LocationProvider? = LocationProvider()
    /**
     * The in-memory copy of the history file; loadHistory and addToHistory are synchronized on
     * this manager.
     */
    val history: MutableList<Bundle> = mutableListOf()
    /**
     * notGraded and doNotSupport are written into each report as "1" or "0".
     */
    private var notGraded = false
    private var doNotSupport = false
    /**
     * The default locale from construction, until applyLocale replaces it.
     */
    private var locale: String = Locale.getDefault().toString()

    /**
     * Both getters look the preferences and the file up again on each use.
     */
    private val controlPrefs get() = context.getSharedPreferences("com.lannovo.certieye.control", Context.MODE_PRIVATE)
    private val historyFile get() = File(context.filesDir, historyName)

    fun getControlPref(key: String): String? = controlPrefs.getString(key, null)

    fun setNotGraded(value: Boolean) {
        notGraded = value
    }

    fun setDoNotSupport(value: Boolean) {
        doNotSupport = value
    }

    /** Reports after this carry the locale the app's resources now use. */
    fun applyLocale() {
        locale = context.resources.configuration.locales[0].toString()
    }

    fun startUp() {
        // Runs on the calling thread, history first; a network request follows, and an expired app
        // throws from here.
        loadHistory()
        fetchRemoteConfig()
    }

    @Synchronized
    fun loadHistory() {
        // The file replaces the list; no file leaves it empty, and malformed JSON throws
        // JSONException.
        history.clear()
        if (historyFile.exists()) {
            val entries = JSONArray(historyFile.readText())
            for (i in 0 until entries.length()) history.add(bundleFrom(entries.getJSONObject(i)))
        }
    }

    /**
     * Fetches the app's configuration: its version, camera settings and suspend flag are kept. A
     * terminated app gives Terminated, an expired one throws "App expired".
     */
    fun fetchRemoteConfig(): FetchStatus {
        val answer = try {
            request("config?app=" + URLEncoder.encode(appName, "UTF-8"), null)
        } catch (e: IOException) {
            Logger.logLines("gallifrey", "config: ${e.message}")
            // BadAnswer extends IOException, so it is caught here too and told apart by type.
            return if (e is BadAnswer) FetchStatus.BadNetwork else FetchStatus.NoNetwork
        }
        // A malformed answer throws JSONException, which is not caught.
        val json = JSONObject(answer)
        val config = AppConfig(json.optString("configVersion"), json.optBoolean("suspend"), json.optString("state", "active"))
        appConfigState = AppConfigState(config)
        // Camera settings are replaced only when the answer has a camera object, otherwise the
        // previous ones stay; getString turns numbers and booleans into their text.
        json.optJSONObject("camera")?.let { camera -> cameraSettings = camera.keys().asSequence().associateWith { camera.getString(it) } }
        // apply writes asynchronously; the flag is set or removed on every successful fetch.
        controlPrefs.edit().apply { if (config.suspended) putString(suspendedKey, suspendedKey) else remove(suspendedKey) }.apply()
        // The state is mapped only after the configuration and flag are stored, so an expired app
        // still updates them before throwing.
        return when (config.state) {
            "terminated" -> FetchStatus.Terminated
            "expired" -> throw IllegalStateException("App expired")
            else -> FetchStatus.OK
        }
    }

    fun fetchRemoteConfigAsync() {
        // The returned status is not used.
        Thread { fetchRemoteConfig() }.start()
    }

    /** The report of one processed output, keyed by its log_id. */
    fun buildResultBundle(output: JNIProccessor.ProcessorOutput, withThumbnail: Boolean): Bundle {
        val bundle = Bundle()
        bundle.putString("log_id", output.uuid)
        bundle.putString("app", appName)
        bundle.putString("token", tokenSource.token)
        bundle.putString("locale", locale)
        bundle.putString("mark_id", output.markID)
        bundle.putString("type", output.type)
        bundle.putString("result", output.result.toString())
        bundle.putString("mark_status", output.markStatus)
        bundle.putString("description", output.descriptions)
        bundle.putString("not_graded", if (notGraded) "1" else "0")
        bundle.putString("not_support", if (doNotSupport) "1" else "0")
        locationProvider?.lastLocation?.let { bundle.putString("latitude", it.latitude.toString()); bundle.putString("longitude", it.longitude.toString()) }
        if (withThumbnail) attachThumbnail(output, bundle)
        return bundle
    }

    fun toBundle(result: FullResult, withThumbnail: Boolean): Bundle {
        // info must be a MarkScanResult, otherwise the cast throws ClassCastException.
        val output = (result.info as MarkScanResult).processorOutput
        return buildResultBundle(output, withThumbnail).apply { putString("authentication", result.result.name) }
    }

    fun attachThumbnail(output: JNIProccessor.ProcessorOutput, bundle: Bundle) {
        // NO_WRAP keeps the Base64 text free of line breaks.
        output.thumbnail?.let { bundle.putString("thumbnail", Base64.encodeToString(it, Base64.NO_WRAP)) }
    }

    fun submitBundle(bundle: Bundle) {
        // Runs on the calling thread, keeps the report in the history and reports to no callback.
        submitWithCallback(bundle, null, true)
    }

    fun sendWithCallback(bundle: Bundle, callback: ResultCallback) {
        Thread { submitWithCallback(bundle, callback, true) }.start()
    }

    /** Sends a report; a new one is kept in the history first, so that it can be sent again. */
    fun submitWithCallback(bundle: Bundle, callback: ResultCallback?, keep: Boolean) {
        // The report is stored before it is sent, so even a failed send stays in the history.
        if (keep) addToHistory(bundle)
        val accepted = try {
            // An answer without accepted counts as false; malformed JSON in the answer throws, and
            // then the callback is not called.
            JSONObject(request("report", toJson(bundle).toString())).optBoolean("accepted")
        } catch (e: IOException) {
            Logger.logLines("gallifrey", "report: ${e.message}")
            false
        }
        callback?.onResult(accepted)
    }

    /** Posts a bundle to an endpoint of the backend and returns its answer, or null without one. */
    fun sendRequest(bundle: Bundle, endpoint: String): Bundle? = try {
        // Any exception, including a missing server or malformed JSON, gives null.
        bundleFrom(JSONObject(request(endpoint, toJson(bundle).toString())))
    } catch (e: Exception) {
        null
    }

    fun sendProblemReport(description: String) {
        Thread { sendRequest(Bundle().apply { putString("app", appName); putString("description", description) }, "problem") }.start()
    }

    @Synchronized
    private fun addToHistory(bundle: Bundle) {
        history.add(bundle)
        // The whole history is written again each time, replacing the file.
        historyFile.writeText(JSONArray(history.map { toJson(it) }).toString())
    }

    private class BadAnswer(message: String) : IOException(message)

    private fun request(path: String, body: String?): String {
        /**
         * A base ending in a slash has it trimmed, so exactly one slash joins base and path.
         */
        val base = getControlPref("server") ?: throw IOException("no server set")
        val connection = URL(base.trimEnd('/') + "/" + path).openConnection() as HttpURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        try {
            // Without a body the request stays a GET; with one, the string is sent as UTF-8 JSON
            // by POST.
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            // Only status 200 is accepted; any other code, even another 2xx, throws BadAnswer.
            if (connection.responseCode != 200) throw BadAnswer("HTTP ${connection.responseCode}")
            return connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } finally {
            // The connection is released whether the request succeeds or throws.
            connection.disconnect()
        }
    }

    /**
     * Nested Bundles become nested objects; every other value becomes its toString, and null
     * becomes JSONObject.NULL.
     */
    private fun toJson(bundle: Bundle): JSONObject = JSONObject().apply {
        for (key in bundle.keySet()) {
            @Suppress("DEPRECATION")
            when (val value = bundle.get(key)) {
                is Bundle -> put(key, toJson(value))
                else -> put(key, value?.toString() ?: JSONObject.NULL)
            }
        }
    }

    /**
     * Nested objects become Bundles, JSON null a null string and everything else its text, so
     * after a round trip a boolean true comes back as "true".
     */
    private fun bundleFrom(json: JSONObject): Bundle = Bundle().apply {
        for (key in json.keys()) {
            when (val value = json.get(key)) {
                is JSONObject -> putBundle(key, bundleFrom(value))
                JSONObject.NULL -> putString(key, null)
                else -> putString(key, value.toString())
            }
        }
    }
}
