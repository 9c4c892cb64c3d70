package lu.ixnotra.screenads.ai

/** Une ligne de texte reconnue, avec son cadre dans l'image analysée. */
data class OcrLine(val text: String, val left: Int, val top: Int, val right: Int, val bottom: Int, val confidence: Float = 1f)
