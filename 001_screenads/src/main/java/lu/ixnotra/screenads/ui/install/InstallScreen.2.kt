package lu.ixnotra.screenads.ui.install

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import lu.ixnotra.screenads.ui.components.Hairline
import lu.ixnotra.screenads.ui.components.MessageStrip
import lu.ixnotra.screenads.ui.components.MonoLabel
import lu.ixnotra.screenads.ui.components.PrimaryButton
import lu.ixnotra.screenads.ui.components.enterUp
import lu.ixnotra.screenads.ui.theme.ScreenAds
import lu.ixnotra.screenads.ui.theme.easeOutSoft

// Provisioning content of the install screen: the headline, the name field while
// naming, then the TV illustration, the install steps and the status for each phase.
@Composable
private fun ProvisionContent(state: InstallState, model: InstallViewModel) {
    val s = ScreenAds.colors
    val ctx = when (state.phase) {
        InstallPhase.NAMING -> "${state.ip} · prêt à installer"
        // FAILED keeps the step counter, so the user sees which step stopped. The total of 4 is
        // fixed here.
        InstallPhase.RUNNING, InstallPhase.FAILED ->
            "${state.ip} · étape ${state.stepNumber} sur 4"
        InstallPhase.DONE -> "${state.ip} · terminé"
    }
    Column(enterUp(Modifier.padding(top = 10.dp)), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(ctx, color = s.muted, style = ScreenAds.type.mono(12.sp))
        // Keyed on the (lead, accent) pair, so the headline only animates when that pair changes.
        // The accent part is drawn italic in the accent colour.
        AnimatedContent(
            targetState = headlineFor(state), label = "titre",
            transitionSpec = { (fadeIn(tween(500)) + slideInVertically(tween(600, easing = easeOutSoft)) { it / 3 }) togetherWith fadeOut(tween(200)) },
        ) { (lead, accent) ->
            Text(
                buildAnnotatedString {
                    append(lead)
                    withStyle(SpanStyle(color = s.accent, fontStyle = FontStyle.Italic)) { append(accent) }
                },
                style = ScreenAds.type.display,
            )
        }
    }

    if (state.phase == InstallPhase.NAMING) {
        Column(
            enterUp(Modifier.padding(top = 28.dp), delayMs = 100),
            verticalArrangement = Arrangement.Top,
        ) {
            MonoLabel("NOM DE L'ÉCRAN")
            NameField(state.name, model::onName)
            Hairline(color = s.lineStrong)
            Text(
                "Le téléphone va installer le lecteur ScreenAds sur la télévision par le réseau (ADB), puis régler l'heure et le démarrage automatique. Gardez la télécommande à portée de main.",
                modifier = Modifier.padding(top = 18.dp),
                color = s.soft, style = ScreenAds.type.body,
            )
            val apkSize = state.apkSize
            // A null size means no player is embedded, so a warning replaces the size line.
            if (apkSize != null) {
                Text(
                    "Lecteur embarqué · $apkSize",
                    modifier = Modifier.padding(top = 10.dp),
                    color = s.muted, style = ScreenAds.type.mono(12.sp),
                )
            } else {
                Text(
                    "Lecteur TV absent de cette version : l'installation ne pourra pas aboutir.",
                    modifier = Modifier.padding(top = 10.dp),
                    color = s.warning, style = ScreenAds.type.bodySmall,
                )
            }
        }
        MessageStrip(message = state.error)
        Spacer(Modifier.height(28.dp))
        PrimaryButton(
            text = "Lancer l'installation",
            onClick = model::start,
            modifier = enterUp(Modifier.fillMaxWidth(), delayMs = 200),
        )
        // The naming phase ends here. The illustration, step list and status below only appear
        // once installation has started, failed or finished.
        return
    }

    Box(enterUp(Modifier.fillMaxWidth().padding(top = 30.dp), delayMs = 100), contentAlignment = Alignment.Center) {
        // The first flag is true only while RUNNING and waiting on the TV authorization prompt.
        // The second is true only once DONE.
        TvAndRemote(state.current == InstallGroup.AUTHORIZE && state.phase == InstallPhase.RUNNING, state.phase == InstallPhase.DONE)
    }

    // A polite live region lets accessibility services announce each new status message without
    // interrupting speech already in progress.
    Text(
        buildAnnotatedString {
            // DONE is tested first, so a finished install never shows the authorization prompt,
            // even if current is still AUTHORIZE.
            when {
                state.phase == InstallPhase.DONE -> append("Le lecteur tourne sur la télévision. On ouvre son programme…")
                state.current == InstallGroup.AUTHORIZE -> {
                    append("Sur la télévision, cochez ")
                    withStyle(SpanStyle(color = s.text, fontWeight = FontWeight.SemiBold)) { append("Toujours autoriser") }
                    append(", puis appuyez sur ")
                    withStyle(SpanStyle(color = s.accent, fontWeight = FontWeight.SemiBold)) { append("OK") }
                    append(". On s'occupe du reste.")
                }
                else -> append(state.liveMessage ?: "Ne fermez pas l'appli pendant l'installation.")
            }
        },
        modifier = enterUp(Modifier.padding(top = 26.dp), delayMs = 250).semantics { liveRegion = LiveRegionMode.Polite },
        color = s.soft, style = ScreenAds.type.body,
    )

    Column(enterUp(Modifier.padding(top = 26.dp), delayMs = 400), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // Every group is listed in enum order. INSTALL also shows the player size when it is
        // known.
        InstallGroup.entries.forEach { g ->
            val label = if (g == InstallGroup.INSTALL && state.apkSize != null) "${g.label} · ${state.apkSize}" else g.label
            // A group with no entry in the map is shown as PENDING.
            StepLine(label, state.groups[g] ?: GroupState.PENDING)
        }
    }
    MessageStrip(state.error, modifier = Modifier.padding(top = 12.dp))
    Spacer(Modifier.height(24.dp))
    // NAMING already returned above, so else only covers DONE, which adds nothing here.
    when (state.phase) {
        InstallPhase.RUNNING -> {
            IndeterminateBar()
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // While authorizing, a fixed waiting text takes the place of liveMessage.
                Text(
                    if (state.current == InstallGroup.AUTHORIZE) "En attente de la télévision…" else (state.liveMessage ?: "Installation en cours…"),
                    modifier = Modifier.weight(1f),
                    color = s.muted, style = ScreenAds.type.bodySmall,
                )
            }
        }
        // Retry calls the same start action as the first launch.
        InstallPhase.FAILED -> PrimaryButton(
            "Réessayer",
            onClick = model::start,
            modifier = Modifier.fillMaxWidth(),
        )
        else -> {}
    }
}
