/*
 * Holds the personalization choices, each with a default value.
 */
package lu.ixnotra.screenads.ui.perso

import lu.ixnotra.screenads.render.FontId

/**
 * palette is an index into palettes, so the default 0 selects the first entry.
 */
data class PersoUi(
    val palettes: List<PaletteChoice>,
    val palette: Int = 0,
    val font: FontId = FontId.PLAYFAIR,
    val transition: String = "fade",
    val seconds: Int = 10,
    val message: String? = null,
)
