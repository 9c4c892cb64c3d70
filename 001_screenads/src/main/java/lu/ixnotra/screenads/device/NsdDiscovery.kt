/*
 * Turns DNS-SD announcements into host address strings passed to onFound. start registers the
 * discovery listener, and each found service is queued under the pending lock. resolveNext and
 * finish then take turns, so only one resolve is outstanding at a time. stop clears running, and
 * after that new finds and late resolve results are dropped.
 */
package lu.ixnotra.screenads.device

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import java.net.Inet4Address

/**
 * Browses mDNS/DNS-SD for `_screenads._tcp` and reports the address of each
 * resolved service. Failures are swallowed, so discovery is best-effort.
 * NsdManager resolves one service at a time, so found services are queued
 * and resolved serially.
 */
class NsdDiscovery(context: Context, private val onFound: (String) -> Unit) {

    companion object {
        const val SERVICE_TYPE = "_screenads._tcp"
    }

    /**
     * If the system service lookup throws, nsd stays null, and start and resolveNext then return
     * without doing anything.
     */
    private val nsd = runCatching { context.getSystemService(NsdManager::class.java) }.getOrNull()

    /**
     * Listener callbacks can run on other threads, so writes here must be visible to them.
     */
    @Volatile
    private var running = false
    private val pending = ArrayDeque<NsdServiceInfo>()
    /**
     * Only read or written while holding the pending lock, and true while a resolve is
     * outstanding.
     */
    private var resolving = false

    private val discoveryListener = object : NsdManager.DiscoveryListener {
        override fun onStartDiscoveryFailed(serviceType: String?, errorCode: Int) {
            // Clearing this makes stop return early, so stopServiceDiscovery is never called for a
            // listener that never started.
            running = false
        }

        override fun onStopDiscoveryFailed(serviceType: String?, errorCode: Int) {}
        override fun onDiscoveryStarted(serviceType: String?) {}
        override fun onDiscoveryStopped(serviceType: String?) {}
        override fun onServiceLost(serviceInfo: NsdServiceInfo?) {}

        override fun onServiceFound(serviceInfo: NsdServiceInfo?) {
            if (serviceInfo == null || !running) return
            synchronized(pending) { pending.addLast(serviceInfo) }
            resolveNext()
        }
    }

    fun start() {
        val manager = nsd ?: return
        running = true
        runCatching { manager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener) }
            .onFailure { running = false }
    }

    fun stop() {
        if (!running) return
        running = false
        runCatching { nsd?.stopServiceDiscovery(discoveryListener) }
    }

    private fun resolveNext() {
        val manager = nsd ?: return
        val next = synchronized(pending) {
            // This return leaves resolveNext itself, because synchronized is inline, so nothing is
            // dequeued while another resolve is busy.
            if (resolving || pending.isEmpty()) return
            resolving = true
            pending.removeFirst()
        }
        val resolveListener = object : NsdManager.ResolveListener {
            override fun onResolveFailed(serviceInfo: NsdServiceInfo?, errorCode: Int) = finish(null)
            override fun onServiceResolved(serviceInfo: NsdServiceInfo) = finish(serviceInfo)
        }
        // A throwing resolveService is treated like a failed resolve, so resolving is cleared and
        // the queue keeps draining.
        runCatching { manager.resolveService(next, resolveListener) }
            .onFailure { finish(null) }
    }

    private fun finish(info: NsdServiceInfo?) {
        // Prefer an IPv4 address, otherwise take the first one reported.
        val ip = info?.let {
            // On API 34 and later every reported address is checked; on older versions only the
            // single host is checked.
            val addresses = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) it.hostAddresses else listOfNotNull(it.host)
            (addresses.firstOrNull { a -> a is Inet4Address } ?: addresses.firstOrNull())?.hostAddress
        }
        // Cleared before resolveNext runs, otherwise the next queued service would never start.
        synchronized(pending) { resolving = false }
        if (ip != null && running) onFound(ip)
        resolveNext()
    }
}
