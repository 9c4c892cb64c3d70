/*
 * Serializable route whose only value is a screen id that cannot be omitted.
 */
package lu.ixnotra.screenads.ui.nav

import kotlinx.serialization.Serializable

@Serializable
data class ScreenRoute(val screenId: String)
