/*
 * Serializable navigation argument: ip is required, pairOnly defaults to false, and suggestedName
 * defaults to null.
 */
package lu.ixnotra.screenads.ui.nav

import kotlinx.serialization.Serializable

@Serializable
data class InstallRoute(
    val ip: String,
    val pairOnly: Boolean = false,
    val suggestedName: String? = null,
)
