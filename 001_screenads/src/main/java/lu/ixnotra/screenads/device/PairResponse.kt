/*
 * Serializable holder of a single token string for kotlinx.serialization.
 */
package lu.ixnotra.screenads.device

import kotlinx.serialization.Serializable

@Serializable
data class PairResponse(val token: String)
