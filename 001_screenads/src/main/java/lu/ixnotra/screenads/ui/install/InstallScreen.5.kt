package lu.ixnotra.screenads.ui.install

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import lu.ixnotra.screenads.ui.theme.Fonts
import lu.ixnotra.screenads.ui.theme.ScreenAds

// Television and remote illustration: while highlighted, the OK key of the remote pulses
// and the OK button of the on-screen dialog glows.
@Composable
private fun TvAndRemote(highlightOk: Boolean, permissionGranted: Boolean) {
    val c = ScreenAds.colors
    val transition = rememberInfiniteTransition(label = "telecommande")
    val okScale by
            transition.animateFloat(
                    initialValue = 1f,
                    targetValue = 1f,
                    animationSpec =
                            infiniteRepeatable(
                                    animation =
                                            keyframes {
                                                // The initial and target values are both 1f, so only
                                                // these keyframes shape the motion. The key rests
                                                // for 1680 ms (70% of the cycle), sinks to 0.88 over
                                                // 240 ms, then returns to 1f over 480 ms.
                                                durationMillis = 2400
                                                1f at 1680
                                                0.88f at 1920
                                                1f at 2400
                                            },
                                    repeatMode = RepeatMode.Restart
                            ),
                    label = "appui"
            )
    // This 1600 ms cycle is not tied to the 2400 ms key press, so the glow and the press drift
    // apart from one cycle to the next.
    val ringProgress by
            transition.animateFloat(
                    initialValue = 0f,
                    targetValue = 1f,
                    animationSpec = infiniteRepeatable(tween(1600)),
                    label = "glow"
            )
    // The whole illustration gets one spoken description for screen readers, which tells the user
    // what to press.
    Row(
            modifier =
                    Modifier.semantics {
                        contentDescription =
                                "Télévision et télécommande : appuyez sur OK pour autoriser"
                    },
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.spacedBy(26.dp)
    ) {
        // La télévision
        Box(
                modifier =
                        Modifier.size(150.dp, 266.dp)
                                .clip(RoundedCornerShape(6.dp))
                                .background(Color(0xFF232326))
                                .padding(6.dp)
                                .clip(RoundedCornerShape(2.dp))
                                .background(Color(0xFF1A1A1D))
                                .padding(10.dp),
                contentAlignment = Alignment.Center
        ) {
            // The dialog and the check mark share one Box and are both centred in it. During the
            // switch one fades out while the other fades in over the same spot.
            AnimatedVisibility(
                    visible = !permissionGranted,
                    enter = fadeIn(),
                    exit = fadeOut()
            ) {
                Column(
                        modifier =
                                Modifier.fillMaxWidth()
                                        .clip(RoundedCornerShape(4.dp))
                                        .background(Color(0xFF2B2B30))
                                        .padding(horizontal = 8.dp, vertical = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start
                ) {
                    Text(
                            "Autoriser le débogage ?",
                            color = Color(0xFFF5F3EE),
                            fontSize = 9.sp,
                            fontWeight = FontWeight.SemiBold,
                            lineHeight = 12.sp,
                            fontFamily = Fonts.interTight
                    )
                    Row(
                            horizontalArrangement = Arrangement.spacedBy(5.dp),
                            verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The filled accent square draws the "always allow" box as already ticked.
                        Box(
                                modifier =
                                        Modifier.size(9.dp)
                                                .clip(RoundedCornerShape(2.dp))
                                                .background(c.accent)
                        )
                        Text(
                                "Toujours autoriser",
                                color = Color(0xFFC9C7C1),
                                fontSize = 8.sp,
                                fontFamily = Fonts.interTight
                        )
                    }
                    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd
                    ) {
                        // drawBehind comes before clip, so the ring can spread past the rounded
                        // button. Moving it after the clip would cut the ring to the button's own
                        // outline.
                        Box(
                                modifier =
                                        Modifier
                                                .drawBehind {
                                                    if (highlightOk) {
                                                        // ringProgress is read inside the draw lambda, so
                                                        // each animation frame only redraws the ring and
                                                        // does not recompose the dialog.
                                                        val progress = ringProgress
                                                        // The ring grows outward and fades as progress goes
                                                        // from 0 to 1. At progress 0.5 it sits 3 dp outside
                                                        // each edge with alpha 0.35. At progress 1 it is 6
                                                        // dp out and fully transparent, so restarting from 0
                                                        // shows no jump.
                                                        drawRoundRect(
                                                                color =
                                                                        c.accent.copy(
                                                                                alpha = (1f - progress) * 0.7f
                                                                        ),
                                                                topLeft =
                                                                        Offset(
                                                                                -6.dp.toPx() * progress,
                                                                                -6.dp.toPx() * progress
                                                                        ),
                                                                size =
                                                                        Size(
                                                                                size.width +
                                                                                        12.dp.toPx() *
                                                                                                progress,
                                                                                size.height +
                                                                                        12.dp.toPx() *
                                                                                                progress
                                                                        ),
                                                                cornerRadius =
                                                                        CornerRadius(3.dp.toPx())
                                                        )
                                                    }
                                                }
                                                .clip(RoundedCornerShape(3.dp))
                                                .background(c.accent)
                                                .padding(horizontal = 9.dp, vertical = 3.dp)
                        ) {
                            Text(
                                    "OK",
                                    color = Color(0xFF0C0C0D),
                                    fontSize = 9.sp,
                                    fontWeight = FontWeight.Bold,
                                    fontFamily = Fonts.interTight
                            )
                        }
                    }
                }
            }
            // The check mark fades in over 600 ms, which is longer than the default fade used for
            // the dialog.
            AnimatedVisibility(
                    visible = permissionGranted,
                    enter = fadeIn(tween(600)),
                    exit = fadeOut()
            ) {
                Text(
                        "✓",
                        color = ScreenAds.colors.accent,
                        fontSize = 32.sp,
                        fontWeight = FontWeight.Bold
                )
            }
        }

        // La télécommande
        Column(
                modifier =
                        Modifier.size(52.dp, 170.dp)
                                .clip(RoundedCornerShape(26.dp))
                                .background(Color(0xFF1A1A1D))
                                .border(1.dp, Color(0xFF2E2E32), RoundedCornerShape(26.dp))
                                .padding(top = 18.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                    modifier =
                            Modifier.size(6.dp).clip(CircleShape).background(Color(0xFF9C9A94))
            )
            // The ring is only outlined, so the accent key inside it carries the highlight.
            Box(
                    modifier =
                            Modifier.size(38.dp)
                                    .border(1.dp, Color(0xFF3A3A3E), CircleShape),
                    contentAlignment = Alignment.Center
            ) {
                // The scale is applied by graphicsLayer and does not change layout. It shrinks the
                // 18 dp key around its centre, while the 38 dp ring and the other buttons stay
                // still.
                Box(
                        modifier =
                                Modifier.size(18.dp)
                                        .graphicsLayer {
                                            // okScale is read in the layer block, so the pulse
                                            // redraws without recomposing. The transition keeps
                                            // running when the highlight is off, but its value is
                                            // then ignored and the key stays at full size.
                                            val scale = if (highlightOk) okScale else 1f
                                            scaleX = scale
                                            scaleY = scale
                                        }
                                        .clip(CircleShape)
                                        .background(c.accent)
                )
            }
            Box(
                    modifier =
                            Modifier.size(20.dp, 3.dp)
                                    .clip(RoundedCornerShape(2.dp))
                                    .background(Color(0xFF3A3A3E))
            )
            Box(
                    modifier =
                            Modifier.size(20.dp, 3.dp)
                                    .clip(RoundedCornerShape(2.dp))
                                    .background(Color(0xFF3A3A3E))
            )
        }
    }
}
