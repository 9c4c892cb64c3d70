/*
 * Hosts the Compose UI. It takes the container from ScreenAdsApp and resolves a theme from the
 * stored appearance preferences and the system dark setting. It then gives the container to the
 * composable tree through LocalContainer. Each resume is passed on to the updater.
 */
package lu.ixnotra.screenads

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import lu.ixnotra.screenads.data.AppearancePrefs
import lu.ixnotra.screenads.ui.ScreenAdsRoot
import lu.ixnotra.screenads.ui.components.LocalContainer
import lu.ixnotra.screenads.ui.theme.AppThemes
import lu.ixnotra.screenads.ui.theme.ScreenAdsTheme

class MainActivity : ComponentActivity() {

    override fun onResume() {
        super.onResume()
        // Signale le retour au premier plan à l'updater.
        (application as ScreenAdsApp).container.updater.onResume(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast needs ScreenAdsApp as the manifest's application. Its onCreate runs before any
        // activity, so container is already set.
        val container = (application as ScreenAdsApp).container
        // This first call uses the default bar styles. The LaunchedEffect below replaces them once
        // the theme is resolved.
        enableEdgeToEdge()

        setContent {
            // Until the flow emits, a default AppearancePrefs drives the theme. Collection stops
            // while the activity is below STARTED.
            val prefs by container.appearance.prefs
                .collectAsStateWithLifecycle(AppearancePrefs())
            val theme = AppThemes.resolve(prefs, isSystemInDarkTheme())
            // Les barres système suivent le thème résolu de l'app :
            // icônes claires (fond sombre) ou foncées (fond clair) — réappliqué
            // au basculement de thème via la clé du LaunchedEffect.
            LaunchedEffect(theme.isDark) {
                val barStyle = if (theme.isDark) {
                    SystemBarStyle.dark(Color.TRANSPARENT)
                } else {
                    SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
                }
                enableEdgeToEdge(statusBarStyle = barStyle, navigationBarStyle = barStyle)
            }
            CompositionLocalProvider(LocalContainer provides container) {
                ScreenAdsTheme(theme) { ScreenAdsRoot() }
            }
        }
    }
}
