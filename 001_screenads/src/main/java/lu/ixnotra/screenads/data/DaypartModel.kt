package lu.ixnotra.screenads.data

import kotlinx.serialization.Serializable

// Dayparts — créneaux horaires récurrents par jour(s)

@Serializable
data class DaypartModel(
    val id: String,
    val name: String,
    val start: String,
    val end: String,
    val days: List<Int> = listOf(1,2,3,4,5,6,7),
    val color: Long = 0xFFFF5A36L,
)
