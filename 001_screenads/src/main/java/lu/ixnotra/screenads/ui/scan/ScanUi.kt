package lu.ixnotra.screenads.ui.scan

import android.graphics.Bitmap
import lu.ixnotra.screenads.ai.OcrLine
import lu.ixnotra.screenads.domain.Prices

/**
 * Untitled items are left out of groups but still count towards reviewCount.
 */
data class ScanUi(
    val phase: ScanPhase = ScanPhase.CAPTURE,
    val photo: Bitmap? = null,
    val lines: List<OcrLine> = emptyList(),
    val items: List<ScanItem> = emptyList(),
    val message: String? = null,
    val creating: Boolean = false
) {
    /** An item needs review if flagged or if its non-blank price text can't be parsed. */
    val reviewCount: Int get() = items.count {
        // Blank price text alone never puts an item up for review.
        it.needsReview || (it.priceText.isNotBlank() && Prices.parse(it.priceText) == null)
    }
    /** Titled items grouped by category. */
    val groups: Map<String, List<ScanItem>>
        get() = items.filter { it.title.isNotBlank() }
            .groupBy { it.category ?: "La carte" }
}
