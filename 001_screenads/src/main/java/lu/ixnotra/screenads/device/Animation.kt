package lu.ixnotra.screenads.device

import kotlinx.serialization.Serializable

/** A layer's animation, played by the player: none, kenBurns, rise, fade, pulse or cycle. */
@Serializable
data class Animation(
    val type: String = "none",
    val delayMs: Int = 0,
    val durationMs: Int = 0,
    val index: Int = 0,
    val count: Int = 1,
    val periodMs: Int = 0,
)
