/*
 * Holds a serializable snapshot of a player device's identity, hardware, free resources and
 * playback state, with a default for every field.
 */
package lu.ixnotra.screenads.device

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, decoding works even when input omits any field; the
 * nullable playback and clock fields then stay null, and screen falls back to 1080 by 1920.
 */
@Serializable
data class PlayerInfo(
    val app: String = "",
    val version: String = "",
    val versionCode: Int = 0,
    val protocol: Int = 1,
    val name: String = "",
    val paired: Boolean = false,
    val mac: String = "",
    val ip: String = "",
    val model: String = "",
    val android: String = "",
    val sdk: Int = 0,
    val screen: ScreenSize = ScreenSize(1080, 1920),
    val storageFreeBytes: Long = 0L,
    val ramFreeBytes: Long = 0L,
    val uptimeMs: Long = 0L,
    val playlistUpdatedAt: String? = null,
    val currentSlideId: String? = null,
    val daypartId: String? = null,
    val time: String? = null,
    val timezone: String? = null,
)
