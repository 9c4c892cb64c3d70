package lu.ixnotra.screenads.player

import android.content.Context
import android.net.wifi.WifiManager
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Surveille la connexion à intervalle régulier et remédie aux coupures du Wi-Fi.
 *
 * Stratégie :
 *  1. interface Ethernet présente → rien (le fil n'a pas besoin de « reconnexion ») ;
 *  2. le Wi-Fi a été coupé → on le réactive ;
 *  3. sinon, sonde TCP de la passerelle ; en cas d'échec :
 *     - premier échec → reconnect ;
 *     - échec n° 2, 4, 8… → réactivation des réseaux connus puis coupure et
 *       relance du Wi-Fi ;
 *     - autres échecs → reassociate.
 */
class NetworkWatchdog(private val context: Context) {

    private val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    /** Échecs consécutifs. */
    private var failures = 0
    private var lastOkLogAt = 0L

    /** Vérifie la connexion et remédie. À relancer toutes les ~60 s. */
    fun check() {
        // Catching Throwable keeps check() from ever throwing, so the caller's schedule is not
        // broken by a watchdog error.
        try {
            checkInternal()
        } catch (t: Throwable) {
            FileLog.e("Chien de garde réseau : erreur", t)
        }
    }

    private fun checkInternal() {
        // Interface Ethernet présente : aucun remède nécessaire.
        if (DeviceInfo.ifaceIpv4("eth0") != null) {
            // A wired link resets the count, so the sequence restarts at reconnect() once Wi-Fi is
            // used again.
            failures = 0
            return
        }
        // Only an explicit false counts as disabled; an unreadable state (null) falls through to
        // the probe instead of toggling Wi-Fi.
        if (wifiEnabled() == false) {
            FileLog.w("Réseau : Wi-Fi désactivé → réactivation")
            setWifi(true)
            // Counting this as a failure shifts the sequence: if the next probe then fails,
            // failures becomes 2 and Wi-Fi is cycled instead of calling reconnect().
            failures++
            return
        }

        val ip = DeviceInfo.wlanIpv4()
        val gw = DeviceInfo.wlanGateway(context)
        // Port 80 is tried only if port 53 fails; each probe may wait up to 2.5 s, so a failing
        // check can block about 5 s.
        val ok = ip != null && gw != null &&
            (tcpProbe(gw, 53) || tcpProbe(gw, 80))

        if (ok) {
            if (failures > 0) {
                FileLog.i("Réseau rétabli après $failures échec(s) : ip=$ip passerelle=$gw")
            }
            failures = 0
            val now = System.currentTimeMillis()
            // Success is logged at most once per 6 h (21,600,000 ms); lastOkLogAt starts at 0, so
            // the first success is always logged.
            if (now - lastOkLogAt > 6 * 3_600_000L) {
                lastOkLogAt = now
                FileLog.i("Réseau OK : ip=$ip passerelle=$gw")
            }
            return
        }

        // Coupure.
        failures++
        val ssid = try { wm.connectionInfo?.ssid } catch (_: Exception) { null }
        FileLog.w("Réseau KO (échec n° $failures) : ip=$ip passerelle=$gw ssid=$ssid")
        when {
            failures == 1 -> {
                val r = try { wm.reconnect() } catch (_: Exception) { false }
                FileLog.i("Réseau : WifiManager.reconnect() → $r")
            }
            isPowerOfTwo(failures) -> {
                // Coupure puis relance du Wi-Fi, après réactivation des réseaux connus.
                enableConfiguredNetworks()
                FileLog.i("Réseau : coupure puis relance du Wi-Fi")
                setWifi(false)
                // This blocks the calling thread for 3 s; an interrupt only cuts the wait, and
                // Wi-Fi is still re-enabled.
                try { Thread.sleep(3000) } catch (_: InterruptedException) {}
                setWifi(true)
            }
            else -> {
                val r = try { wm.reassociate() } catch (_: Exception) { false }
                FileLog.i("Réseau : WifiManager.reassociate() → $r")
            }
        }
    }

    /** État du Wi-Fi, ou null s'il ne peut pas être lu. */
    private fun wifiEnabled(): Boolean? =
        try { wm.isWifiEnabled } catch (_: Exception) { null }

    private fun setWifi(enabled: Boolean) {
        try {
            val ok = wm.setWifiEnabled(enabled)
            FileLog.i("Réseau : setWifiEnabled($enabled) → $ok")
        } catch (e: Exception) {
            FileLog.e("Réseau : setWifiEnabled($enabled) impossible", e)
        }
    }

    /** Réactive les réseaux mémorisés. */
    private fun enableConfiguredNetworks() {
        try {
            val nets = wm.configuredNetworks ?: return
            for (n in nets) {
                // Passing false leaves the other networks enabled rather than pinning this one.
                val ok = wm.enableNetwork(n.networkId, false)
                FileLog.i("Réseau : enableNetwork(${n.SSID}) → $ok")
            }
        } catch (e: Exception) {
            FileLog.w("Réseau : enableNetwork impossible", e)
        }
    }

    /**
     * La passerelle répond-elle ? Une connexion refusée par un hôte joignable
     * (ECONNREFUSED) prouve la connectivité.
     */
    private fun tcpProbe(host: String, port: Int): Boolean = try {
        Socket().use { it.connect(InetSocketAddress(host, port), 2500) }
        true
    } catch (e: ConnectException) {
        // A refused connection means the gateway answered, so it counts as reachable; any other
        // connect error does not.
        isRefusedMessage(e.message)
    } catch (_: Exception) {
        false
    }

    private fun isRefusedMessage(m: String?): Boolean {
        if (m == null) return false
        if (m.contains("ECONNREFUSED")) return true
        return m.contains("refused", ignoreCase = true)
    }

    /**
     * 1 is excluded so the first failure goes to reconnect(); failures 2, 4, 8, 16 cycle Wi-Fi,
     * while 3, 5, 6, 7 reassociate.
     */
    private fun isPowerOfTwo(n: Int): Boolean = n > 1 && (n and (n - 1)) == 0
}
