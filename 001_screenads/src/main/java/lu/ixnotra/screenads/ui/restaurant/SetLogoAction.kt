package lu.ixnotra.screenads.ui.restaurant

import android.net.Uri

/**
 * Passes the picked Uri straight to setLogo without checking it.
 */
internal class SetLogoAction(private val vm: RestaurantViewModel) : (Uri) -> Unit {
    override fun invoke(uri: Uri) = vm.setLogo(uri)
}
