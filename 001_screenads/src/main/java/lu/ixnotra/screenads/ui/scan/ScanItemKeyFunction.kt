package lu.ixnotra.screenads.ui.scan

private class ScanItemKeyFunction(
	private val key: (index: Int, item: ScanItem) -> Any,
	private val items: List<ScanItem>
) : (Int) -> Any? {
    /**
     * Passes the index and its item to key; a bad index throws.
     */
    override fun invoke(index: Int): Any? = key(index, items[index])
}
