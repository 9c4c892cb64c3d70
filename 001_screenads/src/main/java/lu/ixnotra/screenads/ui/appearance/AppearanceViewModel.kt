/*
 * Exposes the stored appearance prefs as a StateFlow and writes theme and follow-system changes
 * back to AppearanceStore from viewModelScope coroutines.
 */
package lu.ixnotra.screenads.ui.appearance

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import lu.ixnotra.screenads.data.AppearancePrefs
import lu.ixnotra.screenads.data.AppearanceStore
import lu.ixnotra.screenads.ui.theme.AppThemes

class AppearanceViewModel(
    private val store: AppearanceStore,
) : ViewModel() {

    /** The current appearance prefs. */
    val prefs: StateFlow<AppearancePrefs> = store.prefs
        .stateIn(viewModelScope, SharingStarted.Eagerly, AppearancePrefs())

    /** Picking a theme switches to manual (turning off follow-system) and persists. */
    fun pick(id: String) {
        viewModelScope.launch {
            // prefs.value holds the AppearancePrefs() default until the store's first emission, so
            // a very early pick sees that default value.
            if (prefs.value.followSystem) store.setFollowSystem(false)
            store.setTheme(AppThemes.byId(id).id)
        }
    }

    fun setFollowSystem(v: Boolean) {
        viewModelScope.launch { store.setFollowSystem(v) }
    }
}
