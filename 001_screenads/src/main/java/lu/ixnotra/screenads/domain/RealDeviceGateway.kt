/*
 * Implements DeviceGateway by handing discovery and probing to one NetworkScanner, and
 * provisioning and Wi-Fi restarts to one Provisioner that uses keyDir. Each player call goes to a
 * PlayerClient built fresh from the ip and token given. Token creation and hashing go to Tokens
 * and Hashing.
 */
package lu.ixnotra.screenads.domain

import android.content.Context
import java.io.File
import kotlinx.coroutines.flow.Flow
import lu.ixnotra.screenads.device.AssetSource
import lu.ixnotra.screenads.device.DiscoveredDevice
import lu.ixnotra.screenads.device.Hashing
import lu.ixnotra.screenads.device.NetworkScanner
import lu.ixnotra.screenads.device.PlayerClient
import lu.ixnotra.screenads.device.PlayerInfo
import lu.ixnotra.screenads.device.PlayerSettings
import lu.ixnotra.screenads.device.Playlist
import lu.ixnotra.screenads.device.ProvisionOptions
import lu.ixnotra.screenads.device.ProvisionStep
import lu.ixnotra.screenads.device.Provisioner
import lu.ixnotra.screenads.device.PublishProgress
import lu.ixnotra.screenads.device.ScanEvent
import lu.ixnotra.screenads.device.SubnetInfo
import lu.ixnotra.screenads.device.Tokens

/** Device gateway over the real discovery, provisioning and player client code. */
class RealDeviceGateway(private val context: Context, private val keyDir: File) : DeviceGateway {
    /**
     * The scanner and provisioner are built on first use and kept for the gateway's life, whereas
     * a PlayerClient is never kept from one call to the next.
     */
    private val scanner by lazy { NetworkScanner(context) }
    private val provisioner by lazy { Provisioner(context, keyDir) }

    override fun currentSubnet(): SubnetInfo? = scanner.currentSubnet()
    override fun scan(): Flow<ScanEvent> = scanner.scan()
    override suspend fun probe(ip: String): DiscoveredDevice? = scanner.probe(ip)
    override fun provision(ip: String, playerApk: File, options: ProvisionOptions): Flow<ProvisionStep> =
        provisioner.provision(ip, playerApk, options)
    override suspend fun restartWifi(ip: String) = provisioner.restartWifi(ip)
    /**
     * The braces drop whatever updatePlayer returns, so this method and command return Unit,
     * unlike restartWifi and putSettings, which hand back their callee's result.
     */
    override suspend fun updatePlayer(ip: String, playerApk: File) {
        provisioner.updatePlayer(ip, playerApk)
    }
    override suspend fun info(ip: String, token: String?): PlayerInfo =
        PlayerClient(ip, token).info()
    /**
     * Pairing runs before any token exists, so the client gets null. The result of pair, possibly
     * null, is returned as is.
     */
    override suspend fun pair(ip: String, pin: String): String? = PlayerClient(ip, null).pair(pin)
    override fun publish(
        ip: String, token: String, playlist: Playlist, assets: Map<String, AssetSource>,
    ): Flow<PublishProgress> = PlayerClient(ip, token).publish(playlist, assets)
    override suspend fun putSettings(ip: String, token: String, settings: PlayerSettings) =
        PlayerClient(ip, token).putSettings(settings)
    override suspend fun command(ip: String, token: String, type: String) {
        PlayerClient(ip, token).command(type)
    }
    override fun newToken() = Tokens.newToken()
    /**
     * Publisher hashes its slide fingerprints, joined with "|", through this to set
     * lastPublishedHash.
     */
    override fun sha256(bytes: ByteArray) = Hashing.sha256Hex(bytes)
}
