/*
 * Exercises MarkManager against a backend process that is started fresh for each test. The process
 * runs a Java source file with the test's own JVM. It gets a free loopback port, a config file, a
 * records directory and a reports file, and it writes one line to that file per report it
 * receives; the tests read these lines back. Before each test, the control preferences' "server"
 * entry points at this process, so config fetches, submissions and push-triggered reuploads all
 * reach it.
 */
package app.config

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import app.camera2.AppContextHolder
import app.receiver.MessageIntentService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import p.niska.helper.AlternativeC2DMReceiver
import p.niska.helper.AlternativeService
import p.niska.sdk.internal.JNIProccessor
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files

/** The backend stand-in (stubs/backend) on a free loopback port, with its reports in a fresh file. */
class BackendStub : AutoCloseable {
    /**
     * Binding port 0 on loopback lets the system pick a free port; the socket is closed again so
     * the backend process can bind the port itself.
     */
    val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
    val reports: File = Files.createTempDirectory("backend").resolve("reports.jsonl").toFile()
    private val process = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/backend/Backend.java",
        "$port", "stubs/backend/config.json", "stubs/gallifrey/records", reports.path).redirectErrorStream(true).start()

    init {
        // Reading one line blocks until the process prints its first output, and the tests treat
        // that as the point where it is ready. Stderr is merged into this stream, so an early
        // error line also ends the wait.
        process.inputStream.bufferedReader().readLine()
    }

    val url = "http://127.0.0.1:$port/"

    /**
     * The reports file may not exist before the first report arrives; that case reads as nothing
     * received.
     */
    fun received(): List<String> = if (reports.exists()) reports.readLines() else emptyList()

    override fun close() = process.destroy()
}

@RunWith(RobolectricTestRunner::class)
class MarkManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var backend: BackendStub
    private val token = object : TokenSource {
        override val token = "push-token"
    }

    @Before
    fun start() {
        // This is set before any manager is built, so code that reads the shared context finds
        // this test's application.
        AppContextHolder.context = context
        backend = BackendStub()
        // commit writes synchronously, so the server URL is stored before any manager reads it.
        control().edit().putString("server", backend.url).commit()
    }

    @After
    fun stop() = backend.close()

    private fun control() = context.getSharedPreferences("com.lannovo.certieye.control", Context.MODE_PRIVATE)

    /**
     * Every manager built here uses the same history preferences name, so a manager created later
     * sees the history written by earlier ones.
     */
    private fun manager(app: String) = MarkManager(context, "com.lannovo.certieye.history", token, app)

    @Test
    fun remoteConfigStatusFollowsTheServersAnswer() {
        val gs1 = manager("GS1")
        assertEquals(MarkManager.FetchStatus.OK, gs1.fetchRemoteConfig())
        assertEquals("7", gs1.appConfigState!!.config.configVersion)
        assertEquals("30", gs1.cameraSettings["frame_rate"])
        // An app that is not suspended has no value stored under its suspended key.
        assertEquals(null, gs1.getControlPref(gs1.suspendedKey))

        val suspended = manager("CANNON")
        suspended.fetchRemoteConfig()
        // For the suspended app, the control preference under suspendedKey holds the key itself as
        // its value.
        assertEquals(suspended.suspendedKey, suspended.getControlPref(suspended.suspendedKey))

        assertEquals(MarkManager.FetchStatus.Terminated, manager("EAORON").fetchRemoteConfig())
        // For this app the fetch throws instead of returning a status, and the message mentions
        // expiry.
        assertTrue(assertThrows(Exception::class.java) { manager("MYKKM").fetchRemoteConfig() }.message!!.lowercase().contains("expired"))
        assertEquals(MarkManager.FetchStatus.BadNetwork, manager("Unknown").fetchRemoteConfig())
        // This port was free a moment ago and nothing listens on it, so the connection fails. That
        // gives NoNetwork, while the unknown app name above gets BadNetwork from a live server.
        control().edit().putString("server", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/").commit()
        assertEquals(MarkManager.FetchStatus.NoNetwork, gs1.fetchRemoteConfig())
    }

    @Test
    fun reportsReachTheBackendAndStayInTheHistory() {
        val manager = manager("GS1")
        manager.startUp()
        val output = JNIProccessor.ProcessorOutput().apply { markID = "12"; type = "CertiEye"; result = 1 }
        // This flag shows up in the sent report as "not_graded":"1".
        manager.setNotGraded(true)
        var accepted = false
        manager.submitWithCallback(manager.buildResultBundle(output, false), object : MarkManager.ResultCallback {
            override fun onResult(success: Boolean) {
                accepted = success
            }
        }, true)
        // accepted is checked right after the call returns; with the last argument true, the test
        // expects the callback to have run by then.
        assertTrue(accepted)
        val sent = backend.received().single()
        assertTrue(sent.contains("\"log_id\":\"${output.uuid}\""))
        assertTrue(sent.contains("\"not_graded\":\"1\""))
        assertTrue(sent.contains("\"token\":\"push-token\""))

        // A new manager that loads its history reads back the entry the first manager stored,
        // keyed by the report's uuid.
        val later = manager("GS1")
        later.loadHistory()
        assertEquals(output.uuid, later.history.single().getString("log_id"))
        assertEquals("12", later.history.single().getString("mark_id"))
    }

    @Test
    fun pushMessageReuploadsTheHistoryEntryWithItsLogId() {
        // The push path is given no manager, so the app name is stored in the control preferences
        // for it.
        control().edit().putString("app_name", "GS1").commit()
        val first = JNIProccessor.ProcessorOutput().apply { markID = "12" }
        val second = JNIProccessor.ProcessorOutput().apply { markID = "50" }
        manager("GS1").apply { submitBundle(buildResultBundle(first, false)); submitBundle(buildResultBundle(second, false)) }

        // The message is "RPC-UPLOAD-" followed by the log id of the history entry to send again.
        val push = Intent("com.google.android.c2dm.intent.RECEIVE").setComponent(ComponentName(context, AlternativeC2DMReceiver::class.java))
            .putExtra("message", "RPC-UPLOAD-${second.uuid}")
        context.sendBroadcast(push)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Robolectric records started services without running them. The test builds the started
        // AlternativeService from the recorded intent and calls onHandleIntent itself.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(AlternativeService::class.java.name, started.component!!.className)
        (Robolectric.buildService(AlternativeService::class.java, started).create().get() as MessageIntentService).onHandleIntent(started)

        val received = backend.received()
        // Two submissions plus one reupload make three reports, while the history stays at two
        // entries. So the reupload sends an existing entry and does not add a new one.
        assertEquals(3, received.size)
        assertTrue(received.last().contains("\"log_id\":\"${second.uuid}\""))
        assertEquals(2, manager("GS1").apply { loadHistory() }.history.size)
    }
}
