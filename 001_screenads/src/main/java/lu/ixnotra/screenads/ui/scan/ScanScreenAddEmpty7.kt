package lu.ixnotra.screenads.ui.scan

/**
 * Same action as ScanScreenAddEmpty4: each call runs viewModel.addEmpty().
 */
private class ScanScreenAddEmpty7(private val viewModel: ScanViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.addEmpty()
    }
}
