package lu.ixnotra.screenads.ui.restaurant

/**
 * Forwards each call to publishAll; repeated calls are not merged here.
 */
internal class PublishAllAction(private val vm: RestaurantViewModel) : () -> Unit {
    override fun invoke() = vm.publishAll()
}
