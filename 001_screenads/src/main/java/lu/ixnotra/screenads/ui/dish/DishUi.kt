/*
 * Immutable state pairing a DishDraft with busy, saving and price-error flags that default to
 * false, and a message that defaults to null.
 */
package lu.ixnotra.screenads.ui.dish

data class DishUi(
    val draft: DishDraft = DishDraft(),
    val photoBusy: Boolean = false,
    val aiBusy: Boolean = false,
    val saving: Boolean = false,
    val message: String? = null,
    val priceError: Boolean = false,
)
