package lu.ixnotra.screenads.player.core

data class Playlist(
    val version: Int = 1,
    val updatedAt: String = "",
    val defaultDurationMs: Int = 10_000,
    val defaultTransition: Transition = Transition(),
    /** Scheduled overrides: which slides play at which times. */
    val dayparts: List<Daypart> = emptyList(),
    /** Default page loop. */
    val fallbackSlideIds: List<String> = emptyList(),
    val slides: List<Slide> = emptyList(),
) {
    /**
     * When ids are duplicated, the first matching slide wins.
     */
    fun slide(id: String): Slide? = slides.firstOrNull { it.id == id }

    /** Effective duration: 0 = let the video play to its end. */
    fun effectiveDurationMs(slide: Slide): Int = when (val d = slide.durationMs) {
        null -> defaultDurationMs
        // 0 means "until the video ends" only for slides with video. Other slides fall back to the
        // default.
        0 -> if (slide.hasVideo) 0 else defaultDurationMs
        else -> if (d > 0) d else defaultDurationMs
    }

    fun effectiveTransition(slide: Slide): Transition = slide.transition ?: defaultTransition

    companion object {
        val EMPTY = Playlist()
    }
}
