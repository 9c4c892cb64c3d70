package lu.ixnotra.screenads.ui.send

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import lu.ixnotra.screenads.ui.theme.EaseMask

internal suspend fun animateTitle(title: Animatable<Float, AnimationVector1D>) {
    // Waits 1800 ms, then runs 900 ms, ending 2700 ms after the call.
    title.animateTo(1f, tween(900, 1800, EaseMask))
}
