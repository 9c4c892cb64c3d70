package lu.ixnotra.screenads.ai

/** Une entrée du menu reconnue sur la photo. */
data class MenuItem(
    val title: String,
    val price: String?,
    val category: String?,
    /** 0.0 → 1.0. */
    val confidence: Float,
    /** True si l'entrée doit être revue à la main. */
    val needsReview: Boolean
)
