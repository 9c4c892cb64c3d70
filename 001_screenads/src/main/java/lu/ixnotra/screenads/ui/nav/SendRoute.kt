/*
 * Serializable route that needs a screen id; the slide id may be left out and defaults to null.
 */
package lu.ixnotra.screenads.ui.nav

import kotlinx.serialization.Serializable

@Serializable
data class SendRoute(
    val screenId: String,
    val slideId: String? = null,
)
