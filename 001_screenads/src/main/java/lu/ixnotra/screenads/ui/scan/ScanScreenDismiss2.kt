package lu.ixnotra.screenads.ui.scan

/**
 * Every call runs viewModel.dismiss(); the view model is its only state.
 */
private class ScanScreenDismiss2(private val viewModel: ScanViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismiss()
    }
}
