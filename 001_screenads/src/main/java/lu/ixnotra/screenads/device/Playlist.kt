/*
 * Serializable playlist model holding timing defaults, dayparts, fallback slide ids and slides.
 */
package lu.ixnotra.screenads.device

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys absent from the input decode to that default.
 */
@Serializable
data class Playlist(
    val version: Int = 1,
    val updatedAt: String = "",
    val defaultDurationMs: Int = 10_000,
    val defaultTransition: Transition = Transition(),
    val dayparts: List<Daypart> = emptyList(),
    val fallbackSlideIds: List<String> = emptyList(),
    val slides: List<Slide> = emptyList(),
)
