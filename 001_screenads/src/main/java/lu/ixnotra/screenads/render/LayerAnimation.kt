package lu.ixnotra.screenads.render

/** Animation d'un calque. */
data class LayerAnimation(
    val type: String = "none",
    val delayMs: Int = 0,       // délai avant l'animation, en ms
    val durationMs: Int = 0,    // durée de l'animation, en ms
)
