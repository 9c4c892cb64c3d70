package lu.ixnotra.screenads.ui.restaurant

/** Default content type for list items: none for every item. */
internal object NullKeyFunction : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
