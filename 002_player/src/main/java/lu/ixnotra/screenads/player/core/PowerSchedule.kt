/*
 * Daily on/off times and ISO days, with the schedule disabled by default.
 */
package lu.ixnotra.screenads.player.core

data class PowerSchedule(
    val enabled: Boolean = false,
    val on: String = "07:00",
    val off: String = "23:30",
    val days: List<Int> = listOf(1, 2, 3, 4, 5, 6, 7),
)
