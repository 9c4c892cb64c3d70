package lu.ixnotra.screenads.ui.send

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun animateCheck(check: Animatable<Float, AnimationVector1D>) {
    // No easing is given, so FastOutSlowInEasing applies; it ends 2300 ms after the call.
    check.animateTo(1f, tween(400, 1900))
}
