/*
 * Serializable route requiring screenId; baseThemeId may be omitted and then defaults to null.
 */
package lu.ixnotra.screenads.ui.nav

import kotlinx.serialization.Serializable

@Serializable
data class PersoRoute(
    val screenId: String,
    val baseThemeId: String? = null,
)
