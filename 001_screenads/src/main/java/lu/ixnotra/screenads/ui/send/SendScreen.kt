/*
 * Shows the progress and outcome of sending one slide to one screen. SendScreen gets a
 * SendViewModel stored under a per-screen, per-slide key and collects its PublishState. It turns
 * that state into a set of Animatable progress values: an entrance on first composition, a
 * staggered success sequence, and a reveal of the action row on failure. Every position is given
 * for an 844 dp reference height and multiplied by a clamped scale. The replay button bumps a
 * counter used as a composition key, so all remembered animation state is discarded and runs
 * again.
 */
package lu.ixnotra.screenads.ui.send

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import java.util.Locale
import lu.ixnotra.screenads.AppContainer
import lu.ixnotra.screenads.ScreenAdsApp
import lu.ixnotra.screenads.domain.PublishState
import lu.ixnotra.screenads.ui.components.BackLink
import lu.ixnotra.screenads.ui.components.GhostButton
import lu.ixnotra.screenads.ui.components.PrimaryButton
import lu.ixnotra.screenads.ui.components.enterUp
import lu.ixnotra.screenads.ui.theme.EaseMask
import lu.ixnotra.screenads.ui.theme.EaseOutSoft
import lu.ixnotra.screenads.ui.components.SavedSlidePreview
import lu.ixnotra.screenads.ui.nav.SendRoute
import lu.ixnotra.screenads.ui.theme.ScreenAds

/**
 * Shown while a slide is sent to a screen: progress, success and failure.
 */
@Composable
fun SendScreen(route: SendRoute, onBackToScreen: () -> Unit, onAddAnother: () -> Unit) {
    // Both ids go into the ViewModel key, so each screen and slide pair gets its own instance in
    // the store, and asking again with the same pair returns the instance already there.
    val key = "envoi-${route.screenId}-${route.slideId}"
    val create = remember(route) {
        { container: AppContainer, _: SavedStateHandle -> SendViewModel(container, route.screenId, route.slideId) }
    }
    // The factory is rebuilt on each composition, but viewModel only calls it when no instance
    // exists yet under the key.
    val factory = viewModelFactory {
        initializer {
            // The cast throws if the application object is not a ScreenAdsApp.
            val app = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as ScreenAdsApp
            create(app.container, createSavedStateHandle())
        }
    }
    val vm = viewModel<SendViewModel>(key = key, factory = factory)
    // Each new PublishState emission recomposes this function, and done and failed below are
    // derived again from it.
    val state by vm.state.collectAsStateWithLifecycle()
    // Remembered outside the key block, so the counter survives the replay it triggers; everything
    // remembered inside the block does not.
    val slidePlayKey = remember { mutableIntStateOf(0) }
    val c = ScreenAds.colors

    // Changing the key replays every animation below.
    key(slidePlayKey.intValue) {
        BoxWithConstraints(
            Modifier
                .fillMaxSize()
                .background(c.bg)
        ) {
            // Layout is sized for an 844 dp tall screen and scaled to the available height.
            val scale = (maxHeight.value / 844f).coerceIn(0.75f, 1.2f)
            // At most one of these can be true; both are false while preparing or uploading.
            val done = state is PublishState.Done
            val failed = state is PublishState.Failed

            // Animation progress values, each going from 0 to 1.
            val entrance = remember { Animatable(0f) }
            val lift = remember { Animatable(0f) }
            val previewReveal = remember { Animatable(0f) }
            val circleScale = remember { Animatable(0f) }
            val checkDraw = remember { Animatable(0f) }
            val titleReveal = remember { Animatable(0f) }
            val summaryReveal = remember { Animatable(0f) }
            val buttonsReveal = remember { Animatable(0f) }

            // Keyed on Unit, so it runs once per key block instance, which means once more after
            // each replay.
            LaunchedEffect(Unit) { entrance.animateTo(1f, tween(600, easing = EaseOutSoft)) }
            // On success all seven steps start at once, each in its own coroutine; their tween
            // delays stagger them over about 3 s. If done turns false, the coroutine is cancelled
            // and the values stay where they stopped.
            LaunchedEffect(done) {
                if (done) {
                    // Waits 100 ms, then runs 1000 ms, starting slowly and settling gently.
                    launch { lift.animateTo(1f, tween(1000, delayMillis = 100, easing = CubicBezierEasing(0.7f, 0f, 0.25f, 1f))) }
                    // Positional order is duration then delay: it waits 950 ms, then runs 1000 ms.
                    launch { previewReveal.animateTo(1f, tween(1000, 950, EaseOutSoft)) }
                    // The 1.4 control point overshoots past 1f, so the badge pops in.
                    launch { circleScale.animateTo(1f, tween(500, 1600, CubicBezierEasing(0.2f, 0.8f, 0.2f, 1.4f))) }
                    // No easing is given, so the tween's default easing applies. The stroke starts
                    // at 1900 ms while the badge is still scaling (1600 to 2100 ms) and finishes
                    // at 2300 ms.
                    launch { checkDraw.animateTo(1f, tween(400, 1900)) }
                    // The title runs from 1800 to 2700 ms and the summary from 2100 to 2800 ms.
                    launch { titleReveal.animateTo(1f, tween(900, 1800, EaseMask)) }
                    launch { summaryReveal.animateTo(1f, tween(700, 2100, EaseOutSoft)) }
                    // Ends 3000 ms after the start, the latest of these steps.
                    launch { buttonsReveal.animateTo(1f, tween(700, 2300, EaseOutSoft)) }
                }
            }
            // On failure only the action row is revealed, over 500 ms. Lift, preview and badge
            // stay at 0. A retry hides the row again while its transfer runs.
            LaunchedEffect(failed) {
                // When a retry makes failed false, the row snaps back to hidden. When failed turns
                // into done, the snap is skipped and the success effect animates from wherever the
                // row already is.
                if (failed) buttonsReveal.animateTo(1f, tween(500, easing = EaseOutSoft))
                else if (!done) buttonsReveal.snapTo(0f)
            }

            // Screen frame; the slide fades in with a slight zoom-out once it has arrived.
            Box(
                Modifier
                    .align(Alignment.TopCenter)
                    .statusBarsPadding()
                    .padding(top = (60 * scale).dp)
                    .size(width = (160 * scale).dp, height = (284 * scale).dp)
                    .shadow(30.dp, RoundedCornerShape(2.dp))
                    .background(Color(0xFF1C1C1F), RoundedCornerShape(4.dp))
                    .padding(6.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(Color.Black)
            ) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            // Worked example: p = 0 gives alpha 0 at 1.2× scale, p = 0.5 gives
                            // 1.1×, and p = 1 gives full opacity at 1.0×.
                            val p = previewReveal.value
                            alpha = p
                            val s = 1.2f - 0.2f * p
                            scaleX = s
                            scaleY = s
                        }
                ) {
                    // While the slide is null, the frame shows only its black background.
                    val s = vm.slide
                    if (s != null) SavedSlidePreview(s, vm.screen, vm.data, Modifier.fillMaxSize(), 320)
                }
            }

            // Success check badge at the top-right corner of the screen frame.
            Box(
                Modifier
                    .align(Alignment.TopCenter)
                    .statusBarsPadding()
                    .padding(top = (42 * scale).dp)
                    .offset(x = ((160 * scale) / 2f - 6f).dp)
                    .size(40.dp)
                    .graphicsLayer {
                        // The badge scales about its center from circleScale, so it is invisible
                        // at 0 and briefly larger than 40 dp during the overshoot. At scale 1 the
                        // offset moves it 74 dp right of center, 6 dp inside the frame's 80 dp
                        // half width, and its top sits 18 dp above the frame.
                        scaleX = circleScale.value
                        scaleY = circleScale.value
                    }
                    .shadow(8.dp, CircleShape)
                    .clip(CircleShape)
                    .background(Color(0xFF3DDC84)),
                contentAlignment = Alignment.Center
            ) {
                // The check points are written on a 24-unit grid and multiplied by the canvas
                // size, so they stay proportional if the 20 dp size changes.
                Canvas(Modifier.size(20.dp)) {
                    val check = Path().apply {
                        moveTo(5 / 24f * size.width, 12.5f / 24f * size.height)
                        lineTo(9.5f / 24f * size.width, 17f / 24f * size.height)
                        lineTo(19 / 24f * size.width, 7.5f / 24f * size.height)
                    }
                    // Draw only the part of the check given by checkDraw.
                    val measure = PathMeasure()
                    // Passing false keeps the path open, so the measured length covers only the
                    // two strokes and no closing edge.
                    measure.setPath(check, false)
                    val drawn = Path()
                    // The strokes measure about 6.4 and 13.4 grid units. At checkDraw 0.5, about
                    // 9.9 units are drawn: the whole short stroke plus about 3.5 units of the long
                    // one. At 0 the segment is empty and nothing is drawn.
                    measure.getSegment(0f, measure.length * checkDraw.value, drawn, true)
                    // The width factor is 1 at the declared 20 dp size, so the stroke is 3 dp and
                    // grows in proportion with the canvas.
                    drawPath(
                        drawn, Color(0xFF0C0C0D),
                        style = Stroke(
                            width = 3.dp.toPx() * size.width / 20.dp.toPx(),
                            cap = StrokeCap.Round, join = StrokeJoin.Round
                        )
                    )
                }
            }

            // Dashed line between the phone slide and the screen: the dashes move while sending
            // and fade out once the send is done or has failed.
            val inf = rememberInfiniteTransition(label = "chemin")
            // dashOffset climbs linearly from 0 to 1 every 400 ms and then restarts at 0.
            val dashOffset = inf.animateFloat(0f, 1f, infiniteRepeatable(tween(400, easing = LinearEasing)), label = "tirets")
            // The line's opacity also follows entrance, so it fades in with the phone slide and
            // fades out over 400 ms when either outcome arrives.
            val lineAlpha = animateFloatAsState(if (done || failed) 0f else 1f, tween(400), label = "alphaChemin")
            Canvas(
                Modifier
                    .align(Alignment.TopCenter)
                    .statusBarsPadding()
                    .padding(top = (370 * scale).dp)
                    .width(2.dp)
                    .height((110 * scale).dp)
                    .graphicsLayer { alpha = lineAlpha.value * entrance.value }
            ) {
                // Dashed line via simple vertical strokes
                val dashPx = 10.dp.toPx()
                // Drawing starts one dash period above the top and shifts down by the offset. With
                // 10 px dashes and offset 0.5, segments cover −5..0, 5..10, and so on. Offset 1
                // gives the same on-screen pattern as offset 0, so the wrap from 1 back to 0 does
                // not jump.
                var y = -dashPx + dashOffset.value * dashPx
                while (y < size.height) {
                    // The stroke width equals the 2 dp canvas width, so each dash fills the whole
                    // column.
                    drawLine(c.accent, Offset(size.width / 2, y), Offset(size.width / 2, y + dashPx / 2), strokeWidth = size.width)
                    y += dashPx
                }
            }

            // At lift 1 the 120×213 slide scales by 1.33 to about 160×283, matching the frame. Its
            // center moves from 596.5 to 204.5, close to the frame center at 202 (all values ×
            // scale, in dp).
            val liftDistance = LocalDensity.current.run { (392 * scale).dp.toPx() }

            // Slide on the phone; once done it rises and grows into the screen frame, fading out at the end.
            Box(
                Modifier
                    .align(Alignment.TopCenter)
                    .statusBarsPadding()
                    .padding(top = (490 * scale).dp)
                    .size(width = (120 * scale).dp, height = (213 * scale).dp)
                    .graphicsLayer {
                        // Before the entrance finishes, the slide sits up to 30 dp lower. The lift
                        // then subtracts up to liftDistance to move it up.
                        translationY = (1f - entrance.value) * 30.dp.toPx() - lift.value * liftDistance
                        // The entrance takes the scale from 0.9 to 1.0, and the lift multiplies
                        // that by up to 1.33.
                        val s = (0.9f + 0.1f * entrance.value) * (1f + 0.33f * lift.value)
                        scaleX = s
                        scaleY = s
                        // The slide stays fully opaque until lift reaches 0.85, then fades
                        // linearly to 0. For example, lift 0.9 gives alpha 0.67.
                        alpha = entrance.value * (if (lift.value > 0.85f) (1f - lift.value) / 0.15f else 1f)
                    }
                    .shadow(20.dp, RoundedCornerShape(6.dp))
                    .clip(RoundedCornerShape(6.dp))
            ) {
                vm.slide?.let { SavedSlidePreview(it, vm.screen, vm.data, Modifier.fillMaxSize(), 240) }
            }

            // Result copy ("It's on the screen." / failure) or progress readout.
            Column(
                Modifier
                    .align(Alignment.TopStart)
                    .statusBarsPadding()
                    .padding(top = (400 * scale).dp)
                    .padding(horizontal = 24.dp)
                    .fillMaxWidth()
                    .semantics { liveRegion = LiveRegionMode.Polite }
            ) {
                // The state is copied into st so each branch can smart-cast it and read that
                // state's fields.
                when (val st = state) {
                    is PublishState.Done -> {
                        Column(
                            Modifier.semantics(mergeDescendants = true) {
                                heading()
                                // The merged description replaces the two separately animated
                                // lines with one spoken heading.
                                contentDescription = "C'est à l'écran."
                            }
                        ) {
                            // Both lines read the same titleReveal value, so they rise together.
                            MaskedLine("C'est à", titleReveal.value, accent = false)
                            MaskedLine("l'écran.", titleReveal.value, accent = true)
                        }
                        // The screen name falls back to a fixed label and is uppercased with
                        // French rules. Locale.FRENCH writes a comma decimal, so elapsedMs 2345
                        // becomes "2,3 S".
                        Text(
                            "${(vm.screen?.name ?: "ÉCRAN").uppercase(Locale.FRENCH)} · ${mega(st.totalBytes)} · ${String.format(Locale.FRENCH, "%.1f", st.elapsedMs / 1000f)} S",
                            modifier = Modifier
                                .padding(top = 14.dp)
                                .graphicsLayer {
                                    // Both summary texts share summaryReveal, so they fade and
                                    // rise 14 dp together.
                                    alpha = summaryReveal.value
                                    translationY = (1f - summaryReveal.value) * 14.dp.toPx()
                                },
                            color = c.muted, style = ScreenAds.type.mono(12.sp)
                        )
                        Text(
                            vm.summary(),
                            modifier = Modifier
                                .padding(top = 12.dp)
                                .graphicsLayer {
                                    alpha = summaryReveal.value
                                    translationY = (1f - summaryReveal.value) * 14.dp.toPx()
                                },
                            color = c.soft, style = ScreenAds.type.body
                        )
                    }
                    is PublishState.Failed -> {
                        // Only the second word takes the accent color and emphasis style.
                        val failureTitle = buildAnnotatedString {
                            append("Pas encore ")
                            withStyle(SpanStyle(color = c.accent, fontStyle = ScreenAds.type.emphasisStyle)) { append("envoyé.") }
                        }
                        Text(
                            failureTitle,
                            modifier = Modifier.enterUp(),
                            color = c.text,
                            style = ScreenAds.type.display(54.sp).copy(letterSpacing = (-0.025).em, lineHeight = 52.sp)
                        )
                        // The failure's own message appears between the title and the fixed
                        // reassurance line.
                        Text(
                            st.message,
                            modifier = Modifier
                                .padding(top = 14.dp)
                                .enterUp(150),
                            color = c.soft, style = ScreenAds.type.body
                        )
                        Text(
                            "Vos changements sont enregistrés sur le téléphone.",
                            modifier = Modifier
                                .padding(top = 8.dp)
                                .enterUp(250),
                            color = c.muted, style = ScreenAds.type.bodySmall
                        )
                    }
                    else -> {
                        // The slide counter shows the next one being prepared. With total 3 and
                        // done 1 it reads 2/3; with one slide, or once done reaches total, it
                        // shows the generic text.
                        val text = when (st) {
                            is PublishState.Preparing -> if (st.total > 1 && st.done < st.total) "Mise en scène des diapos ${st.done + 1}/${st.total}…" else "Mise en scène…"
                            is PublishState.Uploading -> "Envoi vers "
                            else -> "Préparation…"
                        }
                        Text(buildAnnotatedString {
                            append(text)
                            // Only while uploading is the bold screen name (or a fallback) and an
                            // ellipsis appended after the prefix.
                            if (st is PublishState.Uploading) {
                                withStyle(SpanStyle(color = c.text, fontWeight = FontWeight.SemiBold)) { append(vm.screen?.name ?: "l'écran") }
                                append("…")
                            }
                        }, color = c.soft, style = ScreenAds.type.body.copy(fontSize = 14.sp))
                        // Preparing fills the first quarter of the bar and uploading fills the
                        // rest. For example, 2 of 4 prepared gives 0.125, and an upload fraction
                        // of 0.5 gives 0.625. A total of 0 is treated as 1, so the division never
                        // hits zero.
                        val target = when (st) {
                            is PublishState.Uploading -> 0.25f + 0.75f * st.fraction
                            is PublishState.Preparing -> 0.25f * (st.done.toFloat() / st.total.coerceAtLeast(1))
                            else -> 0.02f
                        }
                        // The target is eased over 500 ms instead of jumping. This state lives
                        // only in this branch, so it is dropped once the outcome text replaces the
                        // progress readout.
                        val animated = animateFloatAsState(target, tween(500, easing = CubicBezierEasing(0.6f, 0f, 0.3f, 1f)), label = "barre")
                        Box(Modifier.padding(top = 10.dp).width(140.dp).height(2.dp).background(c.line)) {
                            // The fill width is the animated fraction of the 140 dp track.
                            Box(Modifier.fillMaxHeight().fillMaxWidth(animated.value).background(c.accent))
                        }
                    }
                }
            }

            // Action row — Rejouer / Ajouter un autre plat once a version is live; Retour / Réessayer
            // on failure; hidden while the transfer is in progress.
            Row(
                Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(horizontal = 24.dp, vertical = 20.dp)
                    .fillMaxWidth()
                    .graphicsLayer {
                        // The row is always laid out; only its opacity and a 14 dp rise follow
                        // buttonsReveal.
                        alpha = buttonsReveal.value
                        translationY = (1f - buttonsReveal.value) * 14.dp.toPx()
                    },
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // On failure the row shows going back and retrying; otherwise it shows replay and
                // adding another.
                if (failed) {
                    GhostButton("Retour", onBackToScreen)
                    // retry moves the state off Failed, which makes the effect above snap the row
                    // back to hidden.
                    PrimaryButton("Réessayer", { vm.retry() }, Modifier.weight(1f))
                } else {
                    // Bumping the counter rebuilds the key block. Since done is still true, the
                    // entrance and the whole success sequence run again from 0.
                    GhostButton("Rejouer", { slidePlayKey.intValue++ }, enabled = done)
                    // Enabled as soon as the row starts to appear, not only when done.
                    PrimaryButton(
                        "Ajouter un autre plat",
                        onAddAnother,
                        Modifier.weight(1f),
                        enabled = done || buttonsReveal.value > 0f,
                    )
                }
            }

            // The back link appears only on success and fades in with the action row.
            if (done) {
                // Back link to the screen (top-left of success state).
                val screenName = vm.screen?.name ?: "Écran"
                Box(
                    Modifier
                        .align(Alignment.TopStart)
                        .statusBarsPadding()
                        .padding(16.dp)
                        .graphicsLayer { alpha = buttonsReveal.value }
                ) {
                    BackLink(screenName, onBackToScreen)
                }
            }
        }
    }
}

/** One display line that slides up into its clipped box as [p] goes from 0 to 1. */
@Composable
private fun MaskedLine(text: String, p: Float, accent: Boolean) {
    val c = ScreenAds.colors
    val t = ScreenAds.type
    // The clip hides the text while it is pushed below the box, which creates the
    // rising-through-a-slit effect.
    Box(Modifier.clipToBounds()) {
        // At p = 0 the text is moved down 1.05 times its own height, 5% past the clip edge so
        // nothing shows. At p = 1 it sits in place.
        Text(
            buildAnnotatedString {
                // An accent line gets the accent color and emphasis style over its whole text.
                if (accent) withStyle(SpanStyle(color = c.accent, fontStyle = t.emphasisStyle)) { append(text) } else append(text)
            },
            modifier = Modifier
                .graphicsLayer { translationY = (1f - p) * size.height * 1.05f },
            color = c.text,
            style = t.display(54.sp).copy(letterSpacing = (-0.025).em, lineHeight = 52.sp),
        )
    }
}

/**
 * Below 100,000 bytes the size is shown in whole kilobytes with truncating division, so 45,678
 * becomes "45 KO" and 999 becomes "0 KO". From 100,000 up it shows megabytes with one decimal and
 * a French comma, so 100,000 becomes "0,1 MO" and 2,345,678 becomes "2,3 MO".
 */
private fun mega(bytes: Long): String =
    if (bytes < 100_000) "${bytes / 1000} KO" else String.format(Locale.FRENCH, "%.1f MO", bytes / 1_000_000f)
