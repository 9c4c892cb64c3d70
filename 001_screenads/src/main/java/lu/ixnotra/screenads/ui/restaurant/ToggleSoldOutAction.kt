package lu.ixnotra.screenads.ui.restaurant

import lu.ixnotra.screenads.data.Dish

/**
 * Bound to one dish, so every call toggles that same dish.
 */
internal class ToggleSoldOutAction(private val vm: RestaurantViewModel, private val dish: Dish) : () -> Unit {
    override fun invoke() = vm.toggleSoldOut(dish)
}
