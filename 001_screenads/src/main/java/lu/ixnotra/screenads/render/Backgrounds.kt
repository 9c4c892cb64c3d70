package lu.ixnotra.screenads.render

import android.content.Context
import android.graphics.Bitmap

/** Construction des fonds d'image à partir d'une BackgroundSpec. */
object Backgrounds {

    /** Rend le fond dans un bitmap w×h. */
    fun render(
        @Suppress("UNUSED_PARAMETER") context: Context,
        spec: BackgroundSpec,
        width: Int,
        height: Int
    ): Bitmap = BackgroundPainter.render(spec, width, height)
}
