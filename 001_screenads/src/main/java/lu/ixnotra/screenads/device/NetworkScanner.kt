/*
 * Passes subnet lookup, scanning and single-address probes to one NetworkScanImpl, which is built
 * on the first call and shared by later calls.
 */
package lu.ixnotra.screenads.device

import android.content.Context
import kotlinx.coroutines.flow.Flow

/**
 * Scans the current subnet for screens. Wraps [NetworkScanImpl].
 */
class NetworkScanner(private val context: Context) {
    private val impl by lazy { NetworkScanImpl(context) }

    fun currentSubnet(): SubnetInfo? = impl.currentSubnet()

    fun scan(): Flow<ScanEvent> = impl.scan()

    suspend fun probe(ip: String): DiscoveredDevice? = impl.probe(ip)
}
