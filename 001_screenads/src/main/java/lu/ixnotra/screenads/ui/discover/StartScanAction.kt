package lu.ixnotra.screenads.ui.discover

/**
 * A zero-argument wrapper, so starting a scan can be a click callback.
 */
internal class StartScanAction(val viewModel: DiscoverViewModel) : Function0<Unit> {
  override fun invoke() {
    this.viewModel.startScan()
  }
}
