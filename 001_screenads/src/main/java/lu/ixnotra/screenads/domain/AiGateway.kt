package lu.ixnotra.screenads.domain

import android.graphics.Bitmap
import lu.ixnotra.screenads.ai.BackgroundIdea
import lu.ixnotra.screenads.ai.MenuScanResult
import lu.ixnotra.screenads.render.Palette
import lu.ixnotra.screenads.render.TvTheme

/**
 * Only paletteFromImage and guessCategory are plain functions that run on the caller's thread;
 * every other member suspends and must be called from a coroutine.
 */
interface AiGateway {
    /** Scans a photo of a menu. */
    suspend fun scanMenu(photo: Bitmap): MenuScanResult
    /** Extracts a palette from [image]. */
    fun paletteFromImage(image: Bitmap): Palette
    fun guessCategory(title: String): String?
    /** Returns [count] background ideas for the given [page]. */
    suspend fun backgroundIdeas(description: String, palette: Palette?, count: Int, page: Int): List<BackgroundIdea>
    /** A short description for a dish. */
    suspend fun describeDish(title: String): String?
    /** A TvTheme drawn from the user's own description + logo. */
    suspend fun suggestTheme(description: String, logo: Bitmap?): TvTheme
    suspend fun removeBackground(photo: Bitmap): Bitmap?
    suspend fun enhance(photo: Bitmap, ratio: Float): Bitmap
}
