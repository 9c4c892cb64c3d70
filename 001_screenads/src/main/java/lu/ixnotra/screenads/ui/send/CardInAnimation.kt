package lu.ixnotra.screenads.ui.send

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import lu.ixnotra.screenads.ui.theme.EaseOutSoft

internal suspend fun animateCardIn(cardIn: Animatable<Float, AnimationVector1D>) {
    // Runs from the current value, so if it is already 1f nothing visibly moves.
    cardIn.animateTo(1f, tween(600, easing = EaseOutSoft))
}
