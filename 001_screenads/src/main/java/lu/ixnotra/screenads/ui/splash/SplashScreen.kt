/*
 * Builds the animated splash screen: a brand mark, a TV drawing that traces its frame and
 * cross-fades between two dish slides, a three-line headline that rises out of clipping masks, a
 * body line and two action buttons. Each animated element starts after its own delay, so the
 * pieces appear in sequence: the frame from 100 ms, the TV screen from 1100 ms, then the headline
 * lines. AnimatedTv combines two one-shot Animatables with one infinite transition that drives
 * plate rotation and slide alternation. Plate is drawn on both slides with the same rotation
 * value, and the repository's current screens decide which callback is the primary button.
 */
package lu.ixnotra.screenads.ui.splash

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import lu.ixnotra.screenads.ui.components.Brand
import lu.ixnotra.screenads.ui.components.GhostButton
import lu.ixnotra.screenads.ui.components.LocalContainer
import lu.ixnotra.screenads.ui.components.PrimaryButton
import lu.ixnotra.screenads.ui.components.ScreenColumn
import lu.ixnotra.screenads.ui.components.enterUp
import lu.ixnotra.screenads.ui.theme.Fonts
import lu.ixnotra.screenads.ui.theme.ScreenAds
import lu.ixnotra.screenads.ui.theme.EaseMask
import lu.ixnotra.screenads.ui.theme.EaseOutSoft

@Composable
fun SplashScreen(onInstall: () -> Unit, onHaveScreens: () -> Unit) {
    val c = ScreenAds.colors
    val repo = LocalContainer.current.repository
    // Selects the button set below: true when the repository's current state lists at least one
    // screen.
    val hasScreens = repo.current.screens.isNotEmpty()

    ScreenColumn(topPadding = 40.dp) {
        Brand(Modifier.enterUp(200))
        Spacer(Modifier.height(30.dp))
        AnimatedTv(Modifier.align(Alignment.CenterHorizontally))
        Spacer(Modifier.height(36.dp))
        // masked headline
        Column(
            Modifier.semantics(mergeDescendants = true) {
                heading(); contentDescription = "Votre carte, sur tous vos écrans."
            },
            verticalArrangement = Arrangement.Top
        ) {
            // Start times are 150 ms apart and each rise lasts 1000 ms, so the lines cascade and
            // the last one settles 2700 ms after this composable enters composition.
            MaskLine("Votre carte,", delayMs = 1400)
            MaskLine("sur tous vos", delayMs = 1550)
            MaskLine("écrans.", delayMs = 1700, italicAccent = true)
        }
        Text(
            "Une photo, un titre, un prix. ScreenAds s'occupe de la mise en scène.",
            modifier = Modifier.padding(top = 16.dp).enterUp(2100),
            color = c.soft, style = ScreenAds.type.body
        )
        Spacer(Modifier.weight(1f))
        // CTA stack
        Column(Modifier.enterUp(2300), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Both callbacks stay reachable in either branch; only their roles swap, so the action
            // that fits the current state gets the primary button.
            if (hasScreens) {
                PrimaryButton("Ouvrir mon restaurant", onHaveScreens, modifier = Modifier.fillMaxWidth())
                GhostButton("Installer un autre écran", onInstall, modifier = Modifier.fillMaxWidth(), height = 48.dp)
            } else {
                PrimaryButton("Installer mon premier écran", onInstall, modifier = Modifier.fillMaxWidth())
                GhostButton("J'ai déjà des écrans", onHaveScreens, modifier = Modifier.fillMaxWidth(), height = 48.dp)
            }
        }
    }
}

/** A line that slides up out of a clipping mask. */
@Composable
private fun MaskLine(text: String, delayMs: Int, italicAccent: Boolean = false) {
    val c = ScreenAds.colors
    val t = ScreenAds.type
    // Remembered so recomposition does not restart the rise; 0 means the text is pushed below the
    // mask and 1 means it is in place.
    val progress = remember { Animatable(0f) }
    // LaunchedEffect(Unit) runs once per entry into composition, so the line animates on arrival
    // only.
    LaunchedEffect(Unit) { progress.animateTo(1f, tween(1000, easing = EaseMask, delayMillis = delayMs)) }
    // Clipping to this Box hides the text while its translation places it below the Box's bottom
    // edge.
    Box(Modifier.clipToBounds()) {
        Text(
            text = if (italicAccent) buildAnnotatedString {
                withStyle(SpanStyle(color = c.accent, fontStyle = t.emphasisStyle)) { append(text) }
            } else buildAnnotatedString { append(text) },
            modifier = Modifier.graphicsLayer {
                // Trace: progress 0 gives an offset of 1.05 × the text height, which places it
                // fully outside the clip with a 5% margin; progress 0.5 gives 0.525 × height.
                // Reading progress inside graphicsLayer updates only the layer on each frame.
                translationY = (1f - progress.value) * size.height * 1.05f
            },
            color = c.text, style = t.display(56.sp).copy(lineHeight = 53.sp, letterSpacing = (-0.025).em)
        )
    }
}

/** Animated TV: line-drawn frame, rotating plate, cross-fading slides. */
@Composable
private fun AnimatedTv(modifier: Modifier = Modifier) {
    val c = ScreenAds.colors
    val draw = remember { Animatable(0f) }
    val boot = remember { Animatable(0f) }
    // The frame traces from 100 ms to 1500 ms, with an easing that starts slowly and lands softly.
    LaunchedEffect(Unit) { draw.animateTo(1f, tween(1400, delayMillis = 100, easing = CubicBezierEasing(0.6f, 0f, 0.2f, 1f))) }
    // The screen boots from 1100 ms to 2000 ms, overlapping the last 400 ms of the frame trace.
    LaunchedEffect(Unit) { boot.animateTo(1f, tween(900, delayMillis = 1100, easing = EaseOutSoft)) }

    val inf = rememberInfiniteTransition(label = "tv")
    // One full linear turn every 40 seconds, shared by both plates so the spin continues through
    // the cross-fade.
    val spin = inf.animateFloat(0f, 360f, infiniteRepeatable(tween(40000, easing = LinearEasing)), label = "rotation")
    // The start and end values are both 0 because the keyframes define every value. alt stays 0
    // until 3600 ms, rises to 1 by 4000, holds until 7600 and returns to 0 by 8000. Each slide is
    // therefore fully visible for about 3.6 s, with 400 ms cross-fades between them.
    val alt = inf.animateFloat(0f, 0f, infiniteRepeatable(
        keyframes { durationMillis = 8000
            0f at 0; 0f at 3600; 1f at 4000; 1f at 7600; 0f at 8000
        }, RepeatMode.Restart), label = "alternance")

    val ink = c.text
    Box(modifier.size(170.dp, 302.dp).semantics { contentDescription = "Une télévision affiche le plat du jour" }) {
        Canvas(Modifier.fillMaxSize()) {
            // The rectangle is inset 2 dp so the 2 dp stroke, centred on the path, stays inside
            // the canvas.
            val path = Path().apply {
                addRoundRect(RoundRect(
                    2.dp.toPx(), 2.dp.toPx(), size.width - 2.dp.toPx(), size.height - 2.dp.toPx(),
                    CornerRadius(4.dp.toPx())))
            }
            val measure = PathMeasure().apply { setPath(path, false) }
            val partial = Path()
            // Copies only the first fraction of the perimeter: at draw 0.5 half the outline is
            // stroked. The partial path is rebuilt on every draw pass.
            measure.getSegment(0f, measure.length * draw.value, partial, true)
            drawPath(partial, color = ink, style = Stroke(2.dp.toPx()))
        }
        // screen content
        Box(
            Modifier.fillMaxSize().padding(8.dp).graphicsLayer {
                alpha = boot.value
                // Trace: boot 0 gives scale 1.06 and boot 1 gives 1.0, so the screen shrinks
                // slightly into place while it fades in.
                val s = 1.06f - 0.06f * boot.value
                scaleX = s; scaleY = s
            }.clip(RoundedCornerShape(2.dp))
        ) {
            // slide A
            Column(Modifier.fillMaxSize().graphicsLayer { alpha = 1f - alt.value }
                .background(Color(0xFF0E0E0E))) {
                // A 150 dp image band; the text column below gets the rest of the 286 dp inner
                // height left after the 8 dp padding on each side.
                Box(Modifier.fillMaxWidth().height(150.dp)
                    .background(Brush.radialGradient(listOf(Color(0xFF5A3A26), Color(0xFF1E130C)))),
                    contentAlignment = Alignment.Center) {
                    // The first two colors fill the rim and the food gradient; the third colors
                    // the food edge.
                    Plate(110, Color(0xFFF4F1EA), Color(0xFFF0C27A), Color(0xFFC98A3E), spin.value)
                }
                Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("PLAT DU JOUR", color = Color(0xFFC9A45C), fontSize = 6.sp,
                        fontFamily = Fonts.InterTight, letterSpacing = 0.3.em)
                    Text("Bouchée à la reine", modifier = Modifier.padding(vertical = 4.dp),
                        color = Color(0xFFF2EBDD), fontSize = 20.sp, fontFamily = Fonts.InstrumentSerif)
                    Text("18,50 €", color = Color(0xFFC9A45C), fontSize = 12.sp, fontFamily = Fonts.InterTight)
                }
            }
            // slide B
            Column(Modifier.fillMaxSize().graphicsLayer { alpha = alt.value }
                .background(Color(0xFFF3E9DA)), verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally) {
                // Same size and spin as slide A's plate, so only the colors change during the
                // cross-fade.
                Plate(110, Color(0xFFFFFFFF), Color(0xFF4A2C1E), Color(0xFF6B4330), spin.value)
                Text("Mousse au chocolat", modifier = Modifier.padding(top = 10.dp, bottom = 8.dp),
                    color = Color(0xFF1E4D6B), fontSize = 22.sp, fontFamily = Fonts.InstrumentSerif)
                Box(Modifier.clip(RoundedCornerShape(50)).background(Color(0xFF1E4D6B))
                    .padding(horizontal = 10.dp, vertical = 3.dp)) {
                    Text("7,00 €", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                        fontFamily = Fonts.InterTight)
                }
            }
        }
    }
}

/** Plate seen from above, rotated by [rotation] degrees. */
@Composable
fun Plate(sizeDp: Int, rim: Color, center: Color, edge: Color, rotation: Float) {
    // Rotation is applied before shadow, clip and background, so the rim gradient and every drawn
    // circle turn together.
    Box(
        Modifier.size(sizeDp.dp).graphicsLayer { rotationZ = rotation }
            .shadow(16.dp, CircleShape).clip(CircleShape)
            .background(Brush.radialGradient(
                0.0f to rim, 0.86f to rim, 0.87f to rim.copy(alpha = 0.85f), 1.0f to Color(0xFFD6D0C4)
            )),
        contentAlignment = Alignment.Center
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // The gradient's centre and radius match the disc's, so the centre-to-edge blend spans
            // exactly the drawn disc. For a 110 dp plate the radius is about 26.4 dp.
            drawCircle(
                Brush.radialGradient(listOf(center, edge), center = Offset(size.width * 0.46f, size.height * 0.44f),
                    radius = size.minDimension * 0.24f),
                radius = size.minDimension * 0.24f,
                center = Offset(size.width * 0.46f, size.height * 0.44f)
            )
            // The garnish circles sit off-centre with fixed colors; because their positions are
            // not symmetric about the plate centre, the rotation is visible.
            drawCircle(Color(0xFF6B3E1E), radius = size.minDimension * 0.08f,
                center = Offset(size.width * 0.62f, size.height * 0.60f))
            drawCircle(Color(0xFF7FA05B), radius = size.minDimension * 0.04f,
                center = Offset(size.width * 0.63f, size.height * 0.35f))
            drawCircle(Color(0xFFF6EEDC), radius = size.minDimension * 0.07f,
                center = Offset(size.width * 0.35f, size.height * 0.63f))
        }
    }
}
