/*
 * Groups per-theme styling for slide content: photo radius, shape and optional frame, fonts for
 * price, description and rows, ornament, and title scaling.
 */
package lu.ixnotra.screenads.render

data class ThemeLook(
    val photoRadius: Float,
    val photoShape: PhotoShape = PhotoShape.ROUNDED,
    val photoFrame: Int? = null,
    val priceFont: FontId,
    val descFont: FontId,
    val rowFont: FontId,
    val ornament: Ornament = Ornament.NONE,
    val titleScale: Float = 1f,
    val titleLineMult: Float = 0.98f,
)
