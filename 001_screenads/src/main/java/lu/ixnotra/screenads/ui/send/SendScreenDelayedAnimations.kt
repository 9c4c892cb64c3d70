package lu.ixnotra.screenads.ui.send

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.coroutineScope

internal suspend fun sendScreenDelayedAnimations(
    done: Boolean,
    fly: Animatable<Float, AnimationVector1D>,
    scr: Animatable<Float, AnimationVector1D>,
    badge: Animatable<Float, AnimationVector1D>,
    check: Animatable<Float, AnimationVector1D>,
    title: Animatable<Float, AnimationVector1D>,
    meta: Animatable<Float, AnimationVector1D>,
    buttons: Animatable<Float, AnimationVector1D>,
) {
    // When not done, nothing animates and all seven values keep their current state.
    if (!done) return
    // Suspends until every launched animation finishes. A failure in one cancels the rest.
    coroutineScope {
        sendScreenAnimations(fly, scr, badge, check, title, meta, buttons)
    }
}
