/*
 * Button composables drawn from the ScreenAds theme colours and type. Most are CircleShape pills
 * or circles. A disabled control is faded to 0.45 alpha instead of being hidden. In each modifier
 * chain the clip comes before background and clickable, so the fill and the ripple follow the
 * rounded shape. Padding comes after clickable, so the whole pill answers touches.
 */
package lu.ixnotra.screenads.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import lu.ixnotra.screenads.ui.theme.ScreenAds

/**
 * Main call to action: a pill in the accent colour. While [loading] it shows a spinner beside its
 * text and takes no click.
 */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    val c = ScreenAds.colors
    // alpha comes first so the spinner and the text fade together. Loading alone does not fade the
    // button; it only blocks clicks.
    Row(
        modifier = modifier
            .heightIn(min = 52.dp)
            .alpha(if (enabled) 1f else 0.45f)
            .clip(CircleShape)
            .background(c.accent)
            .clickable(enabled = enabled && !loading, role = Role.Button, onClick = onClick)
            .padding(horizontal = 24.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner takes its place in the row only while loading, and the text moves aside by
        // the 10dp spacing.
        if (loading) CircularProgressIndicator(Modifier.size(16.dp), color = c.onAccent, strokeWidth = 2.dp)
        Text(text, color = c.onAccent, style = ScreenAds.type.label, textAlign = TextAlign.Center)
    }
}

/** Secondary action: an outlined pill in the text colour. */
@Composable
fun GhostButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    height: Dp = 52.dp,
) {
    val c = ScreenAds.colors
    // height is a minimum, so the pill can still grow when its label wraps.
    Box(
        modifier = modifier
            .heightIn(min = height)
            .alpha(if (enabled) 1f else 0.45f)
            .clip(CircleShape)
            .border(1.dp, c.lineStrong, CircleShape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 22.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = c.text, style = ScreenAds.type.label, textAlign = TextAlign.Center)
    }
}

/** A plain text action with a 48dp touch target. */
@Composable
fun TextLink(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    color: Color = ScreenAds.colors.text,
    enabled: Boolean = true,
) {
    // Disabled only turns off the click here; the fading is done on the text colour below.
    Box(
        modifier = modifier
            .heightIn(min = 48.dp)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Uses the label style at the body-small font size.
        Text(
            text,
            color = if (enabled) color else color.copy(alpha = 0.45f),
            style = ScreenAds.type.label.copy(fontSize = ScreenAds.type.bodySmall.fontSize),
        )
    }
}

/** "‹ label" back action at the top of a screen. */
@Composable
fun BackLink(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val c = ScreenAds.colors
    Row(
        modifier = modifier
            .heightIn(min = 48.dp)
            .clickable(role = Role.Button, onClick = onClick),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no description, because the text beside it already names the action.
        Icon(AppIcons.Back, contentDescription = null, tint = c.muted, modifier = Modifier.size(20.dp))
        Text(text, color = c.muted, style = ScreenAds.type.bodySmall)
    }
}

/**
 * A round icon action. [primary] fills it with the accent; [background] sets another fill (a scrim
 * over a photo, or transparent); otherwise it is an outlined surface circle.
 */
@Composable
fun CircleIconButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 48.dp,
    primary: Boolean = false,
    background: Color? = null,
) {
    val c = ScreenAds.colors
    // An explicit background beats primary. Without either, the fill is the surface colour.
    val fill = background ?: if (primary) c.accent else c.surface
    // An icon over a dark translucent scrim stays white whatever the app theme.
    val tint = when {
        primary -> c.onAccent
        // Example: a 50%-alpha black scrim has alpha 0.5 > 0.3 and luminance 0 < 0.4, so the tint
        // is white. A transparent background has alpha 0 and falls back to the text colour.
        background != null && background.alpha > 0.3f && background.luminance() < 0.4f -> Color.White
        else -> c.text
    }
    // Only the plain surface circle gets the outline. The description is set on the whole box, and
    // the inner icon has none, so the action is read once.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(fill)
            .then(if (primary || background != null) Modifier else Modifier.border(1.dp, c.line, CircleShape))
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { this.contentDescription = contentDescription },
        contentAlignment = Alignment.Center,
    ) {
        // The icon is 45% of the circle: 21.6dp in the default 48dp.
        Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(size * 0.45f))
    }
}

/** A selectable pill: filled with the accent when [selected]. */
@Composable
fun ChoiceChip(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val c = ScreenAds.colors
    // selectable exposes the selected state to accessibility services, besides handling the click.
    Box(
        modifier = modifier
            .heightIn(min = 40.dp)
            .clip(CircleShape)
            .background(if (selected) c.accent else Color.Transparent)
            .border(1.dp, if (selected) c.accent else c.lineStrong, CircleShape)
            .selectable(selected = selected, onClick = onClick)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = if (selected) c.onAccent else c.text, style = ScreenAds.type.bodySmall)
    }
}
