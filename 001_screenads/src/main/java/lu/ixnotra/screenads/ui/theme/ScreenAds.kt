package lu.ixnotra.screenads.ui.theme

import androidx.compose.runtime.Composable

/** Accès rapide aux tokens du thème courant. */
object ScreenAds {
    /**
     * Composable getters: readable only during composition, from the nearest provider.
     */
    val colors: AppColors @Composable get() = LocalAppColors.current
    val type: AppType @Composable get() = LocalAppType.current
    val theme: AppTheme @Composable get() = LocalAppTheme.current
}
