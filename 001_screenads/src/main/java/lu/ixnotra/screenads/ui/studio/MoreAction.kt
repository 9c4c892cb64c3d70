package lu.ixnotra.screenads.ui.studio

/**
 * Callback object; each call forwards to more() with no state of its own.
 */
class MoreAction(private val viewModel: StudioViewModel) : () -> Unit {
    override fun invoke() { viewModel.more() }
}
