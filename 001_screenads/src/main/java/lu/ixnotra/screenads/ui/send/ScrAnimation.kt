package lu.ixnotra.screenads.ui.send

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import lu.ixnotra.screenads.ui.theme.EaseOutSoft

internal suspend fun animateScr(scr: Animatable<Float, AnimationVector1D>) {
    // Positional order is duration then delay, so it waits 950 ms and then runs 1000 ms.
    scr.animateTo(1f, tween(1000, 950, EaseOutSoft))
}
