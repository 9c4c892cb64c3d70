/*
 * Serializable reply to a playlist put; absent fields decode as false and an empty list.
 */
package lu.ixnotra.screenads.device

import kotlinx.serialization.Serializable

@Serializable
data class PutPlaylistResponse(
    val ok: Boolean = false,
    val missingAssets: List<String> = emptyList(),
)
