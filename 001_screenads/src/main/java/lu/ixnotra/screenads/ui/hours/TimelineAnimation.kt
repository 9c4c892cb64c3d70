/*
 * Runs a staggered entrance animation that moves a timeline item's progress to 1 using a custom
 * easing curve.
 */
package lu.ixnotra.screenads.ui.hours

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import lu.ixnotra.screenads.ui.theme.EaseMask

suspend fun animateTimelineItem(
    animatable: Animatable<Float, AnimationVector1D>,
    index: Int
) {
    // Each index waits 150 ms longer, so index 2 starts after 650 ms and reaches 1 at 1550 ms,
    // when this call returns.
    animatable.animateTo(
        targetValue = 1f,
        animationSpec = tween(
            durationMillis = 900,
            delayMillis = 350 + index * 150,
            easing = EaseMask
        )
    )
}
