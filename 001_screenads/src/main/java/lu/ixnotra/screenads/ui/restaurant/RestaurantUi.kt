package lu.ixnotra.screenads.ui.restaurant

import java.time.LocalDateTime

import lu.ixnotra.screenads.data.AppData
import lu.ixnotra.screenads.data.DaypartModel
import lu.ixnotra.screenads.data.Dish
import lu.ixnotra.screenads.data.Screen
import lu.ixnotra.screenads.domain.Dayparts
import lu.ixnotra.screenads.domain.PublishState

data class RestaurantUi(
    val data: AppData = AppData(),
    val publish: Map<String, PublishState> = emptyMap(),
    val now: LocalDateTime = LocalDateTime.now(),
    val message: String? = null,
    val messageIsError: Boolean = false,
) {
    /**
     * Recomputed on each read, but now is fixed at construction, so the daypart moves only when a
     * copy sets a new now.
     */
    val currentDaypart: DaypartModel? get() = Dayparts.current(data.dayparts, data.openDays, now)
    val onlineCount: Int get() = data.screens.count { it.status.online }

    /**
     * All dishes, ordered so that dishes on slides programmed on any screen come
     * first, then by category (uncategorized last) and title.
     */
    val dishesForToggle: List<Dish>
        get() {
            // A slide counts as on screen when any program list of any screen holds its id.
            val onScreen = data.slides
                .filter { s -> data.screens.any { sc -> sc.program.values.any { it.contains(s.id) } } }
                .flatMap { it.dishIds }.toSet()
            // false sorts before true, so on-screen dishes lead; "~" sorts after ordinary letters,
            // putting uncategorized last.
            return data.dishes.sortedWith(
                compareBy({ it.id !in onScreen }, { it.category ?: "~" }, { it.title })
            )
        }

    /**
     * Whether the screen has changes not yet published: false without a token or
     * with an empty program, true if it was never published, otherwise true when a
     * programmed slide or one of its dishes was updated after the last publish.
     */
    fun hasPending(screen: Screen): Boolean {
        if (screen.token == null) return false
        val shown = screen.program.values.flatten().toSet()
        if (shown.isEmpty()) return false
        // Zero means never published, so any programmed content is pending.
        if (screen.lastPublishedAt == 0L) return true
        val slides = data.slides.filter { it.id in shown }
        val dishIds = slides.flatMap { it.dishIds }.toSet()
        // Only dishes on this screen's programmed slides are compared.
        return slides.any { it.updatedAt > screen.lastPublishedAt } ||
            data.dishes.any { it.id in dishIds && it.updatedAt > screen.lastPublishedAt }
    }
}
