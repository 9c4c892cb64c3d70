/*
 * Implements RenderGateway by passing each call to a render helper object, adding the held Context
 * where the helper takes one. It keeps no state, so calls may come in any order.
 */
package lu.ixnotra.screenads.domain

import android.content.Context
import android.graphics.Bitmap
import lu.ixnotra.screenads.render.BackgroundSpec
import lu.ixnotra.screenads.render.Backgrounds
import lu.ixnotra.screenads.render.LayerEncoder
import lu.ixnotra.screenads.render.RenderedLayer
import lu.ixnotra.screenads.render.RenderedSlide
import lu.ixnotra.screenads.render.SlideRenderer
import lu.ixnotra.screenads.render.SlideSpec
import lu.ixnotra.screenads.render.TvTheme
import lu.ixnotra.screenads.render.TvThemes

/** Renders through the real slide renderer, layer encoder and background generator. */
class RealRenderGateway(private val context: Context) : RenderGateway {
    /**
     * Returns TvThemes.ALL itself, so every caller gets the same list.
     */
    override fun tvThemes(): List<TvTheme> = TvThemes.ALL
    override fun render(spec: SlideSpec): RenderedSlide = SlideRenderer.render(context, spec)
    override fun preview(spec: SlideSpec, width: Int): Bitmap = SlideRenderer.renderPreview(context, spec, width)
    override fun encode(layer: RenderedLayer) = LayerEncoder.encode(layer)
    override fun mime(layer: RenderedLayer) = LayerEncoder.mimeOf(layer)
    /**
     * The width and height go straight to Backgrounds.render, with no check here for zero or
     * negative sizes.
     */
    override fun background(spec: BackgroundSpec, width: Int, height: Int): Bitmap =
        Backgrounds.render(context, spec, width, height)
}
