package lu.ixnotra.screenads.device

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible

/** Probes one address for the ADB port and the player's HTTP API, both at once. */
object DeviceProbe {
    const val ADB_PORT = 5555
    const val PLAYER_PORT = 8765

    /** Null when neither answers. */
    suspend fun probe(ip: String, timeoutMs: Int = 700): DiscoveredDevice? = coroutineScope {
        val adb = async { runInterruptible(Dispatchers.IO) { tcpPortOpen(ip, ADB_PORT, timeoutMs) } }
        val player = async { PlayerHttp.fetchInfo(ip, PLAYER_PORT, timeoutMs.toLong()) }
        val adbOpen = adb.await()
        val info = player.await()
        if (adbOpen || info != null) DiscoveredDevice(ip, adbOpen, info) else null
    }
}
