/*
 * Holds one scanned entry; each construction without an id draws a fresh one from
 * Repository.newId().
 */
package lu.ixnotra.screenads.ui.scan

import lu.ixnotra.screenads.data.Repository

data class ScanItem(
    val id: String = Repository.newId(),
    val title: String,
    val priceText: String,
    val category: String?,
    val needsReview: Boolean
)
