package lu.ixnotra.screenads.ui.send

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Starts all seven animations at once in the receiver scope and returns without waiting for them.
 * Cancelling that scope stops every one still running.
 */
internal suspend fun CoroutineScope.sendScreenAnimations(
    fly: Animatable<Float, AnimationVector1D>,
    scr: Animatable<Float, AnimationVector1D>,
    badge: Animatable<Float, AnimationVector1D>,
    check: Animatable<Float, AnimationVector1D>,
    title: Animatable<Float, AnimationVector1D>,
    meta: Animatable<Float, AnimationVector1D>,
    buttons: Animatable<Float, AnimationVector1D>,
) {
    launch { flyAnimation(fly) }
    launch { scrAnimation(scr) }
    launch { badgeAnimation(badge) }
    launch { checkAnimation(check) }
    launch { titleAnimation(title) }
    launch { metaAnimation(meta) }
    launch { buttonsAnimation(buttons) }
}
