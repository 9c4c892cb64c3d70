/*
 * Supplies defaults: four dayparts with back-to-back HH:mm ranges from 07:00 to 23:30, each with
 * an opaque ARGB colour, plus theme identifier constants.
 */
package lu.ixnotra.screenads.data

// Plages horaires par défaut
val DEFAULT_DAYPARTS = listOf(
    DaypartModel("petit-dej", "Petit-déjeuner", "07:00", "11:00", color = 0xFFE9B872L),
    DaypartModel("midi", "Midi", "11:00", "15:00", color = 0xFFFF5A36L),
    DaypartModel("gouter", "Goûter", "15:00", "18:00", color = 0xFF8FA197L),
    DaypartModel("soir", "Soir", "18:00", "23:30", color = 0xFFA898F8L),
)

const val DEFAULT_TV_THEME = "noir-or"
const val CUSTOM_THEME_PREFIX = "perso:"
