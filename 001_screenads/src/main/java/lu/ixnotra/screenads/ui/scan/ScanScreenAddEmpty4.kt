package lu.ixnotra.screenads.ui.scan

/**
 * Every call runs viewModel.addEmpty(); the view model is its only state.
 */
private class ScanScreenAddEmpty4(private val viewModel: ScanViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.addEmpty()
    }
}
