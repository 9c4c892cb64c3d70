package lu.ixnotra.screenads.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/**
 * State of a slideshow: the current and previous slide indexes, plus the
 * transition and progress-bar animations.
 */
class SlideshowState {
    /**
     * Index of the slide on screen; starts at the first slide.
     */
    var current by mutableIntStateOf(0)
    /**
     * -1 means there is no earlier slide to transition from.
     */
    var previous by mutableIntStateOf(-1)

    /** Transition progress from `previous` to `current`; starts settled at 1. */
    val transition = Animatable(1f)

    /** Progress bar of the current slide; starts at 0. */
    val bar = Animatable(0f)
}
