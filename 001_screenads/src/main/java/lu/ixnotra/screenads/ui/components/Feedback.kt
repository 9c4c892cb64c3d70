/*
 * Feedback composables shared across screens: an animated inline message, a pulsing status dot and
 * an empty-list placeholder. MessageStrip keeps its last text in a remembered array so the exit
 * animation still has something to show. The strip is marked as a polite live region so screen
 * readers announce new messages. PulseDot runs an infinite transition only while live. EmptyState
 * shows its PrimaryButton only when both the label and the callback are given.
 */
package lu.ixnotra.screenads.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import lu.ixnotra.screenads.ui.theme.EaseOutSoft
import lu.ixnotra.screenads.ui.theme.ScreenAds

/**
 * An inline notice. Shows nothing while [message] is null and slides in and out as it changes;
 * [isError] draws it in the warning colour; [onDismiss] adds a close action.
 */
@Composable
fun MessageStrip(
    message: String?,
    modifier: Modifier = Modifier,
    isError: Boolean = false,
    onDismiss: (() -> Unit)? = null,
) {
    val c = ScreenAds.colors
    // Keeps the last text through the exit animation, when message is already null.
    val last = remember { arrayOf("") }
    // A plain array, not Compose state, so this write triggers no recomposition. It is read later
    // in the same pass.
    if (message != null) last[0] = message
    // On entry the fade lasts 300ms and the expand 400ms with EaseOutSoft; on exit the fade lasts
    // 200ms and the shrink 250ms.
    AnimatedVisibility(
        visible = message != null,
        modifier = modifier,
        enter = fadeIn(tween(300)) + expandVertically(tween(400, easing = EaseOutSoft)),
        exit = fadeOut(tween(200)) + shrinkVertically(tween(250)),
    ) {
        val tone = if (isError) c.warning else c.soft
        // The end padding drops to 4dp when a close box is present, because that 44dp box brings
        // its own space. The live region makes screen readers announce new text without
        // interrupting.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(c.surface)
                .border(1.dp, if (isError) c.warning.copy(alpha = 0.5f) else c.line, RoundedCornerShape(14.dp))
                .padding(start = 16.dp, end = if (onDismiss != null) 4.dp else 16.dp, top = 4.dp, bottom = 4.dp)
                .semantics { liveRegion = LiveRegionMode.Polite },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the text fill the row and wrap, leaving room for the close box.
            Text(
                last[0],
                color = tone,
                style = ScreenAds.type.bodySmall,
                modifier = Modifier.weight(1f).padding(vertical = 10.dp),
            )
            if (onDismiss != null) {
                // A 44dp touch target around a 16dp icon.
                Box(
                    Modifier.size(44.dp).clickable(onClickLabel = "Fermer le message", role = Role.Button, onClick = onDismiss),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(AppIcons.Close, contentDescription = "Fermer", tint = c.muted, modifier = Modifier.size(16.dp))
                }
            }
        }
    }
}

/** A status dot; when [live], a halo pulses out of it. */
@Composable
fun PulseDot(color: Color, modifier: Modifier = Modifier, size: Dp = 8.dp, live: Boolean = true) {
    // The box is fixed at twice the dot, so the growing halo never moves the layout.
    Box(modifier.size(size * 2), contentAlignment = Alignment.Center) {
        if (live) {
            // halo goes from 0 to 1 every 1600ms and then starts over from 0.
            val halo by rememberInfiniteTransition(label = "pouls")
                .animateFloat(0f, 1f, infiniteRepeatable(tween(1600, easing = EaseOutSoft)), label = "halo")
            // The halo grows from one to two dot sizes while its alpha falls from 0.6 to 0. At
            // halo 0.5 with an 8dp dot it is 12dp wide at alpha 0.3.
            Box(
                Modifier
                    .size(size * (1f + halo))
                    .clip(CircleShape)
                    .background(color.copy(alpha = (1f - halo) * 0.6f)),
            )
        }
        // Drawn after the halo, so the solid dot stays on top.
        Box(Modifier.size(size).clip(CircleShape).background(color))
    }
}

/** What a list shows while it has nothing, with an optional action. */
@Composable
fun EmptyState(
    title: String,
    body: String,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    val c = ScreenAds.colors
    Column(
        modifier.fillMaxWidth().padding(vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, color = c.text, style = ScreenAds.type.display(28.sp))
        Text(body, color = c.muted, style = ScreenAds.type.body)
        // A label without a callback, or a callback without a label, shows no button.
        if (actionLabel != null && onAction != null) {
            PrimaryButton(actionLabel, onAction, Modifier.padding(top = 12.dp))
        }
    }
}
