/*
 * Shows a floating card at the bottom of the screen that follows the updater's state flow and
 * slides in or out as that state leaves or returns to None. Each recomposition reads the current
 * state and keeps the last visible one. The card draws its text, progress bar and buttons from
 * that kept state. The texts helper maps each state to a label and a message. The buttons send
 * actions back to the same updater, so the flow drives the display and the display drives the
 * updater.
 */
package lu.ixnotra.screenads.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import lu.ixnotra.screenads.ui.theme.ScreenAds
import lu.ixnotra.screenads.ui.theme.EaseOutSoft
import lu.ixnotra.screenads.update.UpdateState

/**
 * Bannière « mise à jour ».
 *
 * Disparaît dès que le moteur repasse à [UpdateState.None] ; un échec reste
 * visible et se signale par son texte, pas seulement par la couleur.
 */
@Composable
fun UpdateBanner(modifier: Modifier = Modifier) {
    val updater = LocalContainer.current.updater
    // The lifecycle-aware collection stops reading the flow while the screen is in the background,
    // so the card catches up when the screen returns.
    val state by updater.state.collectAsStateWithLifecycle()
    val context = LocalContext.current

    val visible = state !is UpdateState.None
    // Mémorise le dernier état visible : pendant l'animation de sortie, l'état
    // est déjà None et la bannière se viderait sinon au milieu du glissement.
    val last = remember { arrayOf<UpdateState>(UpdateState.None) }
    // The array is plain remembered storage, not Compose state, so writing it during composition
    // starts no extra recomposition. It only keeps a value for the exit animation.
    if (visible) last[0] = state
    val shown = last[0]

    // The offset lambdas start and end the slide half the card's height below its resting place. A
    // 120 dp card moves in from 60 dp lower.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier
            .navigationBarsPadding()
            .padding(16.dp),
        enter = fadeIn(tween(300)) + slideInVertically(tween(500, easing = EaseOutSoft)) { it / 2 },
        exit = fadeOut(tween(200)) + slideOutVertically(tween(300)) { it / 2 },
    ) {
        val colors = ScreenAds.colors
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .readableWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(colors.surface)
                .border(1.dp, colors.lineStrong, RoundedCornerShape(18.dp))
                .padding(horizontal = 18.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The card reads the kept state, not the live one, so label, message and buttons stay
            // whole while the card slides away.
            val (kicker, message) = texts(shown)
            MonoLabel(
                text = kicker,
                color = if (shown is UpdateState.Failed) colors.warning else colors.accent,
            )
            Text(
                text = message,
                style = ScreenAds.type.bodySmall,
                color = colors.soft,
            )

            // The progress value is read as a fraction. A value of 0.42 fills 42% of the track and
            // texts shows "42 %". Values outside 0 to 1 are clamped for the bar only.
            if (shown is UpdateState.Downloading) {
                // Progression lissée.
                val progress by animateFloatAsState(
                    targetValue = shown.progress,
                    animationSpec = tween(250),
                    label = "progression",
                )
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(3.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(colors.line),
                ) {
                    Box(
                        Modifier
                            .fillMaxWidth(progress.coerceIn(0f, 1f))
                            .height(3.dp)
                            .background(colors.accent),
                    )
                }
            }

            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Downloading and None fall into the else branch, so during a download the row is
                // empty and no action is offered.
                when (shown) {
                    is UpdateState.Ready -> {
                        PrimaryButton(text = "Installer", onClick = { updater.install(context) })
                    }

                    is UpdateState.NeedsPermission -> {
                        // Granting permission calls the same install entry point as Ready, so the
                        // button hands the choice back to the updater.
                        PrimaryButton(text = "Autoriser", onClick = { updater.install(context) })
                    }

                    is UpdateState.Installing -> {
                        // Bouton sans action pendant l'installation.
                        PrimaryButton(text = "Installation…", onClick = {}, loading = true)
                    }

                    is UpdateState.Failed -> {
                        // The error is dismissed before the forced check is requested, in that
                        // order.
                        GhostButton(
                            text = "Réessayer",
                            onClick = {
                                updater.dismissError()
                                updater.check(force = true)
                            },
                            height = 44.dp,
                        )
                        // "Plus tard" only dismisses the error. No new check is started.
                        TextLink(
                            text = "Plus tard",
                            onClick = { updater.dismissError() },
                        )
                    }

                    else -> Unit
                }
            }
        }
    }
}

// Titre et message affichés pour chaque état.
private fun texts(state: UpdateState): Pair<String, String> = when (state) {
    is UpdateState.Downloading ->
        "MISE À JOUR ${state.manifest.versionName}" to
            "Téléchargement de la nouvelle version… ${(state.progress * 100).toInt()} %"

    is UpdateState.Ready ->
        "MISE À JOUR ${state.manifest.versionName}" to
            (state.manifest.notes.takeIf { it.isNotEmpty() }?.joinToString("\n") { "· $it" }
                ?: "Une nouvelle version de ScreenAds est prête.") +
            "\nLes écrans seront mis à jour ensuite, automatiquement."

    is UpdateState.NeedsPermission ->
        "UNE AUTORISATION, UNE SEULE FOIS" to
            "Android demande d'autoriser ScreenAds à installer ses mises à jour. " +
            "Activez « Autoriser cette source », puis revenez ici."

    is UpdateState.Installing ->
        "MISE À JOUR ${state.manifest.versionName}" to
            "Installation en cours. L'appli va redémarrer ; rouvrez-la si besoin."

    is UpdateState.Failed ->
        "MISE À JOUR" to state.message

    // Empty strings keep the when exhaustive. The card only composes after a visible state,
    // because the kept value changes only while the state is not None.
    UpdateState.None -> "" to ""
}
