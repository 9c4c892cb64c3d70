package lu.ixnotra.screenads.ui.send

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween

/** Pops in with an overshooting curve. */
internal suspend fun animateBadge(badge: Animatable<Float, AnimationVector1D>) {
    // The 1.4 control point pushes values past 1f, so anything reading this value must tolerate
    // overshoot.
    badge.animateTo(1f, tween(500, 1600, CubicBezierEasing(0.2f, 0.8f, 0.2f, 1.4f)))
}
