package lu.ixnotra.screenads.ui.send

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import lu.ixnotra.screenads.ui.theme.easeOutSoft

internal suspend fun sendScreenButtonsFade(
    failed: Boolean,
    buttons: Animatable<Float, AnimationVector1D>,
) {
    // Only on failure; buttons reach 1f over 500 ms, otherwise stay unchanged.
    if (failed) buttons.animateTo(1f, tween(500, easing = easeOutSoft))
}
