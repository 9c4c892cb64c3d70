package lu.ixnotra.screenads.ui.send

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import lu.ixnotra.screenads.ui.theme.EaseOutSoft

internal suspend fun animateButtons(buttons: Animatable<Float, AnimationVector1D>) {
    // Ends 3000 ms after the call, the latest end of any tween here.
    buttons.animateTo(1f, tween(700, 2300, EaseOutSoft))
}
