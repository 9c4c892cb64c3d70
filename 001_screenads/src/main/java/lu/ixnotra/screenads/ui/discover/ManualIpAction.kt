package lu.ixnotra.screenads.ui.discover

/**
 * Passes each edit of the manual IP text on to the view model unchanged.
 */
internal class ManualIpAction(val viewModel: DiscoverViewModel) : Function1<String, Unit> {
  override fun invoke(ip: String) {
    this.viewModel.onManualIp(ip)
  }
}
