package lu.ixnotra.screenads.player.core

/** Une plage horaire hebdomadaire. */
data class Daypart(
    val id: String,
    val name: String = "",
    val days: List<Int> = listOf(1, 2, 3, 4, 5, 6, 7), // 1..7 (lundi..dimanche)
    val start: String,
    val end: String,
    val slideIds: List<String> = emptyList(),
)
