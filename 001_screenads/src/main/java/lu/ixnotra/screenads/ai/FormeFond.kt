package lu.ixnotra.screenads.ai

import lu.ixnotra.screenads.render.TextureKind

/** Forme du fond d'un modèle d'idée : une matière procédurale, un dégradé orienté ou un aplat. */
sealed class FormeFond {
    data class Texture(val kind: TextureKind) : FormeFond()
    /** [angle] en degrés, repris tel quel par le dégradé du fond. */
    data class Degrade(val angle: Float) : FormeFond()
    object Aplat : FormeFond()
}
