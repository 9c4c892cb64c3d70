/*
 * Bundles the hours screen state into one immutable value, where the saving flag and the optional
 * message fields start out idle and empty.
 */
package lu.ixnotra.screenads.ui.hours

import lu.ixnotra.screenads.data.DaypartModel
import lu.ixnotra.screenads.data.PowerConfig

data class HoursUi(
    val openDays: List<Int>,
    val dayparts: List<DaypartModel>,
    val power: PowerConfig,
    val selected: String?,
    val screenCount: Int,
    val saving: Boolean = false,
    val message: String? = null,
    val messageIsError: Boolean = false
)
