package lu.ixnotra.screenads.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import lu.ixnotra.screenads.ui.theme.EaseOutSoft
import lu.ixnotra.screenads.ui.theme.ScreenAds

/** A 1dp full-width rule. */
@Composable
fun Hairline(modifier: Modifier = Modifier, color: Color = ScreenAds.colors.line) {
    Box(modifier.fillMaxWidth().height(1.dp).background(color))
}

/**
 * The frame of every screen: the theme's background, clear of the system bars and the keyboard
 * (the app draws edge to edge), with the given paddings and [spacing] between children.
 */
@Composable
fun ScreenColumn(
    modifier: Modifier = Modifier,
    topPadding: Dp = 24.dp,
    bottomPadding: Dp = 16.dp,
    spacing: Dp = 0.dp,
    horizontalPadding: Dp = 24.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(ScreenAds.colors.bg)
            .systemBarsPadding()
            .imePadding()
            .padding(start = horizontalPadding, end = horizontalPadding, top = topPadding, bottom = bottomPadding),
        verticalArrangement = Arrangement.spacedBy(spacing),
        content = content,
    )
}

/**
 * Entrance of a block: it fades in and rises 24dp with [EaseOutSoft], once, when first composed,
 * [delayMs] after the screen appears.
 */
@Composable
fun Modifier.enterUp(delayMs: Int = 0): Modifier {
    val progress = remember { Animatable(0f) }
    LaunchedEffect(Unit) { progress.animateTo(1f, tween(520, delayMillis = delayMs, easing = EaseOutSoft)) }
    val lift = with(LocalDensity.current) { 24.dp.toPx() }
    // Read in the layer block, so the animation redraws without recomposing.
    return graphicsLayer {
        alpha = progress.value
        translationY = (1f - progress.value) * lift
    }
}

/** Caps a block at a comfortable reading width on tablets and in landscape. */
fun Modifier.readableWidth(): Modifier = widthIn(max = 560.dp)
