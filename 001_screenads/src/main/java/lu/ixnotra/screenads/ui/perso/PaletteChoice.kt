package lu.ixnotra.screenads.ui.perso

import lu.ixnotra.screenads.render.BackgroundSpec
import lu.ixnotra.screenads.render.Palette

/**
 * One palette option.
 *
 * [background] is optional and may be null.
 */
data class PaletteChoice(
    val name: String,
    val palette: Palette,
    val background: BackgroundSpec?,
)
