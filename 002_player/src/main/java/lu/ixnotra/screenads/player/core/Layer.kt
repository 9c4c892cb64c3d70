package lu.ixnotra.screenads.player.core

/** Un element superpose a un visuel. Geometrie en px du canvas (1080x1920). */
data class Layer(
    val type: String,            // image | video | ticker
    val asset: String? = null,   // objet (image/video)
    val x: Int = 0,
    val y: Int = 0,
    val w: Int = CANVAS_W,
    val h: Int = CANVAS_H,
    val animation: LayerAnimation = LayerAnimation.NONE,
    val mute: Boolean = true,
    // ---- propres a un layer 'ticker' ----
    val text: String? = null,            // texte defilant
    val color: String? = null,           // couleur du texte : "#RGB" / "#RRGGBB" / "#AARRGGBB"
    val background: String? = null,      // couleur de fond du bandeau (idem)
    val textSizePx: Int? = null,         // taille du texte en px
    val speedPxPerSec: Int? = null,      // vitesse du defilement
) {
    /** Vrai si le layer couvre tout le canvas. */
    fun isFullFrame(): Boolean =
        x <= 0 && y <= 0 && x + w >= CANVAS_W && y + h >= CANVAS_H

    companion object {
        const val IMAGE = "image"
        const val VIDEO = "video"
        const val TICKER = "ticker"
        /**
         * The three recognised values of [type]. The type field is a plain String, so nothing here
         * rejects other values.
         */
        val TYPES = setOf(IMAGE, VIDEO, TICKER)
    }
}
