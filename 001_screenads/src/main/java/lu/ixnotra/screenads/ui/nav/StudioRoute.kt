/*
 * Serializable navigation destination that carries the id of one screen.
 */
package lu.ixnotra.screenads.ui.nav

import kotlinx.serialization.Serializable

@Serializable
data class StudioRoute(val screenId: String)
