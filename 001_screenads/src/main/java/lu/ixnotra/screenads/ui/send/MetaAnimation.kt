package lu.ixnotra.screenads.ui.send

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import lu.ixnotra.screenads.ui.theme.EaseOutSoft

internal suspend fun animateMeta(meta: Animatable<Float, AnimationVector1D>) {
    // Ends 2800 ms after the call: a 2100 ms delay plus a 700 ms run.
    meta.animateTo(1f, tween(700, 2100, EaseOutSoft))
}
