package lu.ixnotra.screenads.render

import android.graphics.Bitmap

/** Spécification d'un fond d'image. */
sealed interface BackgroundSpec {
    /**
     * Painting forces this colour opaque, but dominantColor returns it with its alpha unchanged.
     */
    data class Solid(val color: Int) : BackgroundSpec

    /** colors = stops ; angleDeg : 0 = vertical, 90 = horizontal, 45 = diagonale. */
    data class Gradient(val colors: List<Int>, val angleDeg: Float = 160f) : BackgroundSpec

    /** Texture procédurale. */
    data class Procedural(val kind: TextureKind, val palette: Palette, val seed: Long = 0L) : BackgroundSpec

    /** Photo recadrée + assombrie. */
    data class Photo(val bitmap: Bitmap, val blurRadius: Float = 0f, val dim: Float = 0.30f) : BackgroundSpec
}
