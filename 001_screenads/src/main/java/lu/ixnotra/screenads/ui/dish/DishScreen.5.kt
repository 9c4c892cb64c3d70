/*
 * Renders a full-screen dish hero over a warm radial-gradient backdrop, showing either a cropped
 * photo or a drawn plate placeholder, and cross-fades when the photo arrives. One infinite
 * transition drives a slow back-and-forth zoom that both branches share. A one-shot fade shapes
 * only the placeholder's entrance. When busy is true, a translucent scrim with a spinner is drawn
 * over whichever branch is showing.
 */
package lu.ixnotra.screenads.ui.dish

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import lu.ixnotra.screenads.ui.components.rememberPhoto
import lu.ixnotra.screenads.ui.splash.Plate
import lu.ixnotra.screenads.ui.theme.EaseOutSoft

/**
 * Shows the dish photo with a slow zoom, or a drawn plate fading in while there is no
 * photo, with a loading indicator on top while busy.
 */
@Composable
private fun PhotoHero(path: String, busy: Boolean) {
    // A null result selects the drawn-plate branch below; once it turns non-null, the Crossfade
    // swaps to the photo over 500 ms.
    val photo = rememberPhoto(path, 1200)

    val infinite = rememberInfiniteTransition(label = "kb")
    // The value runs from 0 to 1 over 12 s and then reverses, so one full zoom cycle takes 24 s,
    // eased at both ends.
    val kbScale = infinite.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(12000, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "kb"
    )

    val fade = remember { Animatable(0f) }
    // Keyed on Unit, this runs once when the composable enters composition, so later changes to
    // busy or the photo do not replay the entrance.
    LaunchedEffect(Unit) { fade.animateTo(1f, tween(1000, easing = EaseOutSoft)) }

    Box(
        Modifier
            .fillMaxSize()
            .background(
                Brush.radialGradient(
                    listOf(
                        Color(0xFF5A3A26),
                        Color(0xFF1E130C)
                    )
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        // Crossfade entre la photo et l'assiette dessinée (pas d'écran noir)
        androidx.compose.animation.Crossfade(
            targetState = photo,
            animationSpec = tween(500),
            label = "photo"
        ) { bmp ->
            if (bmp != null) {
                Image(
                    bitmap = bmp.asImageBitmap(),
                    contentDescription = "Photo du plat",
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            // At the peak kbScale of 1 the photo is drawn at 1.08 times its size;
                            // with Crop, the zoom only pushes edges further off-screen. Reading
                            // the value inside graphicsLayer updates the layer each frame without
                            // recomposing.
                            val s = 1f + kbScale.value * 0.08f
                            scaleX = s; scaleY = s
                        },
                    contentScale = ContentScale.Crop
                )
            } else {
                // Pas de photo : assiette dessinée animée en attendant
                Box(Modifier.fillMaxSize(), Alignment.Center) {
                    Box(
                        Modifier.graphicsLayer {
                            // Scale is the zoom factor (up to 1.12) times the entrance factor (0.9
                            // rising to 1.0). For example, with fade at 0.5 and kbScale at 1, the
                            // result is 1.12 × 0.95 = 1.064.
                            scaleX = (1f + kbScale.value * 0.12f) * (0.9f + fade.value * 0.1f)
                            scaleY = (0.9f + fade.value * 0.1f) * (1f + kbScale.value * 0.12f)
                            alpha = fade.value
                            // The plate sways up to 6 degrees in step with the zoom.
                            rotationZ = kbScale.value * 6f
                        },
                        contentAlignment = Alignment.TopStart
                    ) {
                        Plate(
                            230,
                            Color(0xFFF4F1EA),
                            Color(0xFFF0C27A),
                            Color(0xFFC98A3E),
                            0f
                        )
                    }
                }
            }
        }

        // Indicateur de chargement discret par-dessus
        if (busy) {
            // This is declared after the Crossfade, so it draws on top and dims either the photo
            // or the plate.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color(0x660C0C0D)),
                contentAlignment = Alignment.Center
            ) {
                androidx.compose.material3.CircularProgressIndicator(
                    color = Color(0xFFF5F3EE),
                    strokeWidth = 2.dp
                )
            }
        }
    }
}
