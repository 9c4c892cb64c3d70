/*
 * Serializable description of one asset: its sha256 string, size and MIME type.
 */
package lu.ixnotra.screenads.device

import kotlinx.serialization.Serializable

@Serializable
data class AssetEntry(
    val sha256: String,
    val size: Long,
    val mime: String,
)
