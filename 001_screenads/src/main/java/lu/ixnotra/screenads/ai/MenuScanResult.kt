package lu.ixnotra.screenads.ai

/** Résultat d'un scan : les items reconnus + toutes les lignes OCR. */
data class MenuScanResult(
    val items: List<MenuItem>,
    val lines: List<OcrLine>,
)
