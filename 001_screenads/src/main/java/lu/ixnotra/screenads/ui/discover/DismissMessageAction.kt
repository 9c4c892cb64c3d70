package lu.ixnotra.screenads.ui.discover

/**
 * Held as a plain Function0 so it can be passed as a click callback.
 */
internal class DismissMessageAction(val viewModel: DiscoverViewModel) : Function0<Unit> {
  override fun invoke() {
    this.viewModel.dismissMessage()
  }
}
