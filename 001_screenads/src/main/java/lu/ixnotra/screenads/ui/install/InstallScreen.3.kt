package lu.ixnotra.screenads.ui.install

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.border
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import lu.ixnotra.screenads.ui.components.AppIcons
import lu.ixnotra.screenads.ui.theme.ScreenAds

/**
 * Phase checks come before group checks, so naming, done and failed override whatever group is
 * current; any other group falls to the connecting headline.
 */
private fun headlineFor(s: InstallState): Pair<String, String> = when {
    s.phase == InstallPhase.NAMING -> "Installons le " to "lecteur."
    s.phase == InstallPhase.DONE -> "C'est " to "installé."
    s.phase == InstallPhase.FAILED -> "Ça n'a pas " to "marché."
    s.current == InstallGroup.AUTHORIZE -> "Prenez la " to "télécommande."
    s.current == InstallGroup.INSTALL -> "Installation du " to "lecteur…"
    s.current == InstallGroup.CONFIGURE -> "Derniers " to "réglages…"
    else -> "Connexion à " to "l'écran…"
}

/**
 * Champ de nom libre, grand, sur une seule ligne, avec un curseur couleur accent.
 */
@Composable
private fun NameField(value: String, onChange: (String) -> Unit) {
    val colors = ScreenAds.colors
    // The display style sets no colour of its own here, so the text colour is applied explicitly.
    val style = ScreenAds.type.display(34.sp).copy(color = colors.text)
    BasicTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .padding(vertical = 8.dp)
            .semantics { contentDescription = "Nom de l'écran" },
        textStyle = style,
        singleLine = true,
        cursorBrush = SolidColor(colors.accent),
    )
}

/**
 * Une ligne du tableau d'étapes : petit indicateur d'état à gauche, puis le libellé.
 * Coche couleur succès quand `OK`, point lumineux quand `RUNNING`, croix couleur
 * avertissement si `FAILED`, cercle vide si `PENDING`.
 */
@Composable
private fun StepLine(label: String, state: GroupState) {
    val colors = ScreenAds.colors
    Row(
        modifier = Modifier.semantics(mergeDescendants = true) {
            stepLineSemantics(label, state, this)
        },
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 16 dp box keeps labels aligned while the indicator changes between 10, 14 and
        // 16 dp.
        Box(modifier = Modifier.size(16.dp), contentAlignment = Alignment.Center) {
            // Each state change animates between indicators. The label names this animation for
            // tooling.
            AnimatedContent(targetState = state, label = "etat") { st ->
                when (st) {
                    GroupState.OK -> Icon(
                        AppIcons.check, contentDescription = null, tint = colors.success,
                        modifier = Modifier.size(16.dp),
                    )
                    GroupState.RUNNING -> GlowDot(colors.accent)
                    GroupState.FAILED -> Icon(
                        AppIcons.close, contentDescription = null, tint = colors.warning,
                        modifier = Modifier.size(14.dp),
                    )
                    GroupState.PENDING -> Box(
                        Modifier.size(10.dp).border(1.dp, colors.muted.copy(alpha = 0.6f), CircleShape),
                    )
                }
            }
        }
        // Only the running step gets the main text colour and semi-bold weight; every other state
        // stays muted.
        Text(
            label,
            color = if (state == GroupState.RUNNING) colors.text else colors.muted,
            style = ScreenAds.type.body.copy(
                fontSize = 14.sp,
                fontWeight = if (state == GroupState.RUNNING) FontWeight.SemiBold else FontWeight.Normal,
            ),
        )
    }
}
