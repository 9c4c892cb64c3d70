package lu.ixnotra.screenads.device

import kotlinx.serialization.Serializable

/**
 * The player's settings (`/api/settings`). The player merges only the keys that are sent, and
 * null fields are left out, so a push of the power schedule keeps the screen's volume and clock.
 */
@Serializable
data class PlayerSettings(
    val name: String? = null,
    val power: PowerSchedule? = null,
    val volume: Int? = null,
    val showClock: Boolean? = null,
)
