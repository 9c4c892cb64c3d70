/*
 * Font identifiers; FontLoader maps every value to an asset file.
 */
package lu.ixnotra.screenads.render

enum class FontId {
    PLAYFAIR, PLAYFAIR_ITALIC, FRAUNCES_ITALIC, ARCHIVO_BLACK, DM_SERIF,
    INSTRUMENT_SERIF, INSTRUMENT_SERIF_ITALIC, INTER, INTER_SEMIBOLD, INTER_BOLD,
    JETBRAINS_MONO, YELLOWTAIL
}
