package lu.ixnotra.screenads.player.core

/** Daypart retenu (ou null) et diapos sélectionnées. */
data class Selection(val daypartId: String?, val slideIds: List<String>)
