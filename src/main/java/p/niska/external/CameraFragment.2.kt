package p.niska.external

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import app.log.Logger
import java.net.InetAddress
import java.net.UnknownHostException
import org.xbill.DNS.ExtendedResolver
import org.xbill.DNS.Lookup
import org.xbill.DNS.Resolver
import org.xbill.DNS.ResolverConfig
import org.xbill.DNS.SimpleResolver

/**
 * Sets dnsjava's default resolver from the active network's DNS servers; below API 23 it only
 * refreshes.
 */
@Throws(UnknownHostException::class)
fun updateResolver(context: Context) {
    var resolver = null as ExtendedResolver?
    if (Build.VERSION.SDK_INT >= 23) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val lp = cm.getLinkProperties(cm.activeNetwork)
        var dns: List<InetAddress>? = lp?.getDnsServers()
        if (dns == null || dns.size == 0) {
            // Fall back to the network whose info matches the active network info
            for (n in cm.getAllNetworks()) {
                val ni = cm.getNetworkInfo(n)
                // Matches by NetworkInfo text; the last match wins.
                if ("$ni" == "${cm.activeNetworkInfo}") {
                    val l = cm.getLinkProperties(n)
                    dns = l?.dnsServers
                }
            }
        }
        if (dns != null && dns.size > 0) {
            val ar = ArrayList<SimpleResolver>(dns.size)
            dns.forEach { _in: InetAddress ->
                val jsda = _in.hostAddress
                val sss = SimpleResolver(jsda)
                // Five seconds per server.
                sss.setTimeout(5)
                ar.add(sss)
            }
            // The no-argument constructor starts from the system servers; the network's are added.
            if (ResolverConfig.getCurrentConfig().servers() != null) {
                resolver = ExtendedResolver()
                ar.forEach { it: SimpleResolver ->
                    Logger.logLines("lookup", it.toString())
                    resolver.addResolver(it)
                }
            } else
                resolver = ExtendedResolver(ar.toTypedArray() as Array<out Resolver>)
        }
    }
    // Refresh first, since it replaces the default; ours is set after.
    Lookup.refreshDefault()
    if (resolver != null) {
        Lookup.setDefaultResolver(resolver)
    }
}
