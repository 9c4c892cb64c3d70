package lu.ixnotra.screenads.ui.install

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import lu.ixnotra.screenads.ui.theme.ScreenAds

@Composable
private fun StepLine(step: InstallStep) {
    val c = ScreenAds.colors
    val t = ScreenAds.typography
    // Child semantics are replaced so a screen reader announces the row as one item, not as an
    // icon plus two texts.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clearAndSetSemantics {
                // Spoken label: step name followed by its state
                contentDescription = step.label + when (step.state) {
                    GroupState.OK -> ", fait"
                    GroupState.RUNNING -> ", en cours"
                    GroupState.FAILED -> ", en \u00e9chec"
                    GroupState.PENDING -> ", \u00e0 venir"
                }
            },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The fixed 11 dp slot keeps labels aligned whatever marker a state draws.
        Box(contentAlignment = Alignment.Center, modifier = Modifier.size(11.dp).width(11.dp)) {
            when (step.state) {
                GroupState.OK -> Box(
                    modifier = Modifier
                        .size(11.dp)
                        .clip(CircleShape)
                        .border(1.dp, c.online, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    RmIcon("check", 9.dp, c.online)
                }
                GroupState.RUNNING -> GlowDot(c.accent, 9)
                GroupState.FAILED -> GlowDot(c.danger, 9)
                GroupState.PENDING -> Box(
                    modifier = Modifier.size(5.dp).clip(CircleShape).background(c.textFaint)
                )
            }
        }
        Text(
            text = step.label,
            modifier = Modifier.weight(1f),
            style = t.body.copy(
                color = when (step.state) {
                    GroupState.PENDING -> c.textFaint
                    GroupState.OK -> c.text
                    else -> c.textSecondary
                },
                fontFamily = MonoFontFamily,
                fontSize = 13.sp
            )
        )
        // Raw milliseconds divided as a Double, unrounded: 1500 gives "1.5 s", 1234 gives "1.234
        // s". Pending steps show "-".
        Text(
            text = if (step.state == GroupState.PENDING) "-" else "${step.elapsedMs / 1000.0} s",
            style = MonoStyle.copy(
                fontSize = 12.5.sp,
                letterSpacing = 0.sp,
                color = if (step.state == GroupState.PENDING) c.textFaint else c.textTertiary
            )
        )
    }
}

@Composable
private fun GlowDot(color: Color, size: Int = 10) {
    val transition = rememberInfiniteTransition(label = "glow")
    val halo by transition.animateFloat(0f, 1f, infiniteRepeatable(tween(1600)), label = "halo")
    // The outer box is fixed at size + 12 dp so the growing halo never changes the row's layout.
    Box(modifier = Modifier.size((size + 12).dp), contentAlignment = Alignment.Center) {
        // The halo grows from size to size + 12 dp while its alpha falls from 0.7 to 0, so it
        // vanishes at full size before restarting.
        Box(
            modifier = Modifier
                .size((size + 12 * halo).dp)
                .clip(CircleShape)
                .background(color.copy(alpha = (1f - halo) * 0.7f))
        )
        // This is drawn after the halo so the solid dot stays on top.
        Box(modifier = Modifier.size(size.dp).clip(CircleShape).background(color))
    }
}

@Composable
private fun IndeterminateBar() {
    val c = ScreenAds.colors
    val transition = rememberInfiniteTransition(label = "barre")
    val x by transition.animateFloat(
        -1f,
        2.6f,
        infiniteRepeatable(tween(1800, easing = CubicBezierEasing(0.6f, 0f, 0.4f, 1f))),
        label = "x"
    )
    BoxWithConstraints(
        modifier = Modifier.fillMaxWidth().height(2.dp).clip(RoundedCornerShape(1.dp)).background(c.line)
    ) {
        // The bar is 40% of the track and shifted by x bar-widths. At x = -1 it spans -0.4W..0
        // (hidden left), and at x = 2.6 it starts at 1.04W (hidden right), so each cycle enters
        // and leaves fully. The clip above hides the overflow.
        val barWidth = maxWidth * 0.4f
        Box(
            modifier = Modifier
                .width(barWidth)
                .fillMaxHeight()
                .graphicsLayer { translationX = x * barWidth.toPx() }
                .background(c.accent)
        )
    }
}
