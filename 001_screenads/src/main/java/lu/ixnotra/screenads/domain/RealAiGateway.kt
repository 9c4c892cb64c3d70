/*
 * Implements AiGateway by passing each call unchanged to the scanner, theme, copy-writing and
 * photo helpers. It adds the held Context to the calls whose helper takes one. It keeps no state
 * besides the one menu scanner, so every result comes straight from a helper.
 */
package lu.ixnotra.screenads.domain

import android.content.Context
import android.graphics.Bitmap
import lu.ixnotra.screenads.ai.BackgroundIdea
import lu.ixnotra.screenads.ai.CopyWriter
import lu.ixnotra.screenads.ai.MenuScanResult
import lu.ixnotra.screenads.ai.MenuScanner
import lu.ixnotra.screenads.ai.PhotoEnhancer
import lu.ixnotra.screenads.ai.ThemeAdvisor
import lu.ixnotra.screenads.render.Palette
import lu.ixnotra.screenads.render.TvTheme

/** On-device AI gateway; the menu scanner is constructed lazily on first use. */
class RealAiGateway(private val context: Context) : AiGateway {
    /**
     * Shared by every scanMenu call. Kotlin's default lazy is synchronized, so two first calls at
     * once still build only one scanner.
     */
    private val scanner by lazy { MenuScanner(context) }

    override suspend fun scanMenu(photo: Bitmap): MenuScanResult = scanner.scan(photo)
    override fun paletteFromImage(image: Bitmap): Palette = ThemeAdvisor.paletteFromImage(image)
    override suspend fun suggestTheme(description: String, logo: Bitmap?): TvTheme =
        ThemeAdvisor.suggestTheme(context, description, logo)
    override suspend fun backgroundIdeas(
        description: String, palette: Palette?, count: Int, page: Int,
    ): List<BackgroundIdea> = ThemeAdvisor.backgroundIdeas(context, description, palette, count, page)
    override suspend fun describeDish(title: String) = CopyWriter.describeDish(context, title)
    override fun guessCategory(title: String) = CopyWriter.guessCategory(title)
    override suspend fun enhance(photo: Bitmap, ratio: Float) =
        PhotoEnhancer.enhance(photo, ratio)
    override suspend fun removeBackground(photo: Bitmap) =
        PhotoEnhancer.removeBackground(context, photo)
}
