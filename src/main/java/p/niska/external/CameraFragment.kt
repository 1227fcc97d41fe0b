/*
 * Hosts the camera screen on top of CameraFragment2 and relays its events to a client listener.
 * Construction depends on the companion's static vandor and manager, which startWithIdentifier
 * fills before it launches StartupTask, so that call must succeed first or init throws. Each
 * capture result goes from the bridge into listenerForwarder. There it records grading and support
 * flags on the manager, marks suspended output and starts a ResultUploadTask, then either shows a
 * suspension dialog or forwards the result or a synthesized SuperQR result. updateResolver
 * installs a DNS resolver built from the active network's servers.
 */
package p.niska.external

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import app.camera2.AppContextHolder
import app.camera2.CameraFragment2
import app.camera2.MarkScanResult
import app.config.DeviceModelRegistry
import app.config.MarkManager
import app.log.FirebaseHelper
import com.google.android.gms.security.ProviderInstaller
import p.niska.core.R
import p.niska.sdk.internal.JNIProccessor
import java.util.Locale
import android.net.ConnectivityManager
import app.log.Logger
import java.net.InetAddress
import java.net.UnknownHostException
import org.xbill.DNS.ExtendedResolver
import org.xbill.DNS.Lookup
import org.xbill.DNS.Resolver
import org.xbill.DNS.ResolverConfig
import org.xbill.DNS.SimpleResolver

open class CameraFragment : CameraFragment2(), AbstractCameraFragment {
    private var externalListener: CameraFragmentListener? = null

    /**
     * True until the first onResume, which uses it to skip the remote config refresh.
     */
    var firstOpen = true
    /**
     * The base fragment uses this as its adaptor; it gives access to the shared manager and passes
     * problem descriptions to it.
     */
    private val bridge: ManagerBridge = object : ManagerBridge() {

        override fun getCameraSession(): MarkManager {
            return mgr
        }

        override fun onDescriptionReceived(description: String) {
            manager?.sendProblemReport(description)
        }

        override fun getInitialMode(): String {
            return ""
        }

        override fun getInitialFocus(): String? {
            return manager?.appConfigState?.config?.configVersion
        }

    }

    var helper: FirebaseHelper? = null

    /**
     * Non-null view of the companion manager; throws NullPointerException if used before
     * startWithIdentifier has created one.
     */
    val mgr: MarkManager
        get() = manager!!

    override fun setCameraFragmentListener(lis: CameraFragmentListener) {
        this.externalListener = lis
    }

    /**
     * New listener forward all events to client listener and packaging final result to correct format before forward to client listener
     */
    private val listenerForwarder: CameraFragmentListener = object : CameraFragmentListener {
        // Every path except the suspended one passes resumeCommand to the client, which then
        // decides when scanning resumes; when suspended, dismissing the dialog runs it instead.
        override fun onCaptureFinished(result: FullResult, resumeCommand: Runnable) {
            // In info-only mode the result passes through untouched: no flags are recorded,
            // nothing is uploaded and suspension is not checked.
            if(JNIProccessor.getInstance().mConfig.infoOnly){
                if(externalListener!=null){
                    externalListener!!.onCaptureFinished(result, resumeCommand)
                }
                return
            }
            val output = (result.info as MarkScanResult).processorOutput
            val isGraded = output.calibrated
            val isSupported = output.supported
            mgr.setNotGraded(!isGraded)
            mgr.setDoNotSupport(!isSupported)
            fun showSuspended() {
                val builder = AlertDialog.Builder(context)
                builder.setMessage(R.string.device_suspened)
                builder.setPositiveButton(R.string.back, DismissClickListener)
                builder.show().setOnDismissListener { resumeCommand.run() }
            }

            // The device counts as suspended when the stored control preference equals the
            // suspended key itself.
            val suspendKey = mgr.getControlPref(mgr.suspendedKey)
            val suspended = mgr.suspendedKey == suspendKey
            if (suspended) {
                // The marker is prepended before the upload thread starts, so the uploaded report
                // carries it.
                val suspendedDesc = "suspended\uD83D\uDE40\n" + (result.info as MarkScanResult).processorOutput.descriptions
                (result.info as MarkScanResult).processorOutput.descriptions = suspendedDesc
            }
            // The upload runs for every result outside info-only mode, suspended or not, whatever
            // the client later receives.
            Thread(ResultUploadTask(result)).start()

            if (suspended) {
                showSuspended()
            } else {
                // Special barcode IDs replace the scan with a synthesized SuperQR result; the four
                // variants differ only in their boolean arguments and in the outcome, which is
                // TooBlur only for superqr_too_blur.
                if (result.info.barcodeID == "superqr_not_support") {
                    val info = InformationResult(MarkType.SuperQR, "", true, null, null, true, true,"4892662846951", 0, null, false, "")
                    val superQRRes = FullResult(info, AuthenticationResult.Unrecognized,null)
                    externalListener?.onCaptureFinished(superQRRes, resumeCommand)
                } else if (result.info.barcodeID == "superqr_too_blur") {
                    val info = InformationResult(MarkType.SuperQR, "", true, null, null, false, false,"4892662846951", 0, null, false, "")
                    val superQRRes = FullResult(info, AuthenticationResult.TooBlur,null)
                    externalListener?.onCaptureFinished(superQRRes, resumeCommand)
                } else if (result.info.barcodeID == "superqr_not_owned") {
                    val info = InformationResult(MarkType.SuperQR, "", false, null, null, false, false,"4892662846951", 0, null, false, "")
                    val superQRRes = FullResult(info, AuthenticationResult.Unrecognized,null)
                    externalListener?.onCaptureFinished(superQRRes, resumeCommand)
                } else if (result.info.barcodeID == "superqr_unrecognized") {
                    val info = InformationResult(MarkType.SuperQR, "", true, null, null, false, false,"4892662846951", 0, null, false, "")
                    val superQRRes = FullResult(info, AuthenticationResult.Unrecognized,null)
                    externalListener?.onCaptureFinished(superQRRes, resumeCommand)
                } else  {
                    externalListener?.onCaptureFinished(result, resumeCommand)
                }

            }
        }

        override fun onCameraNotAvaliable() {
            externalListener?.onCameraNotAvaliable()
        }

        override fun onLoad() {
            externalListener?.onLoad()
        }

        override fun onInformation(result: InformationResult) {
            if (externalListener != null) externalListener?.onInformation(result)
        }

    }

    override fun onPause() {
        super.onPause()
        // Calls startWithPermissions with false on pause and true on resume; any Throwable from
        // the provider is swallowed so the lifecycle call still completes.
        try {
            if (manager != null && manager!!.locationProvider != null) {
                manager!!.locationProvider!!.startWithPermissions(false, activity)
            }
        } catch (ignored: Throwable) {

        }
    }

    override fun onResume() {
        super.onResume()
        try {
            if (manager != null && manager!!.locationProvider != null) {
                manager!!.locationProvider!!.startWithPermissions(true, activity)
            }
        } catch (ignored: Throwable) {

        }
        // The first resume only clears the flag; each later resume starts an asynchronous remote
        // config fetch.
        if (!firstOpen) {
            mgr.fetchRemoteConfigAsync()
        } else {
            firstOpen = false
        }
    }

    /**
     * Reports the result with an extra bundle attached; callback runs once the upload has finished
     */
    fun reportWithExtra(result: FullResult, extra: Bundle, callback: () -> Unit) {
        // Throws if the SDK has not started. The extra bundle is nested under its own key, and the
        // callback fires whatever the submit outcome, because CompletionCallback ignores the
        // success flag.
        val bundle = manager!!.buildResultBundle((result.info as MarkScanResult).processorOutput, false)
        bundle.putBundle("mark-extra-upload", extra)
        manager!!.submitWithCallback(bundle, CompletionCallback(callback), true)
    }

    /**
     * Kotlin runs initializers in declaration order, so this block must stay below bridge and
     * listenerForwarder, or it would register null values.
     */
    init {
        val currentVendor = vandor
        if (currentVendor == null) {
            throw Exception("SDK not started!Please call startWithIdentifer")
        }
        bridge.setIdentifier(currentVendor)
        bridge.setCameraCallback(this)
        // The bridge becomes the base fragment's adaptor, so camera events reach listenerForwarder
        // rather than the client listener directly.
        adaptor = bridge
        bridge.setCameraFragmentListener(listenerForwarder)
    }

    companion object {
        /**
         * Only startWithIdentifier sets this, from the registry entry; it stays unchanged when the
         * identifier is not found.
         */
        var vandor: String? = null
        /**
         * Shared with ResultUploadTask and StartupTask; each successful startWithIdentifier call
         * replaces it.
         */
        internal var manager: MarkManager? = null
        private var language: String? = null

        /**
         * Set tracking id used for analytics
         */
        fun setUA(ua: String) {
            Config.analyticsId = ua
        }

        /**
         * Set language before start camera
         */
        fun setLanguage(KLang: String, context: Context) {
            if (manager != null) {
                manager!!.applyLocale()
            }
            language = KLang
            val configuration =  Configuration();
            configuration.locale = null
            // Only EN, IT, ZS, ZT and FR are recognised, case-sensitively: ZS selects
            // Locale.CHINA, while zs or DE leaves the locale null and skips the resource update,
            // though the code is still stored.
            if ("EN" == KLang) {
                configuration.locale = Locale.ENGLISH;
            } else if ("IT" == KLang) {
                configuration.locale = Locale.ITALIAN;
            } else if ("ZS" == KLang) {
                configuration.locale = Locale.CHINA;
            } else if ("ZT" == KLang) {
                configuration.locale = Locale.TRADITIONAL_CHINESE;
            } else if ("FR" == KLang) {
                configuration.locale = Locale.FRENCH;
            }
            if (configuration.locale != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    context.createConfigurationContext(configuration)
                }
                // Both the given context's resources and the application's are updated, so strings
                // from either resolve in the chosen locale.
                context.getResources().updateConfiguration(configuration, null);
                val applicationContext = context.getApplicationContext();
                applicationContext.getResources().updateConfiguration(configuration, null);

            }
        }

        /**
         * @return the report bundle built from the given result, or null before the SDK has started
         */
        fun getReportBundle(result: FullResult): Bundle? {
            return manager?.toBundle(result, false)
        }

        fun report(result: FullResult) {
            val bundle = manager?.buildResultBundle((result.info as MarkScanResult).processorOutput, false)
            if (bundle != null) {
                manager?.submitBundle(bundle)
            }
        }

        /**
         * Sends a bundle obtained from getReportBundle; callback receives whether sending succeeded
         */
        fun report(reportBundle: Bundle, callback: (Boolean) -> Unit) {
            // With no manager the callback is never invoked.
            if (manager != null) {
                manager!!.sendWithCallback(reportBundle,ReportCallback(callback))
            }
        }

        fun startWithIdentifier(context: Activity, identifier: String, onFinished: (IdentifierStatus) -> Unit) {
            try {
                ProviderInstaller.installIfNeeded(context)
            }catch (e:Exception){
                //do nothing
            }
            AppContextHolder.setContext(context)
            // An unknown identifier reports IdentiferExpired synchronously and returns before the
            // vendor or manager are touched.
            val found = DeviceModelRegistry.findByIdentifier(identifier) ?: run {
                onFinished(IdentifierStatus.IdentiferExpired)
                return
            }
            vandor = found.readCustomerName()
            context.application.getSharedPreferences("com.lannovo.certieye.control", Context.MODE_PRIVATE)
                    .edit()
                    .putString("app_name", vandor)
                    .apply()
            manager = MarkManager(context,
                    "com.lannovo.certieye.history",
                    UserAgentProvider(FirebaseHelper(context.application)),
                    vandor!!)
            // StartupTask delivers onFinished later on the UI thread, after the history load and
            // config fetch.
            Thread(StartupTask(context,onFinished)).start()
        }

        fun startWithIdentifierAndRegion(context: Activity, identifier: String,region:Region, onFinished: (IdentifierStatus) -> Unit) {
            Config.region = region
            startWithIdentifier(context,identifier,onFinished)
        }

        object Config {
            var analyticsId = "UA-00000000-0"

            var region: Region = Region.Default

            /**
             * An explicit region is returned as is; Default resolves to Global because the
             * constant comparison below never matches.
             */
            fun resolveRegion(): Region {
                if (region == Region.Default) {
                    // the release region of this build is fixed to "global"
                    if ("global" == "china") {
                        return Region.China
                    } else {
                        return Region.Global
                    }
                } else {
                    return region
                }

            }
        }
    }
}

/**
 * From API 23 on, builds a dnsjava resolver from the active network's DNS servers and makes it the
 * default for Lookup; below that it only refreshes the default.
 */
@Throws(UnknownHostException::class)
fun updateResolver(context: Context) {
    var resolver: ExtendedResolver? = null
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val lp = cm.getLinkProperties(cm.activeNetwork)
        var dns: List<InetAddress>? = lp?.getDnsServers()
        // When the active network reports no servers, every network is scanned, and the last one
        // whose NetworkInfo string equals the active network's supplies them, since the loop does
        // not stop at a match.
        if (dns == null || dns.size == 0) {
            // Fall back to the network whose info matches the active network info
            for (n in cm.getAllNetworks()) {
                val ni = cm.getNetworkInfo(n)
                if ("$ni" == "${cm.activeNetworkInfo}") {
                    val l = cm.getLinkProperties(n)
                    dns = l?.dnsServers
                }
            }
        }
        if (dns != null && dns.size > 0) {
            val resolvers = ArrayList<SimpleResolver>(dns.size)
            dns.forEach { server: InetAddress ->
                val serverResolver = SimpleResolver(server.hostAddress)
                serverResolver.setTimeout(5)
                resolvers.add(serverResolver)
            }
            // With a current system configuration, the no-argument ExtendedResolver is created and
            // each network server is added and logged; otherwise the resolver is built from the
            // network servers alone.
            if (ResolverConfig.getCurrentConfig().servers() != null) {
                resolver = ExtendedResolver()
                resolvers.forEach {
                    Logger.logLines("lookup", it.toString())
                    resolver!!.addResolver(it)
                }
            } else
                resolver = ExtendedResolver(resolvers.toTypedArray<Resolver>())
        }
    }
    Lookup.refreshDefault()
    if (resolver != null) {
        Lookup.setDefaultResolver(resolver)
    }
}
