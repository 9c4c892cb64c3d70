package lu.ixnotra.screenads.ui.scan

/**
 * Every call runs viewModel.restart(); the view model is its only state.
 */
private class ScanScreenRestart8(private val viewModel: ScanViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.restart()
    }
}
