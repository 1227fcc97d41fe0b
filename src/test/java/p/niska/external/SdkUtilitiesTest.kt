/*
 * Checks, under Robolectric, a set of small SDK helpers: the connectivity receiver that feeds the
 * network's DNS servers to the dnsjava resolver, the custom-tab helper, the PEM-based socket
 * factory, chart rendering and XML attribute lookup, the camera message field, and the module's
 * data-binding mapper. Most tests build their own inputs from the Robolectric application and
 * check only what comes back. The global AppContextHolder.context and CameraState.message are the
 * only state shared beyond a single test.
 */
package p.niska.external

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.databinding.Observable
import androidx.databinding.ObservableField
import app.camera2.AppContextHolder
import app.camera2.CameraState
import app.camera2.chartToBitmap
import app.camera2.getXmlAttribute
import app.receiver.PemCertificateLoader
import com.github.mikephil.charting.charts.ScatterChart
import com.lannovo.tracker.ConnectivityReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import p.niska.core.DataBinderMapperImpl
import org.xbill.DNS.ExtendedResolver
import org.xbill.DNS.Lookup
import org.xbill.DNS.SimpleResolver
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.xml.parsers.DocumentBuilderFactory

@RunWith(RobolectricTestRunner::class)
class SdkUtilitiesTest {
    /**
     * JUnit makes a new instance for each test, so this is read afresh every time.
     */
    private val application = RuntimeEnvironment.getApplication()

    @Test
    fun aConnectivityBroadcastPutsTheNetworksDnsServersIntoTheResolver() {
        // AppContextHolder is global, so the context set here stays set for the tests that follow.
        AppContextHolder.context = application
        val connectivity = application.getSystemService(ConnectivityManager::class.java)!!
        // The shadow ConnectivityManager reports one DNS server for the active network, and the
        // receiver is expected to read it from these link properties.
        shadowOf(connectivity).setLinkProperties(connectivity.activeNetwork, LinkProperties().apply { setDnsServers(listOf(InetAddress.getByName("10.0.0.53"))) })
        // setClass sends the broadcast straight to ConnectivityReceiver.
        application.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION).setClass(application, ConnectivityReceiver::class.java))
        // The broadcast waits on the paused main looper, and idling the looper runs the receiver.
        shadowOf(Looper.getMainLooper()).idle()
        // The block gives null unless the default resolver is an ExtendedResolver and the host
        // address of one of its SimpleResolvers is the server set above.
        val servers = awaitMain {
            (Lookup.getDefaultResolver() as? ExtendedResolver)?.resolvers?.map { (it as SimpleResolver).address.address.hostAddress }?.takeIf { "10.0.0.53" in it }
        }
        assertTrue("10.0.0.53" in servers)
    }

    @Test
    fun customTabHelperOpensTheUrlKeepsThePrefetchAndUnbinds() {
        // setup() moves the activity through create, start and resume, so it can start activities
        // and bind services.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val helper = CustomTabHelper(activity)
        val url = Uri.parse("https://example.org/check")
        // mayLaunchURL is expected to keep the URL for prefetching and expose it as helper.url.
        helper.mayLaunchURL(url)
        assertEquals(url, helper.url)

        // lanuchURL, spelt as declared, should start an ACTION_VIEW intent for the same URL, and
        // the shadow records that intent in place of opening it.
        helper.lanuchURL(url)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(url, started.data)

        // disconnect must unbind the same ServiceConnection the helper bound, because the shadow
        // application lists connections by identity.
        helper.disconnect()
        assertTrue(shadowOf(activity.application).unboundServiceConnections.contains(helper.connection))
    }

    @Test
    fun socketFactoryTrustsOnlyTheBundledCertificates() {
        // The factory and its trust manager are built from the PEM certificates bundled with the
        // app.
        val (factory, trustManager) = PemCertificateLoader.createSslSocketFactory(application)
        assertTrue(factory.defaultCipherSuites.isNotEmpty())
        val bundled = trustManager.acceptedIssuers
        assertEquals(3, bundled.size)
        // A chain made of one bundled certificate must pass, and because checkServerTrusted throws
        // on failure, no assert is needed.
        trustManager.checkServerTrusted(arrayOf(bundled[0]), "RSA")

        // The JDK's own cacerts store supplies real certificates from outside the bundle.
        val jdk = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            File(System.getProperty("java.home"), "lib/security/cacerts").inputStream().use { load(it, "changeit".toCharArray()) }
        }
        // This takes the first JDK certificate whose subject matches none of the bundled ones, and
        // first throws if every one matches.
        val other = jdk.aliases().toList().map { jdk.getCertificate(it) as X509Certificate }
            .first { cert -> bundled.none { it.subjectX500Principal == cert.subjectX500Principal } }
        // Rejecting that certificate shows the trust manager does not fall back to the platform's
        // default roots.
        assertThrows(CertificateException::class.java) { trustManager.checkServerTrusted(arrayOf(other), "RSA") }
    }

    @Test
    fun chartIsDrawnToABitmapOfItsSizeOnWhite() {
        // The stub chart is a plain View that draws nothing of its own, so the centre pixel shows
        // only what chartToBitmap paints beneath it.
        val chart = ScatterChart(application)
        // Laying the view out without a parent gives it its 120 by 80 size, and the bitmap is
        // expected to take that size.
        chart.layout(0, 0, 120, 80)
        val bitmap = chart.chartToBitmap()
        assertEquals(120, bitmap.width)
        assertEquals(80, bitmap.height)
        assertEquals(Color.WHITE, bitmap.getPixel(60, 40))

        // With two lot elements, getXmlAttribute should read the first match, L7, and return null
        // for a missing attribute or a missing element.
        val record = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse("<record><lot number=\"L7\"/><lot number=\"L8\"/></record>".byteInputStream())
        assertEquals("L7", record.getXmlAttribute("lot", "number"))
        assertNull(record.getXmlAttribute("lot", "brand"))
        assertNull(record.getXmlAttribute("mark", "number"))
    }

    @Test
    fun observableFieldNotifiesItsCallbacksOfChanges() {
        // Holds the sender of each change notification, in order.
        val seen = mutableListOf<Observable>()
        val callback = object : Observable.OnPropertyChangedCallback() {
            override fun onPropertyChanged(sender: Observable, propertyId: Int) {
                seen.add(sender)
            }
        }
        // CameraState.message is shared, so the callback is removed below to keep it from seeing
        // later changes.
        CameraState.message.addOnPropertyChangedCallback(callback)
        CameraState.message.set("Hold steady")
        // The stub field compares by reference, and the same string literal is interned, so this
        // second set fires no callback.
        CameraState.message.set("Hold steady")
        assertEquals(listOf<Observable>(CameraState.message), seen)
        assertEquals("Hold steady", CameraState.message.get())
        CameraState.message.removeOnPropertyChangedCallback(callback)
        CameraState.message.set("Move closer")
        // The change made after removal is not seen, so the count stays at one.
        assertEquals(1, seen.size)
        // A new field holds null until it is set.
        assertNull(ObservableField<Int>().get())
    }

    @Test
    fun mapperLooksUpLayoutsAndBrNamesAndListsItsDependency() {
        // The module's mapper maps no layouts: both a layout tag and null give 0, and it makes no
        // binder.
        val mapper = DataBinderMapperImpl()
        assertEquals(0, mapper.getLayoutId("layout/camera_partition_0"))
        assertEquals(0, mapper.getLayoutId(null))
        // BR id 0 is the catch-all name, and other ids have none.
        assertEquals("_all", mapper.convertBrIdToString(0))
        assertNull(mapper.convertBrIdToString(1))
        assertNull(mapper.getDataBinder(null, View(application), 1))
        // single throws unless the dependency list has exactly one entry.
        assertTrue(mapper.collectDependencies().single() is androidx.databinding.library.baseAdapters.DataBinderMapperImpl)
    }
}
