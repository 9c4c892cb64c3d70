package lu.ixnotra.screenads.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import lu.ixnotra.screenads.ui.theme.ScreenAds

/** Small upper-case mono label (kicker) above a block. */
@Composable
fun MonoLabel(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = ScreenAds.colors.muted,
    fontSize: TextUnit = 11.sp,
) {
    Text(text, modifier = modifier, color = color, style = ScreenAds.type.kicker.copy(fontSize = fontSize))
}

/**
 * A screen title in the theme's display face: [lead] in the text colour, then [accent] in the
 * accent colour and the emphasis style; [accentOnNewLine] puts the accent on a line of its own.
 */
@Composable
fun Headline(
    lead: String,
    accent: String? = null,
    modifier: Modifier = Modifier,
    size: TextUnit = 44.sp,
    accentOnNewLine: Boolean = false,
) {
    val c = ScreenAds.colors
    val type = ScreenAds.type
    Text(
        buildAnnotatedString {
            append(lead)
            if (accent != null) {
                if (accentOnNewLine) append('\n')
                withStyle(SpanStyle(color = c.accent, fontStyle = type.emphasisStyle)) { append(accent) }
            }
        },
        modifier = modifier.semantics { heading() },
        color = c.text,
        style = type.display(size),
    )
}

/** The "ScreenAds" wordmark. */
@Composable
fun Brand(modifier: Modifier = Modifier) {
    Text("ScreenAds", modifier = modifier, color = ScreenAds.colors.text, style = ScreenAds.type.brand)
}
