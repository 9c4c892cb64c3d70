package lu.ixnotra.screenads.ui.studio

import lu.ixnotra.screenads.ai.BackgroundIdea
import lu.ixnotra.screenads.render.TvTheme

/** État du Studio. */
data class StudioUi(
    val description: String,
    val page: Int = 0,
    val ideas: List<BackgroundIdea> = emptyList(),
    val selected: Int = 0,
    val loading: Boolean = false,
    val custom: TvTheme? = null,
    val customLoading: Boolean = false,
    val message: String? = null,
    val applying: Boolean = false,
)
