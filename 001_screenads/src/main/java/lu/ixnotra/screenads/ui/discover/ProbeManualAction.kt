package lu.ixnotra.screenads.ui.discover

/**
 * A zero-argument callback that runs probeManual on the view model.
 */
internal class ProbeManualAction(val viewModel: DiscoverViewModel) : Function0<Unit> {
  override fun invoke() {
    this.viewModel.probeManual()
  }
}
