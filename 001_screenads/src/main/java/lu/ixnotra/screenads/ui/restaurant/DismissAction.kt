package lu.ixnotra.screenads.ui.restaurant

/**
 * Forwards each call to the view model's dismiss; holds no state.
 */
internal class DismissAction(private val vm: RestaurantViewModel) : () -> Unit {
    override fun invoke() = vm.dismiss()
}
