package lu.ixnotra.screenads.data

import kotlinx.serialization.Serializable

/**
 * Top-level structural model — one instance = one establishment.
 * Every field has a default, so missing keys decode to defaults.
 */
@Serializable
data class AppData(
    val version: Int = 1,
    val establishment: Establishment = Establishment(),
    val screens: List<Screen> = emptyList(),
    val dishes: List<Dish> = emptyList(),
    val slides: List<SlideModel> = emptyList(),
    val dayparts: List<DaypartModel> = DEFAULT_DAYPARTS,
    /** Thèmes créés par l'utilisateur. */
    val customThemes: List<CustomTheme> = emptyList(),
    /**
     * Jours OUVERTS de l'établissement.
     * Par défaut : 2 à 7.
     */
    val openDays: List<Int> = listOf(2, 3, 4, 5, 6, 7),
)
