package lu.ixnotra.screenads.render

/** Transition between slides. Each theme has its own. */
enum class TransitionType {
    FADE, SLIDE, ZOOM, WIPE, CURTAIN, NONE;

    companion object {
        /**
         * Unknown or differently cased keys fall back to FADE instead of throwing.
         */
        fun fromWire(s: String): TransitionType =
            entries.firstOrNull { it.wire == s } ?: FADE
    }

    /** Stable wire key. */
    val wire: String
        get() = when (this) {
            // The keys are written out by hand, so renaming an entry does not change its stored
            // key.
            FADE -> "fade"
            SLIDE -> "slide"
            ZOOM -> "zoom"
            WIPE -> "wipe"
            CURTAIN -> "curtain"
            NONE -> "none"
        }
}
