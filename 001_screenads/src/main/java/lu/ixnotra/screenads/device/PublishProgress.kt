/*
 * A progress snapshot that pairs bytes uploaded against a total with the current asset's position
 * among the asset count.
 */
package lu.ixnotra.screenads.device

data class PublishProgress(
    val uploadedBytes: Long,
    val totalBytes: Long,
    val currentAsset: Int,
    val assetCount: Int,
)
