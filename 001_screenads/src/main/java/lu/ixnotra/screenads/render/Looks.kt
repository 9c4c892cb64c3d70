/*
 * Turns a TvTheme into the ThemeLook that styles its slides: photo corner radius and shape, fonts
 * for price, description and rows, ornament and title scaling. A fixed set of theme ids gets
 * hand-tuned values in of. Every other id goes to derive, which reads the theme's title and body
 * fonts and builds the look from them. Callers only need of; derive and SERIFS are private
 * helpers.
 */
package lu.ixnotra.screenads.render

/** Habillage (cadre, bords de la photo, fontes, ornements, échelles) par thème. */
object Looks {

    /**
     * Matches on the exact id string, so an unknown or differently spelled id is not an error; it
     * falls through to derive. Arguments an entry leaves out take ThemeLook's own defaults, such
     * as ornament for mediterranee or titleScale for most entries. Changing those defaults
     * therefore changes these themes too.
     */
    fun of(theme: TvTheme): ThemeLook = when (theme.id) {
        "salon-the" -> ThemeLook(
            photoRadius = 0f, photoShape = PhotoShape.ARCH,
            priceFont = FontId.DM_SERIF, descFont = FontId.INTER,
            rowFont = FontId.INTER,
            ornament = Ornament.RULE,
        )
        "marbre-clair" -> ThemeLook(
            photoRadius = 0f, photoShape = PhotoShape.ARCH,
            priceFont = FontId.PLAYFAIR, descFont = FontId.PLAYFAIR_ITALIC,
            rowFont = FontId.PLAYFAIR,
            ornament = Ornament.DIAMOND,
        )
        "lin-dore" -> ThemeLook(
            photoRadius = 18f,
            priceFont = FontId.DM_SERIF, descFont = FontId.INTER,
            rowFont = FontId.INTER,
            ornament = Ornament.RULE,
        )
        "bordeaux" -> ThemeLook(
            photoRadius = 10f,
            priceFont = FontId.INTER_SEMIBOLD, descFont = FontId.PLAYFAIR_ITALIC,
            rowFont = FontId.PLAYFAIR,
            ornament = Ornament.DIAMOND,
        )
        "bistrot-craie" -> ThemeLook(
            photoRadius = 0f,
            photoFrame = rgb(0xF1EEE6),
            priceFont = FontId.INSTRUMENT_SERIF, descFont = FontId.INTER,
            rowFont = FontId.INTER,
            ornament = Ornament.RULE,
            titleScale = 1.12f, titleLineMult = 0.92f,
        )
        "noir-or" -> ThemeLook(
            photoRadius = 6f,
            priceFont = FontId.PLAYFAIR, descFont = FontId.PLAYFAIR_ITALIC,
            rowFont = FontId.PLAYFAIR,
            ornament = Ornament.DIAMOND,
        )
        "ardoise" -> ThemeLook(
            photoRadius = 6f,
            priceFont = FontId.FRAUNCES_ITALIC, descFont = FontId.INTER,
            rowFont = FontId.INTER,
            ornament = Ornament.RULE,
            titleLineMult = 0.95f,
        )
        "mediterranee" -> ThemeLook(
            photoRadius = 44f,
            priceFont = FontId.INSTRUMENT_SERIF, descFont = FontId.INTER,
            rowFont = FontId.INTER,
            titleScale = 1.12f, titleLineMult = 0.92f,
        )
        "fraicheur" -> ThemeLook(
            photoRadius = 36f,
            priceFont = FontId.ARCHIVO_BLACK, descFont = FontId.INTER,
            rowFont = FontId.INTER_SEMIBOLD,
            titleScale = 0.74f, titleLineMult = 0.98f,
        )
        "nordique" -> ThemeLook(
            photoRadius = 24f,
            priceFont = FontId.INTER_SEMIBOLD, descFont = FontId.INTER,
            rowFont = FontId.INTER,
            titleScale = 0.82f, titleLineMult = 1.02f,
        )
        "happy-hour" -> ThemeLook(
            photoRadius = 30f,
            priceFont = FontId.INTER_BOLD, descFont = FontId.INTER,
            rowFont = FontId.INTER_SEMIBOLD,
            titleScale = 1.2f, titleLineMult = 0.9f,
        )
        else -> derive(theme)
    }

    /** Familles serif : un titre serif garde sa fonte et reçoit un filet. */
    private val SERIFS = setOf(
        FontId.PLAYFAIR, FontId.PLAYFAIR_ITALIC, FontId.FRAUNCES_ITALIC,
        FontId.DM_SERIF, FontId.INSTRUMENT_SERIF, FontId.INSTRUMENT_SERIF_ITALIC,
    )

    /**
     * Builds a look from the theme's own fonts. It always uses a 16 px frame and never sets
     * photoShape, photoFrame or titleLineMult.
     */
    private fun derive(theme: TvTheme): ThemeLook {
        // This one test drives three choices below: priceFont, ornament and the bodySwap fallback.
        // YELLOWTAIL, ARCHIVO_BLACK, JETBRAINS_MONO and the INTER family are not in SERIFS, so
        // such titles count as non-serif.
        val titleSerif = theme.titleFont in SERIFS
        // Italic or script body fonts are kept out of the label. A serif title lends its font,
        // otherwise INTER is used. This value feeds only rowFont; descFont keeps the theme's font.
        val bodySwap = when (theme.bodyFont) {
            // Example: a FRAUNCES_ITALIC body under a DM_SERIF title gives rowFont DM_SERIF, and
            // under an INTER title it gives INTER. Any body font not listed here is used as is.
            FontId.PLAYFAIR_ITALIC, FontId.INSTRUMENT_SERIF_ITALIC,
            FontId.FRAUNCES_ITALIC, FontId.YELLOWTAIL ->
                if (titleSerif) theme.titleFont else FontId.INTER
            else -> theme.bodyFont
        }
        // Depends on the title font only, and the values match those of the fixed entries: 1.12 as
        // in bistrot-craie, 0.74 as in fraicheur, 0.82 as in nordique, 1.2 as in happy-hour.
        val titleScale = when (theme.titleFont) {
            FontId.INSTRUMENT_SERIF, FontId.INSTRUMENT_SERIF_ITALIC -> 1.12f
            FontId.YELLOWTAIL -> 1.2f
            FontId.ARCHIVO_BLACK -> 0.74f
            FontId.INTER, FontId.INTER_SEMIBOLD, FontId.INTER_BOLD,
            FontId.JETBRAINS_MONO -> 0.82f
            else -> 1f
        }
        // Worked case: title INTER_BOLD with body INTER gives price INTER_BOLD, description and
        // rows INTER, no ornament and scale 0.82.
        return ThemeLook(
            photoRadius = 16f,
            priceFont = if (titleSerif) theme.titleFont else FontId.INTER_BOLD,
            descFont = theme.bodyFont,
            rowFont = bodySwap,
            ornament = if (titleSerif) Ornament.RULE else Ornament.NONE,
            titleScale = titleScale,
        )
    }
}
