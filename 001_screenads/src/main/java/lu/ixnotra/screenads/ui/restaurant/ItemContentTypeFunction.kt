package lu.ixnotra.screenads.ui.restaurant

/** Content-type counterpart of [ItemKeyFunction]. */
internal class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: kotlin.collections.List<*>,
) : (Int) -> Any? {
    /**
     * Same index rule as ItemKeyFunction: it must lie within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
