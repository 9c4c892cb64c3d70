/*
 * Wraps Compose state holders so the dish screen's data is read and the photo URI written through
 * private functions.
 */
package lu.ixnotra.screenads.ui.dish

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Accessors for the state values read and written by the dish screen's composables.
private fun currentDishUi(state: State<DishUi>): DishUi = state.value

private fun setPhotoUri(state: MutableState<Uri?>, uri: Uri?) {
    // A null uri clears the stored photo, and the write recomposes readers of this state.
    state.value = uri
}

private fun currentProgress(state: State<Float>): Float = state.value
