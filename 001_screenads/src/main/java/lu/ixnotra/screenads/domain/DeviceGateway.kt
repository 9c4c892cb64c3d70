package lu.ixnotra.screenads.domain

import java.io.File
import kotlinx.coroutines.flow.Flow
import lu.ixnotra.screenads.device.AssetSource
import lu.ixnotra.screenads.device.DiscoveredDevice
import lu.ixnotra.screenads.device.PlayerInfo
import lu.ixnotra.screenads.device.PlayerSettings
import lu.ixnotra.screenads.device.Playlist
import lu.ixnotra.screenads.device.ProvisionOptions
import lu.ixnotra.screenads.device.ProvisionStep
import lu.ixnotra.screenads.device.PublishProgress
import lu.ixnotra.screenads.device.ScanEvent
import lu.ixnotra.screenads.device.SubnetInfo

/**
 * Contrat du domaine pour piloter les appareils.
 *
 * Opérations de FOND (scan/publish/provision) → `Flow` de progression.
 * Opérations d'ÉCRAN (une requête) → `suspend`.
 */
interface DeviceGateway {

    /** Scanne le réseau local. */
    fun scan(): Flow<ScanEvent>

    /** Sonde une adresse précise. */
    suspend fun probe(ip: String): DiscoveredDevice?

    /** Échange le PIN contre un jeton. */
    suspend fun pair(ip: String, pin: String): String?
    suspend fun command(ip: String, token: String, type: String)
    suspend fun info(ip: String, token: String?): PlayerInfo

    /** Redémarre le Wi-Fi du player. */
    suspend fun restartWifi(ip: String): Boolean

    /** Publie une playlist + ses médias. Émet la progression. */
    fun publish(
        ip: String,
        token: String,
        playlist: Playlist,
        assets: Map<String, AssetSource>,
    ): Flow<PublishProgress>

    fun provision(ip: String, playerApk: File, options: ProvisionOptions): Flow<ProvisionStep>

    /** Installe une nouvelle version du player. */
    suspend fun updatePlayer(ip: String, playerApk: File)

    /** Envoie les réglages. Retourne true si le player a accepté. */
    suspend fun putSettings(ip: String, token: String, settings: PlayerSettings): Boolean

    /** Génère un nouveau jeton. */
    fun newToken(): String

    /** Empreinte SHA-256 d'un contenu. */
    fun sha256(bytes: ByteArray): String

    /** Sous-réseau local pour le scan, ou null. */
    fun currentSubnet(): SubnetInfo?
}
