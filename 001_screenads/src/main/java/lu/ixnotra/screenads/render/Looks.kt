package lu.ixnotra.screenads.render

/** Habillage (cadre, bords de la photo, fontes, ornements, échelles) par thème. */
object Looks {

    /**
     * Only these eleven ids get a fixed look. Any other id, including an unknown or new one, falls
     * through to derive(), so its look follows from its fonts.
     */
    fun of(theme: TvTheme): ThemeLook = when (theme.id) {
        "salon-the" -> ThemeLook(
            frameInset = 0f, photoShape = PhotoShape.ARCH,
            titleFont = FontId.DM_SERIF, bodyFont = FontId.INTER,
            label = FontId.INTER,
            ornament = Ornament.RULE,
        )
        "marbre-clair" -> ThemeLook(
            frameInset = 0f, photoShape = PhotoShape.ARCH,
            titleFont = FontId.PLAYFAIR, bodyFont = FontId.PLAYFAIR_ITALIC,
            label = FontId.PLAYFAIR,
            ornament = Ornament.DIAMOND,
        )
        "lin-dore" -> ThemeLook(
            frameInset = 18f,
            titleFont = FontId.DM_SERIF, bodyFont = FontId.INTER,
            label = FontId.INTER,
            ornament = Ornament.RULE,
        )
        "bordeaux" -> ThemeLook(
            frameInset = 10f,
            titleFont = FontId.INTER_SEMIBOLD, bodyFont = FontId.PLAYFAIR_ITALIC,
            label = FontId.PLAYFAIR,
            ornament = Ornament.DIAMOND,
        )
        "bistrot-craie" -> ThemeLook(
            frameInset = 0f,
            scrimColor = rgb(0xF1EEE6),
            titleFont = FontId.INSTRUMENT_SERIF, bodyFont = FontId.INTER,
            label = FontId.INTER,
            ornament = Ornament.RULE,
            titleScale = 1.12f, dateScale = 0.92f,
        )
        "noir-or" -> ThemeLook(
            frameInset = 6f,
            titleFont = FontId.PLAYFAIR, bodyFont = FontId.PLAYFAIR_ITALIC,
            label = FontId.PLAYFAIR,
            ornament = Ornament.DIAMOND,
        )
        "ardoise" -> ThemeLook(
            frameInset = 6f,
            titleFont = FontId.FRAUNCES_ITALIC, bodyFont = FontId.INTER,
            label = FontId.INTER,
            ornament = Ornament.RULE,
            dateScale = 0.95f,
        )
        "mediterranee" -> ThemeLook(
            frameInset = 44f,
            titleFont = FontId.INSTRUMENT_SERIF, bodyFont = FontId.INTER,
            label = FontId.INTER,
            titleScale = 1.12f, dateScale = 0.92f,
        )
        "fraicheur" -> ThemeLook(
            frameInset = 36f,
            titleFont = FontId.ARCHIVO_BLACK, bodyFont = FontId.INTER,
            label = FontId.INTER_SEMIBOLD,
            titleScale = 0.74f, dateScale = 0.98f,
        )
        "nordique" -> ThemeLook(
            frameInset = 24f,
            titleFont = FontId.INTER_SEMIBOLD, bodyFont = FontId.INTER,
            label = FontId.INTER,
            titleScale = 0.82f, dateScale = 1.02f,
        )
        "happy-hour" -> ThemeLook(
            frameInset = 30f,
            titleFont = FontId.INTER_BOLD, bodyFont = FontId.INTER,
            label = FontId.INTER_SEMIBOLD,
            titleScale = 1.2f, dateScale = 0.9f,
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
     * photoShape, scrimColor or dateScale.
     */
    private fun derive(theme: TvTheme): ThemeLook {
        val titleSerif = theme.titleFont in SERIFS
        // Italic or script body fonts are kept out of the label. A serif title lends its font,
        // otherwise INTER is used. This value feeds only label; bodyFont keeps the theme's font.
        val bodySwap = when (theme.bodyFont) {
            FontId.PLAYFAIR_ITALIC, FontId.INSTRUMENT_SERIF_ITALIC,
            FontId.FRAUNCES_ITALIC, FontId.YELLOWTAIL ->
                if (titleSerif) theme.titleFont else FontId.INTER
            else -> theme.bodyFont
        }
        // The scale is chosen from the theme's original title font, before any switch to
        // INTER_BOLD. For example, an INTER title keeps 0.82 and an ARCHIVO_BLACK title gets 0.74.
        val titleScale = when (theme.titleFont) {
            FontId.INSTRUMENT_SERIF, FontId.INSTRUMENT_SERIF_ITALIC -> 1.12f
            FontId.YELLOWTAIL -> 1.2f
            FontId.ARCHIVO_BLACK -> 0.74f
            FontId.INTER, FontId.INTER_SEMIBOLD, FontId.INTER_BOLD,
            FontId.JETBRAINS_MONO -> 0.82f
            else -> 1f
        }
        // A non-serif title is replaced by INTER_BOLD and gets no ornament. A serif title keeps
        // its font and gets a RULE.
        return ThemeLook(
            frameInset = 16f,
            titleFont = if (titleSerif) theme.titleFont else FontId.INTER_BOLD,
            bodyFont = theme.bodyFont,
            label = bodySwap,
            ornament = if (titleSerif) Ornament.RULE else Ornament.NONE,
            titleScale = titleScale,
        )
    }
}
