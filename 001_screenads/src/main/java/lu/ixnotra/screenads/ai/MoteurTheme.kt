package lu.ixnotra.screenads.ai

import lu.ixnotra.screenads.render.BackgroundSpec
import lu.ixnotra.screenads.render.Palette
import lu.ixnotra.screenads.render.TvTheme

/**
 * Fabrique un TvTheme (avec son fond procédural) à partir d'une description et de la
 * palette du logo : ambiance la mieux classée, palette personnalisée, matière partagée
 * avec la deuxième ambiance quand c'est possible.
 */
object MoteurTheme {

    fun theme(
        description: String,
        logo: Palette?,
        ambianceForcee: Ambiance? = null,
        accentForce: Int? = null,
    ): TvTheme {
        val classees = Ambiances.classer(description)
        // A forced ambiance skips the ranking for the palette. The ranking is still used for the
        // material and name.
        val ambiance = ambianceForcee ?: classees.first()
        var palette = Palettes.personnaliser(ambiance.palette, description, logo)
        if (accentForce != null) {
            // Un accent imposé remplace celui de la palette personnalisée.
            palette = Couleurs.corrigerPalette(palette.copy(accent = accentForce))
        }
        val graine = Texte.hachage(description.trim().lowercase())

        // Le nom reprend la 1re couleur nommée, sinon la 2e ambiance du classement.
        // Matière : une texture commune avec la 2e ambiance, sinon celle de l'ambiance.
        val nommee = CouleursNommees.trouver(description).firstOrNull()
        // Dropped when it is the chosen ambiance itself, which can happen with ambianceForcee.
        val ambianceMatiere = classees.getOrNull(1)?.takeIf { it !== ambiance }
        val matiere = ambianceMatiere?.let { autre ->
            autre.textures.firstOrNull { it in ambiance.textures } ?: ambiance.textures.first()
        } ?: ambiance.textures.first()

        val nom = buildString {
            append(ambiance.nom)
            // A named colour, chromatic or not, takes precedence over the second ambiance in the
            // name.
            if (nommee != null) append(", tons ").append(nommee.adjectif)
            else if (ambianceMatiere != null) append(" · ").append(ambianceMatiere.nom.lowercase())
        }

        return TvTheme(
            id = "ia-${ambiance.id}-${Integer.toHexString(graine)}",
            name = nom,
            palette = palette,
            titleFont = ambiance.titre,
            bodyFont = ambiance.corps,
            // Fond procédural : matière choisie, palette finale, graine de la description.
            background = BackgroundSpec.Procedural(matiere, palette, graine.toLong()),
            transition = ambiance.transition,
            uppercaseTitles = ambiance.majuscules,
        )
    }
}
