package lu.ixnotra.screenads.render

/** Une slide rendue prête à l'affichage. */
data class RenderedSlide(
    val id: String,
    val layers: List<RenderedLayer>,
    val backgroundColor: Int,
)
