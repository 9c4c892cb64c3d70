package lu.ixnotra.screenads.ui.components

/** A shown item with an optional price and photo. */
data class LookItem(val title: String, val price: String?, val photoPath: String?, val soldOut: Boolean = false)
