package lu.ixnotra.screenads.render

import android.graphics.Bitmap

/** Un calque rendu, positionné en (x, y). */
data class RenderedLayer(
    val role: LayerRole,
    val bitmap: Bitmap,
    val x: Int,
    val y: Int,
    val animation: LayerAnimation,
)
