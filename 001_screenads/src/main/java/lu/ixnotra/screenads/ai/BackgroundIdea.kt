package lu.ixnotra.screenads.ai

import lu.ixnotra.screenads.render.BackgroundSpec
import lu.ixnotra.screenads.render.FontId
import lu.ixnotra.screenads.render.Palette

/**
 * Une idée de fond : son identifiant, son nom, une justification `why`, le `BackgroundSpec`
 * rendu, sa palette et la police des titres.
 */
data class BackgroundIdea(
    val id: String,
    val name: String,
    val why: String,
    val background: BackgroundSpec,
    val palette: Palette,
    val titleFont: FontId,
)
