package lu.ixnotra.screenads.device

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import java.net.Inet4Address
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

internal class NetworkScanImpl(private val context: Context) {

    private val appContext = context.applicationContext ?: context

    fun currentSubnet(): SubnetInfo? {
        val cm = appContext.getSystemService(ConnectivityManager::class.java) ?: return null
        val wifiNetwork = allNetworksSafe(cm).firstOrNull { network ->
            cm.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        } ?: return null
        val linkProps = cm.getLinkProperties(wifiNetwork) ?: return null
        val ipv4 = linkProps.linkAddresses.firstOrNull { la ->
            la.address is Inet4Address && !la.address.isLoopbackAddress
        } ?: return null
        val ip = ipv4.address.hostAddress ?: return null
        return SubnetInfo(ssid = currentSsid(), localIp = ip, prefixLength = ipv4.prefixLength)
    }

    private fun allNetworksSafe(cm: ConnectivityManager): List<Network> {
        val active = listOfNotNull(cm.activeNetwork)
        val all = runCatching { cm.allNetworks.toList() }.getOrDefault(emptyList())
        // The active network is listed first so it wins firstOrNull; duplicates from allNetworks
        // do no harm.
        return active + all
    }

    @Suppress("DEPRECATION")
    private fun currentSsid(): String? {
        val raw = runCatching {
            appContext.getSystemService(WifiManager::class.java)?.connectionInfo?.ssid
        }.getOrNull() ?: return null
        val clean = raw.removeSurrounding("\"")
        // Placeholder values mean no readable SSID and become null.
        return clean.takeIf { it.isNotBlank() && it != "<unknown ssid>" && it != "0x" }
    }

    fun scan(): Flow<ScanEvent> = channelFlow {
        val subnet = currentSubnet()
        val seen = ConcurrentHashMap.newKeySet<String>()   // thread-safe dédup
        val multicastLock = acquireMulticastLock()
        // Jobs mDNS en cours : suivis pour attendre leur fin avant d'émettre Finished.
        val nsdJobs = ConcurrentHashMap.newKeySet<Job>()

        // NSD : chaque appareil annoncé en mDNS est sondé dès sa découverte,
        // indépendamment du balayage du sous-réseau.
        val nsd = NsdDiscovery(appContext) { ip ->
            val job = launch {
                // Same check-then-add as the workers: the contains test only skips a probe already
                // answered, and add decides who emits.
                if (!seen.contains(ip)) DeviceProbe.probe(ip)?.let { dev ->
                    if (seen.add(ip)) send(ScanEvent.Found(dev))
                }
            }
            // Tracked so Finished is held until this probe ends.
            nsdJobs.add(job)
        }
        try {
            nsd.start()

            val targets = subnet?.let { Subnets.scanTargets(it.localIp, it.prefixLength) }
                .orEmpty()
            val total = targets.size
            val done = AtomicInteger(0)
            val queue = Channel<String>(Channel.UNLIMITED)
            targets.forEach { queue.trySend(it) }
            // Closing the filled queue lets each worker's for loop end once it is drained instead
            // of waiting forever.
            queue.close()

            // Workers : sondent chaque IP pas encore vue, émettent Found si un
            // appareil répond, puis Progress dans tous les cas.
            val workers = List(PARALLELISM) {
                async {
                    for (ip in queue) {
                        val dev = if (!seen.contains(ip)) DeviceProbe.probe(ip) else null
                        // Found is sent only if this add wins, so an IP probed by both a worker
                        // and NSD is reported once. The IP is added only after a device answers,
                        // so a failed probe leaves it open to the other source.
                        if (dev != null && seen.add(ip)) {
                            send(ScanEvent.Found(dev))
                        }
                        // Progress is counted for every dequeued IP, skipped or silent, so the
                        // count reaches total exactly once per target.
                        send(ScanEvent.Progress(done.incrementAndGet(), total, ip))
                    }
                }
            }
            workers.awaitAll()
            // Si aucun balayage (pas de sous-réseau), NSD reste la seule source :
            // on laisse davantage de temps pour la fenêtre d'observation.
            delay(if (total > 0) NSD_GRACE_MS else NSD_ONLY_WINDOW_MS)
        } finally {
            nsd.stop()
            runCatching { multicastLock?.release() }
        }
        // Laisser se terminer les résolutions NSD en cours (qui peuvent encore
        // émettre un Found tardif) AVANT de clore le flux par Finished.
        nsdJobs.toList().joinAll()
        send(ScanEvent.Finished)
    }

    suspend fun probe(ip: String): DiscoveredDevice? {
        require(Subnets.isValidIpv4(ip.trim())) { "Adresse IP invalide : $ip" }
        return DeviceProbe.probe(ip.trim(), 1500)
    }

    private fun acquireMulticastLock(): WifiManager.MulticastLock? = runCatching {
        appContext.getSystemService(WifiManager::class.java)
            ?.createMulticastLock("screenads-nsd")
            ?.apply { setReferenceCounted(false); acquire() }
    }.getOrNull()

    private companion object {
        const val PARALLELISM = 48
        // Fenêtre d'observation NSD après la fin du balayage.
        const val NSD_GRACE_MS = 1_500L
        // Fenêtre NSD seule quand aucun sous-réseau n'est détecté.
        const val NSD_ONLY_WINDOW_MS = 5_000L
    }
}
