/*
 * Holds the state a screen detail view shows, and picks each slide's transition.
 */
package lu.ixnotra.screenads.ui.screen

import lu.ixnotra.screenads.data.AppData
import lu.ixnotra.screenads.data.DaypartModel
import lu.ixnotra.screenads.data.Screen
import lu.ixnotra.screenads.data.SlideModel
import lu.ixnotra.screenads.domain.PlaylistBuilder
import lu.ixnotra.screenads.domain.PublishState

data class ScreenDetailUi(
    val data: AppData,
    val screen: Screen?,
    val daypart: DaypartModel?,
    val slides: List<SlideModel>,
    val publish: PublishState,
    val message: String? = null
) {
    /**
     * The slide's own transition wins, then the screen's (skipped when screen is null), then
     * themeTransition; the chosen value always goes through PlaylistBuilder.normalizeTransition.
     */
    fun transitionOf(slide: SlideModel, themeTransition: String): String =
        PlaylistBuilder.normalizeTransition(slide.transition ?: screen?.transition ?: themeTransition)
}
