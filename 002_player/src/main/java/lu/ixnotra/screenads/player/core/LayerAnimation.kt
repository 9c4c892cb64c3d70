package lu.ixnotra.screenads.player.core

/**
 * Element-level animation (field `animation`), played by the player.
 *
 * Types:
 *  - `none`     – static.
 *  - `kenBurns` – a very slow zoom over the element's lifetime (`durationMs`).
 *  - `rise`     – slides in from the bottom of its frame, over `durationMs`, starting
 *                 `delayMs` into the slide/page.
 *  - `fade`     – fades in over `durationMs`, starting `delayMs` in.
 *  - `pulse`    – fades in, stays a bit, fades out, then repeats `count` times spaced `periodMs`
 *                 apart.
 *  - `cycle`    – one frame of a flip-book (`durationMs` per frame), identified by `index` among
 *                 `count` frames; exactly one is visible at a time.
 */
data class LayerAnimation(
    val type: String = "none",
    /** start offset within the slide/page timeline (kenBurns, rise, fade or pulse) */
    val delayMs: Int = 0,
    /** duration of the motion (kenBurns, rise, fade, or one pulse/cycle burst) */
    val durationMs: Int = 0,
    /** position in a cycle flip-book (the i-th frame). 0 otherwise. */
    val index: Int = 0,
    /** number of frames of a flip-book; 1 = normal element. */
    val count: Int = 1,
    /** spacing (ms) between two pulse/cycle ticks. */
    val periodMs: Int = 0,
) {
    companion object {
        /**
         * The set of type names the player recognises.
         */
        val TYPES = setOf("none", "kenBurns", "rise", "fade", "pulse", "cycle")
        /**
         * Same as the defaults: type "none", count 1, every timing 0.
         */
        val NONE = LayerAnimation()
    }
}
