package lu.ixnotra.screenads.domain

import lu.ixnotra.screenads.data.DaypartModel
import lu.ixnotra.screenads.data.Dish
import lu.ixnotra.screenads.data.Screen
import lu.ixnotra.screenads.data.SlideLayout
import lu.ixnotra.screenads.data.SlideModel
import lu.ixnotra.screenads.device.Daypart
import lu.ixnotra.screenads.device.Transition

/**
 * Calcule le [PlaylistPlan] d'un écran à partir de la programmation
 * (plage horaire × jour de semaine → listes de slides, ordre préservé),
 * en ne gardant que les slides « publiables » :
 *
 *  - une carte plat-du-moment / promo / grille doit avoir au moins un
 *    plat référencé encore en vente — si tous sont sold-out, la slide est
 *    ÉCARTÉE ;
 *  - une liste garde ses plats en vente ; si tous sont sold-out
 *    mais qu'un footer non vide existe, la slide reste ; vide complet → écartée.
 *
 * Une programmation sans aucune slide valide produit un plan vide.
 */
object PlaylistBuilder {

    fun plan(
        screen: Screen,
        dayparts: List<DaypartModel>,
        openDays: List<Int>,
        slides: List<SlideModel>,
        dishes: List<Dish>,
    ): PlaylistPlan {
        val slideById = slides.associateBy { it.id }
        val dishById = dishes.associateBy { it.id }
        val dps = ArrayList<Daypart>()
        // Keeps first-seen order across dayparts and lists a slide shared by several dayparts only
        // once.
        val referenced = LinkedHashSet<String>()
        for (dp in dayparts) {
            // Repeated slide IDs keep their first position, and IDs with no matching slide are
            // dropped.
            val ids = (screen.program[dp.id] ?: emptyList())
                .distinct()
                .filter { id ->
                    val s = slideById[id] ?: return@filter false
                    isPublishable(s, dishById)
                }
            // A daypart with no open day or no publishable slide is left out of the plan.
            val days = dp.days.filter { it in openDays }.distinct().sorted()
            if (ids.isEmpty() || days.isEmpty()) continue
            dps += Daypart(
                id = dp.id, name = dp.name, days = days,
                start = dp.start, end = dp.end, slideIds = ids,
            )
            referenced += ids
        }
        return PlaylistPlan(
            dayparts = dps,
            fallbackSlideIds = referenced.toList(),
            slideIds = referenced.toList(),
        )
    }

    /** Une slide publiable a du contenu réel à afficher (cf. règle sold-out). */
    fun isPublishable(slide: SlideModel, dishById: Map<String, Dish>): Boolean {
        // A dish ID with no matching dish counts the same as a sold-out dish.
        val available = slide.dishIds.mapNotNull { dishById[it] }.filterNot { it.soldOut }
        return when (slide.layout) {
            SlideLayout.FEATURED, SlideLayout.PROMO, SlideLayout.GRID ->
                available.isNotEmpty()
            SlideLayout.LIST ->
                available.isNotEmpty() || !slide.footer.isNullOrBlank()
        }
    }

    /**
     * Transition effective d'une slide : slide > écran > thème,
     * normalisée sur l'ensemble des transitions reconnues.
     */
    fun effectiveTransition(slide: SlideModel, screen: Screen, themeTransition: String): Transition {
        // The first non-null value wins. An unrecognised slide value becomes fade and does not
        // fall back to the screen or theme value.
        val type = normalizeTransition(slide.transition ?: screen.transition ?: themeTransition)
        return Transition(type, transitionDuration(type))
    }

    /**
     * Clamped to 3 to 120 seconds: 1_500 becomes 3_000, and 200_000 becomes 120_000.
     */
    fun effectiveDuration(slide: SlideModel, screen: Screen): Int =
        (slide.durationMs ?: screen.slideDurationMs).coerceIn(3_000, 120_000)

    /** Transitions reconnues. */
    private val TRANSITIONS = setOf("fade", "slide", "zoom", "wipe", "curtain", "none")

    /** Inconnu ou null → fade. */
    fun normalizeTransition(t: String?): String = if (t != null && t in TRANSITIONS) t else "fade"

    /**
     * Zoom, wipe, curtain and any other type get 1_100 ms.
     */
    fun transitionDuration(type: String): Int = when (type) {
        "none" -> 0
        "slide" -> 1_000
        "fade" -> 1_000
        else -> 1_100
    }

    /** Écrans dont la programmation contient une slide référençant [dishId]. */
    fun screensShowingDish(dishId: String, screens: List<Screen>, slides: List<SlideModel>): List<Screen> {
        // Matches on the slide's dish IDs only. Sold-out state and publishability are not checked
        // here.
        val affected = slides.filter { dishId in it.dishIds }.map { it.id }.toSet()
        return screens.filter { s -> s.program.values.any { it.any { id -> id in affected } } }
    }
}
