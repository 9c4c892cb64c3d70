package lu.ixnotra.screenads.device

import kotlinx.serialization.Serializable

/** One slide of the playlist: a background colour (#hex) under its layers. */
@Serializable
data class Slide(
    val id: String,
    val name: String = "",
    val durationMs: Int? = null,
    val transition: Transition? = null,
    val background: String = "#000000",
    val layers: List<Layer> = emptyList(),
)
