package lu.ixnotra.screenads.ai

import lu.ixnotra.screenads.render.Palette

/**
 * Construction et personnalisation de palettes à partir d'une couleur de base ou d'une
 * description en langage naturel. Logique pure.
 */
internal object Palettes {

    fun estSombre(p: Palette): Boolean = Couleurs.estSombre(p.background)

    /** Teinte du fond en version sombre à partir d'une couleur maîtresse. */
    fun versionSombre(p: Palette): Palette {
        // Only the accent hue carries over. Saturation and lightness are fixed, so the result
        // ignores the base's other roles.
        val hue = Couleurs.versHsl(p.accent)[0]
        return Palette(
            background = Couleurs.depuisHsl(hue, 0.28f, 0.09f),
            surface = Couleurs.depuisHsl(hue, 0.24f, 0.14f),
            text = Couleurs.depuisHsl(hue, 0.35f, 0.94f),
            muted = Couleurs.depuisHsl(hue, 0.15f, 0.72f),
            accent = p.accent,
        )
    }

    fun versionClaire(p: Palette): Palette {
        val hue = Couleurs.versHsl(p.accent)[0]
        return Palette(
            background = Couleurs.depuisHsl(hue, 0.40f, 0.95f),
            surface = Couleurs.depuisHsl(hue, 0.45f, 0.985f),
            text = Couleurs.depuisHsl(hue, 0.30f, 0.15f),
            muted = Couleurs.depuisHsl(hue, 0.18f, 0.38f),
            accent = p.accent,
        )
    }

    /**
     * Personnalise [base] à partir d'une description (ex. "bleu nuit moderne avec accent doré"),
     * optionnellement enrichie par des couleurs extraites d'un [logo].
     */
    fun personnaliser(base: Palette, description: String, logo: Palette?): Palette {
        val trouvees = CouleursNommees.trouver(description)

        // Fond sombre ou clair demandé explicitement ?
        val preferenceSombre = CouleursNommees.preferenceSombre(description)
            ?: trouvees.firstOrNull()?.let { if (it.cle == "noir") true else if (it.cle == "blanc" || it.cle == "beige") false else null }

        var p = base
        // The palette is rebuilt only when its brightness disagrees with the request, so a base
        // that already matches keeps its colours.
        if (preferenceSombre == true && !estSombre(base)) p = versionSombre(base)
        else if (preferenceSombre == false && estSombre(p)) p = versionClaire(p)

        // Accent = première couleur chromatique mentionnée.
        val accentNomme = trouvees.firstOrNull { CouleursNommees.chromatique(it) }
        if (accentNomme != null) {
            // A named accent also tints the background (0.06) and surface (0.05) toward it.
            p = p.copy(accent = accentNomme.couleur)
            // Lie la couleur de fond à la famille d'accent.
            p = p.copy(
                background = Couleurs.melange(p.background, accentNomme.couleur, 0.06f),
                surface = Couleurs.melange(p.surface, accentNomme.couleur, 0.05f),
            )
        } else if (logo != null) {
            // Pas d'accent nommé : l'accent suit l'identité du logo.
            p = p.copy(accent = logo.accent)
        }

        // Fusion douce avec les couleurs du logo.
        if (logo != null) {
            p = p.copy(background = Couleurs.melange(p.background, logo.background, 0.08f))
            // Muted picks up the logo accent only when the accent came from the description.
            // Otherwise the accent already equals logo.accent.
            if (accentNomme != null) {
                p = p.copy(muted = Couleurs.melange(p.muted, logo.accent, 0.25f))
            }
        }
        // Every path ends here, even when nothing matched and p is still base.
        return Couleurs.corrigerPalette(p)
    }
}
