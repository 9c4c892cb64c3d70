package lu.ixnotra.screenads.player.core

/**
 * Réglages du lecteur. Les champs absents retombent sur les valeurs par défaut.
 */
data class Settings(
    val name: String = "",
    val power: PowerSchedule = PowerSchedule(),
    val volume: Int = 0,
    val showClock: Boolean = false,
)
