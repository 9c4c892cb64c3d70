/*
 * Turns a menu photo into an editable list of dishes, then into stored dishes and list slides.
 * onPhoto decodes the image and asks the AI scanner for lines and items. It keeps the reading
 * phase visible for at least READING_MIN_MS, then publishes either the results or a failure
 * message in the single ScanUi flow. The user edits that list with update, remove and addEmpty.
 * create then saves each group's dishes and slides, and adds the slides to a program when a screen
 * and a daypart are known.
 */
package lu.ixnotra.screenads.ui.scan

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDateTime
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import lu.ixnotra.screenads.AppContainer
import lu.ixnotra.screenads.ai.MenuScanResult
import lu.ixnotra.screenads.data.Dish
import lu.ixnotra.screenads.data.Repository
import lu.ixnotra.screenads.data.SlideLayout
import lu.ixnotra.screenads.data.SlideModel
import lu.ixnotra.screenads.domain.Dayparts
import lu.ixnotra.screenads.domain.Prices
import lu.ixnotra.screenads.domain.toUserMessage

/**
 * screenId and daypartId may be null. Without a screen, slides are still created but are not added
 * to any program.
 */
class ScanViewModel(
    private val container: AppContainer,
    private val screenId: String?,
    private val daypartId: String?,
) : ViewModel() {

    /**
     * All screen state lives in this one flow, and each action changes it through update, which
     * copies the current value.
     */
    private val _ui = MutableStateFlow(ScanUi())
    val ui: StateFlow<ScanUi> = _ui.asStateFlow()

    /** La photo est choisie/prise : 1) lecture IA, 2) résultats. */
    fun onPhoto(uri: Uri) {
        viewModelScope.launch {
            // If decoding fails, only a message is set and the phase stays unchanged.
            val bitmap = container.photos.decode(uri, maxSidePx = 2400)
            if (bitmap == null) {
                _ui.update { s -> s.copy(message = "Impossible de lire cette photo.") }
                return@launch
            }
            // Earlier lines and items are cleared before reading, so a failed scan cannot show
            // results from a previous photo.
            _ui.update { s -> s.copy(phase = ScanPhase.READING, photo = bitmap, lines = emptyList(), items = emptyList(), message = null) }
            val start = System.currentTimeMillis()

            val result: Result<MenuScanResult> = try {
                Result.success(container.ai.scanMenu(bitmap))
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that cancelling viewModelScope stops the coroutine
                // instead of being reported as a failed read.
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }

            // La lecture dure au moins READING_MIN_MS.
            val elapsed = System.currentTimeMillis() - start
            // For example, a scan answering in 900 ms waits another 1700 ms, while one taking 3000
            // ms gives a negative value and no wait.
            val readingDuration = READING_MIN_MS - elapsed
            if (readingDuration > 0) delay(readingDuration)

            result.onSuccess { scan ->
                val items = scan.items.map {
                    ScanItem(
                        title = it.title,
                        priceText = it.price ?: "",
                        category = it.category,
                        needsReview = it.needsReview || it.price == null,
                    )
                }
                _ui.update { s ->
                    s.copy(
                        phase = ScanPhase.RESULTS,
                        lines = scan.lines,
                        items = items,
                        message = if (items.isEmpty()) "Aucun plat reconnu. Reprenez la photo bien à plat, avec plus de lumière, ou saisissez les plats à la main." else null,
                    )
                }
            }.onFailure { e ->
                _ui.update { s ->
                    s.copy(phase = ScanPhase.RESULTS, message = "Lecture automatique impossible : ${e.toUserMessage()} Saisissez les plats à la main ci-dessous.")
                }
            }
        }
    }

    /**
     * Replaces the item that has the same id and clears needsReview, because the user has now
     * checked it.
     */
    fun update(item: ScanItem) = _ui.update { s ->
        s.copy(items = s.items.map { if (it.id == item.id) item.copy(needsReview = false) else it })
    }

    fun remove(id: String) = _ui.update { s -> s.copy(items = s.items.filterNot { it.id == id }) }

    /** Ajout manuel d'un plat vide, à relire. */
    fun addEmpty() = _ui.update { s ->
        s.copy(
            phase = ScanPhase.RESULTS,
            items = s.items + ScanItem(title = "", priceText = "", category = s.items.lastOrNull()?.category, needsReview = true),
        )
    }

    /**
     * Drops the photo, items and message by starting from a fresh ScanUi.
     */
    fun restart() = _ui.update { ScanUi() }

    fun dismiss() = _ui.update { s -> s.copy(message = null) }

    fun onCameraUnavailable() = _ui.update { s -> s.copy(message = "L'appareil photo ne s'ouvre pas. Choisissez une photo dans la galerie.") }

    fun create(onDone: () -> Unit) {
        // Groups are read once here, before launching, so edits made while creating are not saved.
        val groups = _ui.value.groups
        // With nothing to create, report it and leave creating unset.
        if (groups.isEmpty()) {
            _ui.update { s -> s.copy(message = "Aucun plat à créer.") }
            return
        }
        _ui.update { s -> s.copy(creating = true) }
        viewModelScope.launch {
            val now = System.currentTimeMillis()
            val current = container.repository.current
            // Uses the explicit daypartId first, otherwise the daypart current now given the open
            // days, otherwise the first configured one. It is null when none exist.
            val todayDaypartId = daypartId
                ?: Dayparts.current(current.dayparts, current.openDays, LocalDateTime.now())?.id
                ?: current.dayparts.firstOrNull()?.id

            groups.forEach { (category, items) ->
                val dishes = items.map { item ->
                    val title = item.title.trim()
                    // A dish with the same title, ignoring case, is reused with its id, so its
                    // price and category are updated rather than duplicated.
                    val existing = container.repository.current.dishes.firstOrNull {
                        it.title.equals(title, ignoreCase = true)
                    }
                    // An empty or unparsable price keeps the existing dish's price, and a new dish
                    // gets null.
                    val price = Prices.parse(item.priceText) ?: existing?.priceCents
                    (existing ?: Dish(id = Repository.newId(), title = title))
                        .copy(priceCents = price, category = item.category ?: existing?.category, updatedAt = now)
                }
                dishes.forEach { container.repository.upsertDish(it) }

                // Diapos par rubrique (8 plats max par diapo).
                dishes.chunked(8).forEachIndexed { index, chunk ->
                    val slide = SlideModel(
                        id = Repository.newId(),
                        name = if (index == 0) category else "$category (${index + 1})",
                        layout = SlideLayout.LIST,
                        dishIds = chunk.map { it.id },
                        updatedAt = now,
                    )
                    // Each chunk becomes its own slide. For example, 19 dishes in Plats give
                    // Plats, Plats (2) and Plats (3), holding 8, 8 and 3 dishes.
                    container.repository.upsertSlide(slide)
                    if (screenId != null && todayDaypartId != null) {
                        container.repository.addToProgram(screenId, todayDaypartId, slide.id)
                    }
                }
            }
            _ui.update { s -> s.copy(creating = false) }
            // onDone runs only after every group is written and creating is cleared.
            onDone()
        }
    }

    private companion object {
        /**
         * Minimum time in milliseconds that the reading phase stays on screen.
         */
        const val READING_MIN_MS = 2600L
    }
}

/** Maps a category to a short upper-case label. */
fun shortCategory(c: String?): String = when (c?.lowercase()) {
    "entrees", "entrées", "entrée" -> "ENTRÉE"
    "plat", "plats" -> "PLAT"
    "desserts", "dessert" -> "DESSERT"
    "boisson", "boissons" -> "BOISSON"
    // Matching is done on the lowercased name, so "Plats" gives "PLAT". Other names are
    // upper-cased and cut to 8 characters, so "Boissons chaudes" gives "BOISSONS".
    null -> "—"
    else -> c!!.uppercase().take(8)
}
