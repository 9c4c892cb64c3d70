package lu.ixnotra.screenads.player.core

/** Transition entre deux diapos. `type` doit être l'un de [Transition.TYPES]. */
data class Transition(
    val type: String = "fade",
    val durationMs: Int = 1000,
) {
    companion object {
        /**
         * Transition.type is expected to be one of these values. The default "fade" is among them.
         */
        val TYPES = setOf("fade", "slide", "zoom", "wipe", "curtain", "none")
    }
}
