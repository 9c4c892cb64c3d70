package lu.ixnotra.screenads.ai

import lu.ixnotra.screenads.render.FontId
import lu.ixnotra.screenads.render.Palette

/**
 * Modèle d'idée : un concept graphique cohérent (forme du fond + palette + style de texte)
 * que la maquette décline ensuite.
 */
class ModeleIdee(
    val id: String,
    val nom: String,
    /** Forme visuelle du fond, à décliner selon la couleur. */
    val forme: FormeFond,
    val palette: Palette,
    val police: FontId,
    /** Ambiances compatibles : bases du classement. */
    val affinites: Set<String>,
    /** Phrases d'intention, reprises en tête du pitch. */
    val phrases: List<String>,
)
