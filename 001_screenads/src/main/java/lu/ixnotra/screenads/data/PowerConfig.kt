/*
 * Holds a serializable power schedule whose fields all have defaults: an enabled flag, on and off
 * times as text, and day numbers.
 */
package lu.ixnotra.screenads.data

import kotlinx.serialization.Serializable

@Serializable
data class PowerConfig(
    val enabled: Boolean = true,
    val on: String = "07:00",
    val off: String = "23:30",
    val days: List<Int> = listOf(2, 3, 4, 5, 6, 7),
)
