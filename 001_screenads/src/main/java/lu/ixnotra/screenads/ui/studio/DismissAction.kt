package lu.ixnotra.screenads.ui.studio

/**
 * Callback object; each call forwards straight to the view model's dismiss.
 */
class DismissAction(private val viewModel: StudioViewModel) : () -> Unit {
    override fun invoke() { viewModel.dismiss() }
}
