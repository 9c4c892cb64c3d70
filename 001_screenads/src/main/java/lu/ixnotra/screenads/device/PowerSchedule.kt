package lu.ixnotra.screenads.device

import kotlinx.serialization.Serializable

/**
 * Daily on/off times. `days` defaults to all of 1..7.
 */
@Serializable
data class PowerSchedule(
    val enabled: Boolean = false,
    val on: String = "07:00",
    val off: String = "23:30",
    val days: List<Int> = listOf(1, 2, 3, 4, 5, 6, 7),
)
