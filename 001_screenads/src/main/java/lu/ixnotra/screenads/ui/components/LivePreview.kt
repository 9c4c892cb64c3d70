package lu.ixnotra.screenads.ui.components

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import lu.ixnotra.screenads.ui.theme.ScreenAds
import lu.ixnotra.screenads.ui.theme.EaseOutSoft

// Live preview of what's on the screens. One slide at a time is shown, transitioned in over
// the previous one; a thin progress bar per slide times the rotation. Transitions are
// approximated with transforms/clips/alpha.

@Composable
fun rememberSlideshowState(): SlideshowState = remember { SlideshowState() }

/**
 * Rotates [count] slides forever: each slide shows for [holdMs], then transitions in over
 * the previous one with the slide's own transition ([transitionOf]). [slide] renders one slide
 * by index. Restarts from the top (fresh timing) whenever [count] or [restartKey] changes.
 */
@Composable
fun LiveSlideshow(
    state: SlideshowState,
    count: Int,
    modifier: Modifier = Modifier,
    holdMs: Int = 3_000,
    restartKey: Any? = null,
    transitionOf: (Int) -> String,
    slide: @Composable (Int) -> Unit,
) {
    LaunchedEffect(count, restartKey) {
        state.current = 0
        state.previous = -1
        state.transition.snapTo(1f)
        state.bar.snapTo(0f)
        // With no slides, the loop never starts and nothing is drawn.
        if (count == 0) return@LaunchedEffect
        while (true) {
            state.bar.snapTo(0f)
            state.bar.animateTo(1f, tween(holdMs, easing = LinearEasing))
            if (count >= 2) {
                state.previous = state.current
                // Wraps around; with count 3, slide 2 is followed by slide 0, and every bar
                // empties again.
                state.current = (state.current + 1) % count
                // The incoming slide's segment starts empty while it transitions in.
                state.bar.snapTo(0f)
                // The transition restarts from 0 so the incoming slide begins fully hidden or
                // offset.
                state.transition.snapTo(0f)
                state.transition.animateTo(1f, specFor(transitionOf(state.current)))
                // Clearing previous stops the outgoing slide from being composed during the hold.
                state.previous = -1
            } else {
                delay(10) // single slide: nothing to transition to
            }
        }
    }

    val t = state.transition.value
    val cur = state.current
    val prev = state.previous
    Box(modifier.clipToBounds(), contentAlignment = Alignment.TopStart) {
        // previous is -1 outside transitions, and may be stale for a frame after count changes, so
        // the range check covers both.
        if (prev in 0 until count) key("prev-$prev") {
            // The outgoing slide uses the incoming slide's transition type, so both halves of one
            // transition always match.
            Box(Modifier.fillMaxSize().outgoing(transitionOf(cur), t), contentAlignment = Alignment.TopStart) {
                slide(prev)
            }
        }
        // Right after count shrinks, composition can run before the effect resets current, so an
        // out-of-range index is skipped.
        if (cur < count) key("cur-$cur") {
            Box(
                Modifier.fillMaxSize().incoming(transitionOf(cur), if (prev >= 0) t else 1f),
                contentAlignment = Alignment.TopStart,
            ) {
                slide(cur)
            }
        }
    }
}

/** Segmented progress bar: filled segments for the played slides, a growing one for the current. */
@Composable
fun SlideshowBars(state: SlideshowState, count: Int, modifier: Modifier = Modifier) {
    val colors = ScreenAds.colors
    val bar = state.bar.value
    Row(modifier, Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
        for (i in 0 until count) {
            Box(Modifier.weight(1f).height(2.dp).background(colors.line)) {
                val frac = when {
                    i < state.current -> 1f
                    i == state.current -> bar
                    else -> 0f
                }
                Box(Modifier.fillMaxHeight().fillMaxWidth(frac).background(colors.text))
            }
        }
    }
}

// ── transition approximations ────────────────────────────────────────────────────────────

private val slideEase = CubicBezierEasing(0.75f, 0f, 0.2f, 1f)

private fun specFor(type: String): TweenSpec<Float> = when (type) {
    "none" -> tween(1)
    "fade" -> tween(1200)
    "slide" -> tween(1000, easing = slideEase)
    "zoom" -> tween(1200, easing = EaseOutSoft)
    else -> tween(1100, easing = slideEase)
}

private fun Modifier.incoming(type: String, p: Float): Modifier = when (type) {
    "none" -> this
    "slide" -> this.graphicsLayer { translationX = (1f - p) * size.width }
    "zoom" -> this.graphicsLayer {
        // Scale runs from 1.25 at p=0 down to 1 at p=1.
        val s = 1.25f - 0.25f * p
        scaleX = s; scaleY = s; alpha = p
    }
    "curtain" -> this.drawWithContent { // opens from the center outwards
        // With width 400 and p=0.5, the visible band runs from 100 to 300.
        val left = size.width / 2f * (1f - p)
        val right = size.width / 2f * (1f + p)
        clipRect(left = left, right = right) { this@drawWithContent.drawContent() }
    }
    "wipe" -> this.drawWithContent { // sweeps up from the bottom
        clipRect(top = size.height * (1f - p)) { this@drawWithContent.drawContent() }
    }
    else -> this.graphicsLayer { alpha = p } // fade, also for unknown types
}

// Only slide and zoom move the outgoing slide; other transitions leave it in place.
private fun Modifier.outgoing(type: String, p: Float): Modifier = when (type) {
    "slide" -> this.graphicsLayer {
        // At p=1 the slide sits shifted left by 35% of its width, at alpha 0.25.
        translationX = -0.35f * p * size.width
        alpha = 1f - p * 0.75f
    }
    "zoom" -> this.graphicsLayer {
        val s = 1f - 0.1f * p
        scaleX = s; scaleY = s; alpha = 1f - p
    }
    else -> this
}
