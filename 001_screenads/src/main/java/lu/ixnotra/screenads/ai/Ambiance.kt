package lu.ixnotra.screenads.ai

import lu.ixnotra.screenads.render.FontId
import lu.ixnotra.screenads.render.Palette
import lu.ixnotra.screenads.render.TextureKind
import lu.ixnotra.screenads.render.TransitionType

/**
 * Une « ambiance » = le look complet d'un type de fond (palette, typos, textures, transition).
 * `motsCles` associe des mots-clés à un poids ; `clauses` liste les consignes textuelles
 * de l'ambiance.
 */
class Ambiance(
    val id: String,
    val nom: String,
    val motsCles: Map<String, Int>,
    val palette: Palette,
    val titre: FontId,
    val corps: FontId,
    val textures: List<TextureKind>,
    val transition: TransitionType = TransitionType.FADE,
    val majuscules: Boolean = false,
    val clauses: List<String>,
)
