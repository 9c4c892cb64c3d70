package lu.ixnotra.screenads.ui.scan

/**
 * Same action as ScanScreenDismiss2: each call runs viewModel.dismiss().
 */
private class ScanScreenDismiss6(private val viewModel: ScanViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismiss()
    }
}
