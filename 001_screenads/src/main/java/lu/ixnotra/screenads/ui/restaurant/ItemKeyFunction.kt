package lu.ixnotra.screenads.ui.restaurant

/** Maps an item index to the key of the item at that index. */
internal class ItemKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: kotlin.collections.List<*>,
) : (Int) -> Any? {
    /**
     * Index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
