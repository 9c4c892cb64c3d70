package lu.ixnotra.screenads.ui.scan

private class ScanItemContentTypeFunction(private val items: List<ScanItem>) : (Int) -> Any? {
    /**
     * Every row gets content type null, but a bad index still throws.
     */
    override fun invoke(index: Int): Any? = null.also { items[index] }
}
