/*
 * Turns a FontId into a Typeface and caches the result in a concurrent map keyed by id. A fixed
 * table gives each id an asset path, weight, italic flag and optional variation axes. Loading
 * tries the builder with those settings, then a plain asset load, then a matching system serif or
 * sans-serif face.
 */
package lu.ixnotra.screenads.render

import android.content.Context
import android.graphics.Typeface
import java.util.concurrent.ConcurrentHashMap

/** Charge les polices locales, fichiers bundlés dans assets/fonts. */
object FontLoader {
    private class FontFile(val path: String, val weight: Int, val italic: Boolean, val variation: String?)

    /**
     * The three Inter ids read one file and differ only by weight and opsz axes.
     */
    private val files = mapOf(
        FontId.PLAYFAIR to FontFile("fonts/PlayfairDisplay.ttf", 500, false, "'wght' 500"),
        FontId.PLAYFAIR_ITALIC to FontFile("fonts/PlayfairDisplay-Italic.ttf", 400, true, "'wght' 400"),
        FontId.FRAUNCES_ITALIC to FontFile("fonts/Fraunces-Italic.ttf", 500, true, "'wght' 500, 'opsz' 96, 'SOFT' 0, 'WONK' 0"),
        FontId.ARCHIVO_BLACK to FontFile("fonts/ArchivoBlack-Regular.ttf", 900, false, null),
        FontId.DM_SERIF to FontFile("fonts/DMSerifDisplay-Regular.ttf", 400, false, null),
        FontId.INSTRUMENT_SERIF to FontFile("fonts/InstrumentSerif-Regular.ttf", 400, false, null),
        FontId.INSTRUMENT_SERIF_ITALIC to FontFile("fonts/InstrumentSerif-Italic.ttf", 400, true, null),
        FontId.INTER to FontFile("fonts/Inter.ttf", 400, false, "'wght' 400, 'opsz' 24"),
        FontId.INTER_SEMIBOLD to FontFile("fonts/Inter.ttf", 600, false, "'wght' 600, 'opsz' 24"),
        FontId.INTER_BOLD to FontFile("fonts/Inter.ttf", 700, false, "'wght' 700, 'opsz' 28"),
        FontId.JETBRAINS_MONO to FontFile("fonts/JetBrainsMono.ttf", 500, false, "'wght' 500"),
        FontId.YELLOWTAIL to FontFile("fonts/Yellowtail-Regular.ttf", 400, false, null),
    )

    private val cache = ConcurrentHashMap<FontId, Typeface>()

    /**
     * Uses the application context when available, so the cached Typeface keeps no shorter-lived
     * context.
     */
    fun typeface(context: Context, id: FontId): Typeface =
        cache.getOrPut(id) { load(context.applicationContext ?: context, id) }

    private fun load(context: Context, id: FontId): Typeface {
        val ff = files.getValue(id)
        val am = context.assets
        return try {
            val b = Typeface.Builder(am, ff.path).setWeight(ff.weight).setItalic(ff.italic)
            if (ff.variation != null) b.setFontVariationSettings(ff.variation)
            // A null from build() falls back to a plain load without variations.
            b.build() ?: Typeface.createFromAsset(am, ff.path)
        } catch (e: Exception) {
            // Repli : chargement simple du fichier, sinon police système équivalente.
            runCatching { Typeface.createFromAsset(am, ff.path) }.getOrElse {
                // Last resort: a system family chosen by isSerif with the table's weight and
                // italic flag, so INTER_BOLD gives sans-serif at weight 700.
                Typeface.create(if (id.isSerif()) Typeface.SERIF else Typeface.SANS_SERIF, ff.weight, ff.italic)
            }
        }
    }

    /**
     * Unlisted ids such as INTER or YELLOWTAIL fall back to sans-serif.
     */
    private fun FontId.isSerif() = this in setOf(
        FontId.PLAYFAIR, FontId.PLAYFAIR_ITALIC, FontId.FRAUNCES_ITALIC,
        FontId.DM_SERIF, FontId.INSTRUMENT_SERIF, FontId.INSTRUMENT_SERIF_ITALIC
    )
}
