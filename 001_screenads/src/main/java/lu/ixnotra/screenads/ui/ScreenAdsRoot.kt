package lu.ixnotra.screenads.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import lu.ixnotra.screenads.ui.components.UpdateBanner
import lu.ixnotra.screenads.ui.nav.AppNav
import lu.ixnotra.screenads.ui.theme.ScreenAds

/** The whole app: the navigation host, with the update banner floating at the bottom over every screen. */
@Composable
fun ScreenAdsRoot() {
    Box(Modifier.fillMaxSize().background(ScreenAds.colors.bg)) {
        AppNav()
        UpdateBanner(Modifier.align(Alignment.BottomCenter))
    }
}
