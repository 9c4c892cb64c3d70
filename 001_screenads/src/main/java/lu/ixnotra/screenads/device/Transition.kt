package lu.ixnotra.screenads.device

import kotlinx.serialization.Serializable

/** Transition into a slide: type one of fade, slide, zoom, wipe, curtain, none. */
@Serializable
data class Transition(
    val type: String = "fade",
    val durationMs: Int = 1000,
)
