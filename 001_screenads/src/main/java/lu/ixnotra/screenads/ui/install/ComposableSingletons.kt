package lu.ixnotra.screenads.ui.install

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import lu.ixnotra.screenads.ui.components.AppIcons
import lu.ixnotra.screenads.ui.components.Headline

/**
 * Kept once in an object so every use shares the same lambda instance instead of building a new
 * one.
 */
internal object ComposableSingletons {
    /** Lambdas de contenu partagées par l'écran d'installation. */
    object InstallScreenKt {
        /**
         * Destructures the (title, body) pair received as animated content state.
         */
        internal val lambda_369967943: @Composable AnimatedContentScope.(Pair<String, String>) -> Unit = { (title, body) ->
            Headline(title, body)
        }
        /**
         * Check icon fixed at 40 dp, shown inside an animated visibility block.
         */
        internal val lambda_1990156197: @Composable AnimatedVisibilityScope.() -> Unit = {
            Icon(AppIcons.check, "Installé", Modifier.Companion.size(40.dp), Color(4282244228))
        }
    }
}
