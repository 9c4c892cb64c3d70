/*
 * Holds one screen as a serializable record: its network identity, optional device details,
 * display settings (theme, slide timing, transition, program lists), power settings and the
 * fingerprint and time of its last publication.
 */
package lu.ixnotra.screenads.data

import kotlinx.serialization.Serializable

/**
 * Only id, name and ip lack defaults, so decoding needs just those three; any other missing field
 * takes its default, e.g. an absent slideDurationMs becomes 10000 ms, ten seconds.
 */
@Serializable
data class Screen(
    val id: String,
    val name: String,
    val ip: String,
    val mac: String? = null,
    val token: String? = null,
    val model: String? = null,
    val android: String? = null,
    val status: ScreenStatus = ScreenStatus(),
    val themeId: String = DEFAULT_TV_THEME,
    val slideDurationMs: Int = 10_000,
    val transition: String? = null,
    val program: Map<String, List<String>> = emptyMap(),
    val power: PowerConfig = PowerConfig(),
    // Empreinte et horodatage de la dernière publication (null/0L par défaut).
    val lastPublishedHash: String? = null,
    val lastPublishedAt: Long = 0L,
)
