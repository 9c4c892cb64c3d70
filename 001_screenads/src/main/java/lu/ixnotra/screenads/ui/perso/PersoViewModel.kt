/*
 * Builds the screen personalisation editor and saves its result as a custom theme. The starting
 * theme and the screen found by id seed a PersoUi state holding palette choices, title font,
 * transition and slide seconds. A background coroutine may append a palette taken from the
 * establishment logo. The pick and set methods change that state, currentTheme turns it into a
 * TvTheme, and apply stores that theme and points the screen at it.
 */
package lu.ixnotra.screenads.ui.perso

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import lu.ixnotra.screenads.AppContainer
import lu.ixnotra.screenads.data.BackgroundModel
import lu.ixnotra.screenads.data.CUSTOM_THEME_PREFIX
import lu.ixnotra.screenads.data.CustomTheme
import lu.ixnotra.screenads.data.Screen
import lu.ixnotra.screenads.domain.toModel
import lu.ixnotra.screenads.render.BackgroundSpec
import lu.ixnotra.screenads.render.FontId
import lu.ixnotra.screenads.render.TransitionType
import lu.ixnotra.screenads.render.TvTheme

class PersoViewModel(
    private val c: AppContainer,
    private val screenId: String,
    baseThemeId: String?,
) : ViewModel() {

    /**
     * Read once at construction; null when no screen has this id, and the code below then falls
     * back to defaults.
     */
    val screen: Screen? = c.repository.current.screens.firstOrNull { it.id == screenId }

    // Thème de départ : celui passé en paramètre, sinon celui de l'écran.
    private val base: TvTheme = c.catalog.resolve(baseThemeId ?: screen?.themeId, c.repository.current.customThemes)

    private val _ui = MutableStateFlow(
        run {
            // Les palettes prédéfinies, avec en tête celle du thème de départ, sans doublon de palette.
            val predefined = c.catalog.builtIn().map { PaletteChoice(it.name, it.palette, it.background) }
            // distinctBy keeps the first of equal palettes, so the starting theme stays at index 0
            // and a built-in with the same palette is dropped.
            val palettes = (listOf(PaletteChoice(base.name, base.palette, base.background)) + predefined)
                .distinctBy { it.palette }
            PersoUi(
                palettes = palettes,
                font = base.titleFont,
                transition = screen?.transition ?: base.transition.wire,
                seconds = ((screen?.slideDurationMs ?: 10_000) / 1000),
            )
        },
    )
    val ui: StateFlow<PersoUi> = _ui.asStateFlow()

    init {
        // Ajoute la palette tirée du logo à la fin de la liste.
        viewModelScope.launch {
            // Without a loadable logo, the list stays unchanged.
            val logo = c.photos.load(c.repository.current.establishment.logoPath, maxDim = 512) ?: return@launch
            val result = try {
                Result.success(c.ai.paletteFromImage(logo))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }
            result.onSuccess { logoPalette ->
                _ui.update {
                    // Appending at the end keeps the indices of palettes already shown, and the
                    // one already picked, valid.
                    it.copy(palettes = it.palettes + PaletteChoice("Mon logo", logoPalette, null))
                }
            }
        }
    }

    /**
     * The index is not checked here; currentTheme falls back to the first palette when it is out
     * of range.
     */
    fun pickPalette(i: Int) = _ui.update { it.copy(palette = i) }
    fun pickFont(f: FontId) = _ui.update { it.copy(font = f) }
    fun pickTransition(t: String) = _ui.update { it.copy(transition = t) }
    fun setSeconds(s: Int) = _ui.update { it.copy(seconds = s) }

    /** Thème résultant des préférences. */
    fun currentTheme(): TvTheme {
        val s = _ui.value
        val choice = s.palettes.getOrElse(s.palette) { s.palettes.first() }
        // This id equals the themeId that apply gives the screen: "perso:" plus "ecran-$screenId".
        return TvTheme(
            id = "${CUSTOM_THEME_PREFIX}ecran-$screenId",
            name = "Mon thème",
            palette = choice.palette,
            titleFont = s.font,
            bodyFont = base.bodyFont,
            // L'arrière-plan accompagne la palette choisie ; sinon, uni de sa couleur.
            background = choice.background ?: BackgroundSpec.Solid(choice.palette.background),
            transition = TransitionType.fromWire(s.transition),
            uppercaseTitles = s.font == FontId.ARCHIVO_BLACK,
        )
    }

    fun apply(onDone: () -> Unit) {
        // One snapshot is used throughout, so picks made while the coroutine runs do not mix into
        // the saved theme.
        val s = _ui.value
        val theme = currentTheme()
        val bgModel: BackgroundModel = when (val bg = theme.background) {
            is BackgroundSpec.Solid -> BackgroundModel.Solid(bg.color.toLong() and 0xFFFFFFFFL)
            is BackgroundSpec.Gradient -> BackgroundModel.Gradient(bg.colors.map { it.toLong() and 0xFFFFFFFFL }, bg.angleDeg)
            is BackgroundSpec.Procedural -> BackgroundModel.Procedural(bg.kind.name, bg.seed)
            // Un fond photo n'est pas enregistré : on garde la couleur de fond de la palette.
            is BackgroundSpec.Photo -> BackgroundModel.Solid(theme.palette.background.toLong() and 0xFFFFFFFFL)
        }
        viewModelScope.launch {
            val custom = CustomTheme(
                id = "ecran-$screenId",
                name = "Mon thème · ${screen?.name ?: "écran"}",
                palette = theme.palette.toModel(),
                titleFont = theme.titleFont.name,
                bodyFont = theme.bodyFont.name,
                background = bgModel,
                transition = s.transition,
                uppercaseTitles = theme.uppercaseTitles,
            )
            // The custom theme is stored before the screen is updated to refer to it.
            c.repository.upsertCustomTheme(custom)
            c.repository.updateScreen(screenId) {
                it.copy(
                    themeId = "$CUSTOM_THEME_PREFIX${custom.id}",
                    slideDurationMs = s.seconds * 1000,
                    transition = s.transition,
                    lastPublishedAt = it.lastPublishedAt.coerceAtMost(1L),
                )
            }
            // Runs only after both repository calls return, on the ViewModel's scope.
            onDone()
        }
    }
}
