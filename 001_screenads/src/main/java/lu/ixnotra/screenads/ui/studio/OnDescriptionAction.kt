package lu.ixnotra.screenads.ui.studio

/**
 * Callback object that forwards each description to the view model unchanged.
 */
class OnDescriptionAction(private val viewModel: StudioViewModel) : (String) -> Unit {
    override fun invoke(description: String) { viewModel.onDescription(description) }
}
