package lu.ixnotra.screenads.domain

import android.graphics.Bitmap
import lu.ixnotra.screenads.render.BackgroundSpec
import lu.ixnotra.screenads.render.RenderedLayer
import lu.ixnotra.screenads.render.RenderedSlide
import lu.ixnotra.screenads.render.SlideSpec
import lu.ixnotra.screenads.render.TvTheme

/**
 * Le moteur de rendu vu depuis la couche domaine : rendu des diapos, encodage des calques,
 * fonds, aperçus et thèmes TV.
 */
interface RenderGateway {
    fun render(spec: SlideSpec): RenderedSlide
    /**
     * These bytes are hashed to name the cache file.
     */
    fun encode(layer: RenderedLayer): ByteArray
    /**
     * Stored beside that hash in the manifest.
     */
    fun mime(layer: RenderedLayer): String
    fun background(spec: BackgroundSpec, width: Int, height: Int): Bitmap
    fun preview(spec: SlideSpec, width: Int): Bitmap?
    fun tvThemes(): List<TvTheme>
}
