package lu.ixnotra.screenads.ui.send

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween

internal suspend fun animateFly(fly: Animatable<Float, AnimationVector1D>) {
    // Waits 100 ms after the call, then runs 1000 ms, starting slowly and settling gently.
    fly.animateTo(1f, tween(1000, delayMillis = 100, easing = CubicBezierEasing(0.7f, 0f, 0.25f, 1f)))
}
