/*
 * Serializable route whose only argument is the target screen id.
 */
package lu.ixnotra.screenads.ui.nav

import kotlinx.serialization.Serializable

@Serializable
data class ThemesRoute(val screenId: String)
