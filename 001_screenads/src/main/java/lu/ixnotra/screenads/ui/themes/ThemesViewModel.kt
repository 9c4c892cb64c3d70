package lu.ixnotra.screenads.ui.themes

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlin.math.min
import kotlinx.coroutines.launch
import lu.ixnotra.screenads.AppContainer
import lu.ixnotra.screenads.data.AppData
import lu.ixnotra.screenads.render.TvTheme

class ThemesViewModel(private val c: AppContainer, val screenId: String) : ViewModel() {

    /**
     * Read from the repository on every access, while themes and initialIndex are computed once,
     * when the view model is built.
     */
    val data: AppData get() = c.repository.current

    /** Thèmes du catalogue (intégrés, puis personnalisés). */
    val themes: List<TvTheme> = c.catalog.builtIn() +
        data.customThemes.map { c.catalog.toTvTheme(it) }

    /** Index du thème actuellement utilisé par l'écran (défaut : premier). */
    val initialIndex: Int = themes.indexOfFirst { it.id == data.screens.firstOrNull { s -> s.id == screenId }?.themeId }
        .coerceAtLeast(0)

    val fromRenderer get() = c.catalog.isFromRenderer

    /** Applique un thème à l'écran (lastPublishedAt ramené à 1 au plus),
     *  puis appelle onDone. */
    fun apply(theme: TvTheme, onDone: () -> Unit) {
        viewModelScope.launch {
            // min keeps 0 unchanged and lowers any larger value to 1, so 5000 becomes 1.
            c.repository.updateScreen(screenId) { it.copy(themeId = theme.id, lastPublishedAt = min(it.lastPublishedAt, 1L)) }
            onDone()
        }
    }
}
