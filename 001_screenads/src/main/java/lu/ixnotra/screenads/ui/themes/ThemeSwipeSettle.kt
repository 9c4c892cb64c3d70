package lu.ixnotra.screenads.ui.themes

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope

/** Glisser d'un doigt : ramène le décalage à 0 et, au-delà de 60 px, bouge
 *  d'une carte dans le sens du glissé, en bouclant (modulo). */
internal fun ThemeSwipeSettle(
    n: Int,
    drag: MutableFloatState,
    index: MutableIntState,
): suspend CoroutineScope.(Float) -> Unit = {
    if (abs(drag.floatValue) > 60f) {
        // drag > 0 : vers la droite => thème précédent
        index.intValue = ((index.intValue + (if (drag.floatValue < 0f) 1 else -1)) + n) % n
    }
    drag.floatValue = 0f
}
