package lu.ixnotra.screenads.domain

import lu.ixnotra.screenads.data.PowerConfig
import lu.ixnotra.screenads.device.PowerSchedule

/**
 * Maps a venue's [PowerConfig] to the player's wire schedule, with the days
 * clipped to the days the venue is open and sorted.
 */
fun PowerConfig.toWire(openDays: List<Int>): PowerSchedule = PowerSchedule(
    enabled = enabled,
    on = on,
    off = off,
    days = days.filter { it in openDays }.sorted(),
)
