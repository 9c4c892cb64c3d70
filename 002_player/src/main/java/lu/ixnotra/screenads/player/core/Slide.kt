package lu.ixnotra.screenads.player.core

/**
 * Une diapo : fond + calques superposés + transition d'entrée.
 * Les champs optionnels (durée, transition, calques) retombent sur des
 * valeurs par défaut.
 */
data class Slide(
    val id: String,
    val name: String = "",
    val durationMs: Int? = null,
    val transition: Transition? = null,
    val background: String = "#000000",
    val layers: List<Layer> = emptyList(),
) {
    /** Vrai si la diapo contient au moins un calque vidéo. */
    val hasVideo: Boolean get() = layers.any { it.type == "video" }
}
