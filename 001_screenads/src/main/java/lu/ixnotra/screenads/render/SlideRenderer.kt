package lu.ixnotra.screenads.render

import android.content.Context
import android.graphics.Bitmap

/**
 * Rend une slide en bitmaps, au format 1080×1920 pixels.
 */
object SlideRenderer {

    /**
     * Portrait target, 1080 × 1920 (9:16); both renders delegate to SlideComposer.
     */
    const val WIDTH = 1080

    const val HEIGHT = 1920

    /** Rendu plein format d'une slide. */
    fun render(context: Context, spec: SlideSpec): RenderedSlide =
        SlideComposer.render(context, spec)

    /** Rendu d'un aperçu à la largeur donnée. */
    fun renderPreview(context: Context, spec: SlideSpec, width: Int): Bitmap =
        SlideComposer.renderPreview(context, spec, width)
}
