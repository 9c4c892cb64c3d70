package lu.ixnotra.screenads.ai

/** MenuParser : repère les lignes « nom … prix » sur une photo de carte / menu. */
object MenuParser {

    /** Normalise un prix via [Prix] ; null si non reconnu. */
    fun normalizePrice(raw: String): String? = Prix.analyser(raw)?.formate()

    /** Parse une liste de lignes via [AnalyseMenu]. */
    fun parse(lines: List<OcrLine>): List<MenuItem> = AnalyseMenu.analyser(lines)
}
