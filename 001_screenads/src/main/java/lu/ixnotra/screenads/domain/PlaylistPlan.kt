package lu.ixnotra.screenads.domain

import lu.ixnotra.screenads.device.Daypart

/**
 * The shape of one screen's playlist, naming slides only by id.
 */
data class PlaylistPlan(
    /** Day-parting windows of the plan. */
    val dayparts: List<Daypart>,
    /** Slides to show when nothing else applies. */
    val fallbackSlideIds: List<String>,
    /** Slides of the playlist, in order. */
    val slideIds: List<String>,
)
