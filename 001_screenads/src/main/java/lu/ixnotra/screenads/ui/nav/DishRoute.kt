package lu.ixnotra.screenads.ui.nav

import kotlinx.serialization.Serializable

/**
 * A new dish when slideId is null; screenId is null when no screen is chosen yet, and daypartId
 * names the daypart the slide joins.
 */
@Serializable
data class DishRoute(
    val screenId: String? = null,
    val daypartId: String? = null,
    val slideId: String? = null,
)
