/*
 * Backs a dish editing screen. It keeps one editable draft in a StateFlow together with busy
 * flags, a price error flag and a single user message. The draft is built once from the
 * repository's current data, or left empty when no slide matches. The field handlers cut text to
 * fixed lengths. The photo and AI actions run in viewModelScope, turn failures into messages and
 * rethrow cancellation. buildModels turns the draft into a Dish and SlideModel pair: previewData
 * merges it into a copy of the data in memory, while save writes it and can add the slide to a
 * screen's program.
 */
package lu.ixnotra.screenads.ui.dish

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDateTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import lu.ixnotra.screenads.AppContainer
import lu.ixnotra.screenads.ai.Categories
import lu.ixnotra.screenads.data.AppData
import lu.ixnotra.screenads.data.Dish
import lu.ixnotra.screenads.data.Repository
import lu.ixnotra.screenads.data.SlideLayout
import lu.ixnotra.screenads.data.SlideModel
import lu.ixnotra.screenads.domain.Dayparts
import lu.ixnotra.screenads.domain.Prices
import lu.ixnotra.screenads.domain.toUserMessage

class DishViewModel(
    private val c: AppContainer,
    private val screenId: String?,
    private val daypartId: String?,
    slideId: String?,
) : ViewModel() {

    /**
     * load runs during construction, so it reads whatever repository.current holds at that moment.
     */
    private val _ui = MutableStateFlow(DishUi(draft = load(slideId)))
    val ui: StateFlow<DishUi> = _ui.asStateFlow()

    val data: AppData get() = c.repository.current

    private fun load(slideId: String?): DishDraft {
        val data = c.repository.current
        // A null or unknown slideId gives a default DishDraft with no link to existing data.
        val slide = data.slides.firstOrNull { it.id == slideId } ?: return DishDraft()
        // The featured dish is the first of the slide's dish ids that still resolves; ids with no
        // matching dish are skipped.
        val dish = slide.dishIds.firstNotNullOfOrNull { id -> data.dishes.firstOrNull { it.id == id } }
        return DishDraft(
            dishId = dish?.id ?: Repository.newId(),
            slideId = slide.id,
            title = dish?.title ?: slide.name,
            description = dish?.description ?: "",
            priceText = dish?.priceCents?.let(Prices::format) ?: "",
            showPrice = dish?.showPrice ?: true,
            category = dish?.category,
            categoryTouched = true, // Ne jamais écraser le choix chargé
            photoPath = dish?.photoPath,
            photoEnhanced = dish?.photoPath != null,
            layout = slide.layout,
            otherDishIds = slide.dishIds.drop(1),
            heading = slide.heading ?: "",
            promoBadge = slide.promoBadge ?: "−20 %",
            bandText = slide.bandText ?: "",
            editing = true,
        )
    }

    /**
     * MutableStateFlow.update may call its lambda more than once under concurrent updates, so f
     * can be re-evaluated.
     */
    private fun edit(f: (DishDraft) -> DishDraft) = _ui.update { it.copy(draft = f(it.draft)) }

    fun onTitle(v: String) = edit { d ->
        // Catégorie proposée au fil de la saisie, tant que le gérant n'a pas choisi
        val cat = if (d.categoryTouched) d.category else (
            try {
                c.ai.guessCategory(v)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                null
            }
            ) ?: d.category
        // The guess uses the full input, but only the first 60 characters are stored.
        d.copy(title = v.take(60), category = cat)
    }

    fun onDescription(v: String) = edit { it.copy(description = v.take(140)) }

    fun onPrice(v: String) {
        edit { it.copy(priceText = v.take(12)) }
        // Each keystroke clears the price error, which only onPriceDone or save set again.
        _ui.update { it.copy(priceError = false) }
    }

    /** Normalise le prix au format d'affichage, ou signale un prix illisible. */
    fun onPriceDone() {
        val d = _ui.value.draft
        // A blank price is accepted as "no price" and is not an error.
        if (d.priceText.isBlank()) return
        val cents = Prices.parse(d.priceText)
        if (cents != null) {
            // A readable price is rewritten into its formatted form, so the field shows the value
            // that will be stored.
            edit { it.copy(priceText = Prices.format(cents)) }
            return
        }
        _ui.update { it.copy(priceError = true) }
    }

    fun onShowPrice(v: Boolean) = edit { it.copy(showPrice = v) }

    fun cycleCategory() = edit { d ->
        val i = CATEGORIES.indexOf(d.category)
        val next = if (i == CATEGORIES.lastIndex) null else CATEGORIES[i + 1]
        d.copy(category = next, categoryTouched = true)
    }

    fun onLayout(l: SlideLayout) = edit { it.copy(layout = l) }

    fun toggleOther(id: String) = edit { d ->
        d.copy(
            otherDishIds = if (id in d.otherDishIds) d.otherDishIds - id else d.otherDishIds + id,
        )
    }

    fun onHeading(v: String) = edit { it.copy(heading = v.take(40)) }
    fun onBadge(v: String) = edit { it.copy(promoBadge = v.take(10)) }
    fun onBand(v: String) = edit { it.copy(bandText = v.take(40)) }

    fun dismiss() = _ui.update { it.copy(message = null) }

    // ---- Photo : améliorer via l'IA, ou garder la photo brute -----------------------------

    fun onPhoto(uri: Uri) {
        // The busy flag is set before the coroutine starts, so the UI reacts at once and an older
        // message is cleared.
        _ui.update { it.copy(photoBusy = true, message = null) }
        viewModelScope.launch {
            val raw = c.photos.decode(uri, 2048)
            if (raw == null) {
                _ui.update { it.copy(photoBusy = false, message = "Impossible de lire cette photo. Essayez-en une autre.") }
                return@launch
            }
            // A failed enhancement does not stop the flow: the raw image is saved instead, and the
            // Result is kept to set photoEnhanced and the notice.
            val improved = try {
                Result.success(c.ai.enhance(raw, 0.5625f))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }
            val saved = try {
                c.photos.save(improved.getOrNull() ?: raw, "plat")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                _ui.update { it.copy(photoBusy = false, message = e.toUserMessage("Enregistrement de la photo")) }
                return@launch
            }
            // The draft is updated before photoBusy is cleared, so the UI never shows an idle
            // state with the old photo.
            edit { it.copy(photoPath = saved, photoEnhanced = improved.isSuccess) }
            _ui.update {
                it.copy(
                    photoBusy = false,
                    message = if (improved.isFailure) "Photo gardée telle quelle : la retouche automatique n'est pas disponible." else null,
                )
            }
        }
    }

    /** Retire la photo du brouillon ; le plat retombe sur l'assiette dessinée. */
    fun removePhoto() = edit { it.copy(photoPath = null, photoEnhanced = false) }

    /** Détourage de la photo du plat. */
    fun removeBackground() {
        val path = _ui.value.draft.photoPath ?: return
        _ui.update { it.copy(photoBusy = true, message = null) }
        viewModelScope.launch {
            val source = c.photos.load(path, 2048)
            // An unreadable stored photo and a failing or null cutout end in the same "not
            // available" message.
            val cut = source?.let {
                try {
                    c.ai.removeBackground(it)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    null
                }
            } ?: run {
                _ui.update { it.copy(photoBusy = false, message = "Le détourage n'est pas disponible sur ce téléphone.") }
                return@launch
            }
            val saved = try {
                c.photos.save(cut, "plat-detoure")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                _ui.update { it.copy(photoBusy = false, message = e.toUserMessage("Enregistrement de la photo")) }
                return@launch
            }
            // photoEnhanced is left as it was; only the path changes to the cutout file.
            edit { it.copy(photoPath = saved) }
            _ui.update { it.copy(photoBusy = false) }
        }
    }

    // ---- Texte généré --------------------------------------------------------------------

    fun writeWithAi() {
        // The title is read once, so edits made while the request runs do not change what is sent.
        val title = _ui.value.draft.title
        if (title.isBlank()) {
            _ui.update { it.copy(message = "Écrivez d'abord le nom du plat.") }
            return
        }
        _ui.update { it.copy(aiBusy = true, message = null) }
        viewModelScope.launch {
            val result = try {
                Result.success(c.ai.describeDish(title))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }
            result
                .onSuccess { text ->
                    if (!text.isNullOrBlank()) edit { it.copy(description = text) }
                    else _ui.update { it.copy(message = "Pas d'idée pour ce plat : écrivez la description vous-même.") }
                }
                .onFailure { e ->
                    _ui.update { it.copy(message = e.toUserMessage("Rédaction")) }
                }
            // aiBusy is cleared after either the success or the failure branch has run.
            _ui.update { it.copy(aiBusy = false) }
        }
    }

    // ---- Construction du modèle -----------------------------------------------------------

    fun buildModels(now: Long = System.currentTimeMillis()): Pair<Dish, SlideModel> {
        val d = _ui.value.draft
        // The stored dish is read only to carry over soldOut, which this editor never changes.
        val existing = c.repository.current.dishes.firstOrNull { it.id == d.dishId }
        val dish = Dish(
            id = d.dishId,
            title = d.title.trim().ifBlank { "Plat sans nom" },
            description = d.description.trim(),
            priceCents = Prices.parse(d.priceText),
            showPrice = d.showPrice,
            category = d.category,
            photoPath = d.photoPath,
            soldOut = existing?.soldOut ?: false,
            updatedAt = now,
        )
        val current = c.repository.current.slides.firstOrNull { it.id == d.slideId }
        val isListLayout = d.layout == SlideLayout.LIST || d.layout == SlideLayout.GRID
        // Copying an existing slide keeps the fields not set here; only a new slide starts from
        // SlideModel defaults.
        val slide = (current ?: SlideModel(id = d.slideId, name = dish.title)).copy(
            name = when {
                // For a LIST or GRID slide, the name is the heading, then the category, then the
                // title. For example, a blank heading with category null gives the dish title.
                isListLayout -> d.heading.ifBlank { dish.category ?: dish.title }
                else -> dish.title
            },
            layout = d.layout,
            // Le plat mis en avant reste toujours en tête du slide
            dishIds = listOf(dish.id) + if (isListLayout) d.otherDishIds.filter { it != dish.id } else emptyList(),
            heading = d.heading.takeIf { it.isNotBlank() },
            kicker = current?.kicker ?: if (d.layout == SlideLayout.FEATURED) "PLAT DU JOUR" else null,
            bandText = d.bandText.takeIf { it.isNotBlank() },
            promoBadge = if (d.layout == SlideLayout.PROMO) d.promoBadge.takeIf { it.isNotBlank() } else null,
            showPrices = d.showPrice,
            updatedAt = now,
        )
        return dish to slide
    }

    /** Données pour l'aperçu : n'écrit rien, ne touche pas au stockage. */
    fun previewData(): Pair<AppData, SlideModel> {
        // A fixed timestamp makes the preview independent of the clock.
        val (dish, slide) = buildModels(now = 0L)
        val data = c.repository.current
        // Any entry with the same id is replaced and the new one is appended at the end; nothing
        // is written to storage.
        val dishes = data.dishes.filter { it.id != dish.id } + dish
        val slides = data.slides.filter { it.id != slide.id } + slide
        return data.copy(dishes = dishes, slides = slides) to slide
    }

    fun save(onSaved: (screenId: String?, slideId: String) -> Unit) {
        val d = _ui.value.draft
        // These checks repeat the rules of onPriceDone so that an unreadable price cannot be saved
        // silently.
        if (d.title.isBlank()) {
            _ui.update { it.copy(message = "Donnez un titre au plat.") }
            return
        }
        if (d.priceText.isNotBlank() && Prices.parse(d.priceText) == null) {
            _ui.update { it.copy(message = "Prix illisible : écrivez par exemple 18,50.", priceError = true) }
            return
        }
        _ui.update { it.copy(saving = true) }
        viewModelScope.launch {
            // The draft is read when the coroutine runs, not at the moment save was called.
            val (dish, slide) = buildModels()
            c.repository.upsertDish(dish)
            c.repository.upsertSlide(slide)
            // Ajout au programme de l'écran : créneau demandé, sinon créneau en cours, sinon le premier
            if (screenId != null) {
                val data = c.repository.current
                val dp = daypartId
                    ?: Dayparts.current(data.dayparts, data.openDays, LocalDateTime.now())?.id
                    ?: data.dayparts.firstOrNull()?.id
                if (dp != null) c.repository.addToProgram(screenId, dp, slide.id)
            }
            // saving is cleared before the callback, so a caller that navigates away leaves no
            // busy state behind.
            _ui.update { it.copy(saving = false) }
            onSaved(screenId, slide.id)
        }
    }
}

/** Categories de plats proposees. */
val CATEGORIES = listOf(Categories.ENTREES, Categories.PLATS, Categories.DESSERTS, Categories.BOISSONS)
