/*
 * Forwards every player operation to one PlayerHttp, built from ip, port and token on first use.
 * Because token is a val captured at that point, pair returns a string but does not change the
 * token this client sends. To use a new token, a new PlayerClient has to be made.
 */
package lu.ixnotra.screenads.device

import kotlinx.coroutines.flow.Flow

/**
 * Talks to a ScreenAds player (default port 8765). Wraps [PlayerHttp].
 */
class PlayerClient(val ip: String, val token: String?, val port: Int = DeviceProbe.PLAYER_PORT) {
    private val http by lazy { PlayerHttp(ip, port, token) }

    suspend fun info(): PlayerInfo = http.info()

    suspend fun pair(pin: String): String = http.pair(pin)

    suspend fun getPlaylist(): Playlist = http.getPlaylist()

    suspend fun putPlaylist(playlist: Playlist): List<String> = http.putPlaylist(playlist)

    suspend fun listAssets(): List<AssetEntry> = http.listAssets()

    /**
     * Any value returned by PlayerHttp is discarded, so callers only see failures through
     * exceptions.
     */
    suspend fun uploadAsset(sha256: String, source: AssetSource) {
        http.uploadAsset(sha256, source)
    }

    suspend fun deleteAsset(sha256: String) {
        http.deleteAsset(sha256)
    }

    suspend fun getSettings(): PlayerSettings = http.getSettings()

    suspend fun putSettings(settings: PlayerSettings): Boolean = http.putSettings(settings)

    suspend fun command(type: String) {
        http.command(type)
    }

    suspend fun screenshot(): ByteArray = http.screenshot()

    /**
     * Passes quality through; the overload without it leaves the choice of quality to PlayerHttp.
     */
    suspend fun screenshot(quality: Int): ByteArray = http.screenshot(quality)

    suspend fun logs(): String = http.logs()

    /**
     * Not a suspend function: it hands back PlayerHttp's Flow as is, with the assets map keyed by
     * string.
     */
    fun publish(playlist: Playlist, assets: Map<String, AssetSource>): Flow<PublishProgress> =
        http.publish(playlist, assets)
}
