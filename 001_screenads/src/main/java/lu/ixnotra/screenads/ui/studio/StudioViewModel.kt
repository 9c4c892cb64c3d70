/*
 * Runs a background studio. The establishment logo is loaded once to derive a palette. The trimmed
 * description is sent to the AI for background ideas and, separately, for a custom theme, and
 * every result lands in one StudioUi state flow. generate starts the idea request, and on page 0
 * it also starts the custom-theme request, each with its own loading flag. applyIdea and
 * applyCustom turn the chosen TvTheme into a stored CustomTheme and point this screen at it. Each
 * coroutine runs in viewModelScope; cancellation is rethrown, while other failures become null or
 * a user message.
 */
package lu.ixnotra.screenads.ui.studio

import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import lu.ixnotra.screenads.AppContainer
import lu.ixnotra.screenads.ai.BackgroundIdea
import lu.ixnotra.screenads.data.BackgroundModel
import lu.ixnotra.screenads.data.CUSTOM_THEME_PREFIX
import lu.ixnotra.screenads.data.CustomTheme
import lu.ixnotra.screenads.domain.toModel
import lu.ixnotra.screenads.domain.toUserMessage
import lu.ixnotra.screenads.render.BackgroundSpec
import lu.ixnotra.screenads.render.FontId
import lu.ixnotra.screenads.render.Palette
import lu.ixnotra.screenads.render.TransitionType
import lu.ixnotra.screenads.render.TvTheme

/**
 * Générateur de fonds du restaurateur. On décrit son établissement, l'IA propose
 * des idées de fonds, le restaurateur les parcourt en aperçu, puis applique à un
 * écran précis. Une idée appliquée devient un `CustomTheme`.
 */
class StudioViewModel(private val c: AppContainer, private val screenId: String) : ViewModel() {

    /**
     * The initial description comes from the stored establishment, so a description saved earlier
     * triggers generation from init.
     */
    private val _ui = MutableStateFlow(
        StudioUi(description = c.repository.current.establishment.description),
    )
    val ui: StateFlow<StudioUi> = _ui.asStateFlow()

    /** Palette extraite du logo (une fois) : ancre les propositions à la charte. */
    private var logoPalette: Palette? = null

    init {
        viewModelScope.launch {
            val logo = c.photos.load(c.repository.current.establishment.logoPath, 512)
            // A missing logo or a failed palette extraction leaves logoPalette null, and ideas are
            // then requested without a palette.
            logoPalette = logo?.let {
                try {
                    c.ai.paletteFromImage(it)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    null
                }
            }
            // Description déjà connue (réglages) → propositions tout de suite.
            if (_ui.value.description.isNotBlank()) generate()
        }
    }

    /**
     * Input is capped at 200 characters: a 250-character paste keeps only its first 200.
     */
    fun onDescription(v: String) = _ui.update { it.copy(description = v.take(200)) }

    /** Génère les idées de fonds à partir de la description. [page]>0 = nouvelles idées. */
    fun generate(page: Int = 0) {
        // The description is trimmed here, so whitespace alone counts as blank and only sets a
        // hint message without starting any request.
        val desc = _ui.value.description.trim()
        if (desc.isBlank()) {
            _ui.update { it.copy(message = "Décrivez votre établissement en quelques mots : ambiance, couleurs, clientèle.") }
            return
        }
        // The page is stored before the request so that more() counts on from it even if this
        // request fails.
        _ui.update { it.copy(page = page, loading = true, message = null) }
        viewModelScope.launch {
            // The description is saved before the AI call, so it persists even when the call
            // fails.
            c.repository.updateEstablishment { it.copy(description = desc) }
            val result = try {
                Result.success(c.ai.backgroundIdeas(desc, logoPalette, count = 3, page = page))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }
            result
                .onSuccess { ideas ->
                    _ui.update {
                        // Each new batch resets the selection to the first idea; an empty list
                        // also leaves 0, which applyIdea then ignores through getOrNull.
                        it.copy(loading = false, ideas = ideas, selected = 0,
                            message = if (ideas.isEmpty()) "Pas d'idée pour cette description. Essayez d'autres mots." else null)
                    }
                }
                .onFailure { e -> _ui.update { it.copy(loading = false, message = e.toUserMessage("Idées de fonds")) } }
        }
        // En parallèle, un thème « sur mesure ». Non bloquant : s'affiche quand il
        // arrive, page 0 uniquement.
        if (page == 0) suggestCustom(desc)
    }

    /** Thème sur mesure proposé par l'IA. */
    private fun suggestCustom(desc: String) {
        _ui.update { it.copy(customLoading = true) }
        viewModelScope.launch {
            // The logo is loaded again here rather than reusing the palette from init, because
            // suggestTheme takes the image itself.
            val logo = c.photos.load(c.repository.current.establishment.logoPath, 512)
            val custom = try {
                c.ai.suggestTheme(desc, logo)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                null
            }
            // A failed suggestion writes null, which replaces any custom theme shown before.
            _ui.update { it.copy(custom = custom, customLoading = false) }
        }
    }

    /**
     * There is no bounds check; an out-of-range index only makes applyIdea do nothing.
     */
    fun select(i: Int) = _ui.update { it.copy(selected = i) }
    /** « D'autres fonds » : prochaines idées. */
    fun more() = generate(page = _ui.value.page + 1)
    fun dismiss() = _ui.update { it.copy(message = null) }

    /** Idée → thème de travail (aperçu et rendu). */
    fun themeOf(idea: BackgroundIdea): TvTheme = TvTheme(
        id = "${CUSTOM_THEME_PREFIX}studio-${idea.id}",
        name = idea.name,
        palette = idea.palette,
        titleFont = idea.titleFont,
        bodyFont = FontId.INTER,
        background = idea.background,
        transition = TransitionType.FADE,
    )

    /** Miniature de la toile pour la vignette d'idée. */
    fun thumbnail(spec: BackgroundSpec): Bitmap? =
        try {
            // Any render failure other than cancellation returns null, so a missing thumbnail
            // never breaks the list.
            c.render.background(spec, 216, 384)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        }

    /** Applique l'idée sélectionnée à l'écran du restaurateur (thème sur mesure). */
    fun applyIdea(onDone: () -> Unit) {
        val idea = _ui.value.ideas.getOrNull(_ui.value.selected) ?: return
        // The stored id depends only on the screen, so applying another idea replaces this
        // screen's earlier studio theme instead of adding one.
        save(themeOf(idea), "studio-${screenId}", idea.name, onDone)
    }

    /** Applique le thème « sur mesure » suggéré. */
    fun applyCustom(onDone: () -> Unit) {
        val custom = _ui.value.custom ?: return
        save(custom, "sur-mesure-${screenId}", "Sur mesure", onDone)
    }

    /**
     * Int.toLong sign-extends, so masking keeps the low 32 bits: 0xFF112233 becomes 4279312947,
     * not a negative number. Photo backgrounds are stored as a solid colour taken from the
     * palette's background.
     */
    private fun save(t: TvTheme, id: String, name: String, onDone: () -> Unit) {
        // Couleurs ARGB stockées en Long non signé.
        val model = when (val bg = t.background) {
            is BackgroundSpec.Solid -> BackgroundModel.Solid(bg.color.toLong() and 0xFFFFFFFFL)
            is BackgroundSpec.Gradient -> BackgroundModel.Gradient(
                bg.colors.map { it.toLong() and 0xFFFFFFFFL }, bg.angleDeg)
            is BackgroundSpec.Procedural -> BackgroundModel.Procedural(bg.kind.name, bg.seed)
            is BackgroundSpec.Photo -> BackgroundModel.Solid(t.palette.background.toLong() and 0xFFFFFFFFL)
        }
        _ui.update { it.copy(applying = true) }
        viewModelScope.launch {
            // The theme is upserted before the screen is updated, so the screen's new themeId
            // refers to a theme that is already stored.
            c.repository.upsertCustomTheme(
                CustomTheme(
                    id = id,
                    name = name,
                    palette = t.palette.toModel(),
                    titleFont = t.titleFont.name,
                    bodyFont = t.bodyFont.name,
                    background = model,
                    transition = t.transition.wire,
                    uppercaseTitles = t.uppercaseTitles,
                ),
            )
            c.repository.updateScreen(screenId) {
                // Any lastPublishedAt above 1 drops to 1; values of 1 or below stay unchanged.
                it.copy(themeId = "$CUSTOM_THEME_PREFIX$id", lastPublishedAt = it.lastPublishedAt.coerceAtMost(1L))
            }
            _ui.update { it.copy(applying = false) }
            // onDone runs only after both writes and the reset of applying, inside the coroutine.
            onDone()
        }
    }
}
