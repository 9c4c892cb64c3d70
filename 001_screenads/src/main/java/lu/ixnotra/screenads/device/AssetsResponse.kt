/*
 * Serializable wrapper for asset entries; a missing assets field decodes as an empty list.
 */
package lu.ixnotra.screenads.device

import kotlinx.serialization.Serializable

@Serializable
data class AssetsResponse(val assets: List<AssetEntry> = emptyList())
