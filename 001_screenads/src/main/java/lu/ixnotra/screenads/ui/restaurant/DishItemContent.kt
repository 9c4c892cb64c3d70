package lu.ixnotra.screenads.ui.restaurant

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import lu.ixnotra.screenads.data.Dish

/** Item content of the sold-out list: one animated [SoldOutRow] per dish. */
internal class DishItemContent(
    private val items: kotlin.collections.List<lu.ixnotra.screenads.data.Dish>,
    private val vm: RestaurantViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val d = items[index]
        // Remember keys compare by equals, so an unequal dish gets a fresh action.
        val toggle = remember(vm, d) { ToggleSoldOutAction(vm, d) }
        // animateItem needs the LazyItemScope receiver, hence with(scope).
        with(scope) { SoldOutRow(d, toggle, Modifier.animateItem()) }
    }
}
