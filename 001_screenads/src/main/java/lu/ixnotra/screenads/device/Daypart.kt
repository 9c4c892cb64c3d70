package lu.ixnotra.screenads.device

import kotlinx.serialization.Serializable

/**
 * A daypart rule: between [start] and [end] on the given [days] (all seven by default),
 * show the listed [slideIds].
 */
@Serializable
data class Daypart(
    val id: String,
    val name: String,
    val days: List<Int> = listOf(1, 2, 3, 4, 5, 6, 7),
    val start: String,
    val end: String,
    val slideIds: List<String>,
)
