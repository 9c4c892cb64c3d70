/*
 * Serializable request that carries one command, identified only by its type string.
 */
package lu.ixnotra.screenads.device

import kotlinx.serialization.Serializable

@Serializable
data class CommandRequest(val type: String)
