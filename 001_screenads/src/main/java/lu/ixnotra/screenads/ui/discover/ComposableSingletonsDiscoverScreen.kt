package lu.ixnotra.screenads.ui.discover

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import lu.ixnotra.screenads.ui.components.Hairline

/**
 * Being an object, each lambda is built once and shared by every composition.
 */
internal object ComposableSingletonsDiscoverScreen {
    /** Divider between list items. */
    val listDivider: @Composable LazyItemScope.() -> Unit = {
        Hairline()
    }

    /** Setup help shown under the discovery header. */
    val helpSteps: @Composable AnimatedVisibilityScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(top = 14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            HelpLine("Le téléphone et l'écran doivent être sur le même Wi-Fi.")
            // Developer options must be unlocked first, or the ADB toggles cannot be switched on.
            HelpLine("Sur l'écran : Paramètres → À propos → appuyez 7 fois sur « Numéro de build », puis activez « Débogage ADB » et « ADB réseau ».")
            // Applies only once the player is installed and showing its PIN.
            HelpLine("Si le lecteur ScreenAds est déjà installé, l'écran affiche un code PIN : appuyez 5 fois sur OK pour le revoir.")
        }
    }
}
