package lu.ixnotra.screenads.ai

import lu.ixnotra.screenads.render.BackgroundSpec
import lu.ixnotra.screenads.render.Palette

/**
 * Génère les idées de fond (BackgroundIdea) à partir d'une description : classement
 * des modèles par ambiance et couleurs demandées, puis déclinaison couleur/logo.
 */
object MoteurIdees {

    /**
     * Classe les modèles du catalogue pour une description, du plus pertinent au
     * moins pertinent.
     */
    fun classement(description: String, palette: Palette?): List<ModeleIdee> {
        val ambiances = Ambiances.classer(description)
        // first() requires Ambiances.classer to return at least one ambiance.
        val primaire = ambiances.first().id
        val secondaire = ambiances.getOrNull(1)?.id
        val tertiaire = ambiances.getOrNull(2)?.id
        // Couleurs nommées chromatiques : une couleur choisie pèse sur le choix.
        val couleursDemandees =
            CouleursNommees.trouver(description).filter { CouleursNommees.chromatique(it) }
        val preferenceSombre = CouleursNommees.preferenceSombre(description)
        // Trimmed and lower-cased, so "Bistro " and "bistro" give the same seed and the same
        // order.
        val graine = Texte.hachage(description.trim().lowercase())

        return CatalogueIdees.TOUTES
            .map { modele ->
                var score = 0.0
                // Weights 10/4/2: matching the primary ambiance outranks matching both others (4 +
                // 2 = 6).
                if (primaire in modele.affinites) score += 10
                if (secondaire != null && secondaire in modele.affinites) score += 4
                if (tertiaire != null && tertiaire in modele.affinites) score += 2
                // Chaque couleur demandée proche de l'accent, ou d'un fond saturé, ajoute des points.
                for (nommee in couleursDemandees) {
                    // Hues within 25 degrees count as close. Background hits also need saturation
                    // above 0.2, so near-grey backgrounds never match on hue.
                    if (Couleurs.ecartTeinte(nommee.couleur, modele.palette.accent) < 25f) score += 3
                    if (Couleurs.ecartTeinte(nommee.couleur, modele.palette.background) < 25f &&
                        Couleurs.saturation(modele.palette.background) > 0.2f
                    ) {
                        score += 3
                    }
                }
                // Préférence de fond sombre/clair exprimée dans la description.
                val modeleSombre = Couleurs.estSombre(modele.palette.background)
                // Only applies when the description states a dark or light preference (non-null).
                if (preferenceSombre != null && preferenceSombre == modeleSombre) score += 2
                if (palette != null &&
                    Couleurs.estSombre(palette.background) == modeleSombre
                ) {
                    score += 1 // cohérence avec la palette logo/branding
                }
                // Petit départage stable (déterministe sur la même entrée).
                score += (Texte.hachage("$graine/${modele.id}") % 1000) / 1000.0
                modele to score
            }
            .sortedByDescending { it.second }
            .map { it.first }
    }

    /**
     * Produit `count` idées ; `page` décale le classement pour proposer d'autres idées.
     * La couleur nommée demandée n'est citée que dans la première idée dont l'accent
     * en est proche.
     */
    fun idees(
        description: String,
        palette: Palette?,
        count: Int,
        page: Int,
    ): List<BackgroundIdea> {
        // No ranking is computed when nothing is requested.
        if (count <= 0) return emptyList()
        val classes = classement(description, palette)
        val ambiances = Ambiances.classer(description)
        val ambiance = ambiances.first()
        val nommee = CouleursNommees.trouver(description).firstOrNull { CouleursNommees.chromatique(it) }
        val graine = Texte.hachage(description.trim().lowercase())
        // A negative page counts as page 0. Page 2 with count 3 takes ranks 6, 7, 8, wrapping
        // round the catalogue via the modulo below.
        val debut = page.coerceAtLeast(0) * count
        var accentDedieUtilise = false
        return (0 until count).map { i ->
            val index = debut + i
            val modele = classes[index % classes.size]
            // The threshold is 30 here, looser than the 25 used for scoring. Only the first
            // matching idea cites the colour.
            val accent = !accentDedieUtilise && nommee != null &&
                Couleurs.ecartTeinte(nommee.couleur, modele.palette.accent) < 30f
            if (accent) accentDedieUtilise = true
            construire(modele, index, ambiance, ambiances, if (accent) nommee else null, palette, graine, page.coerceAtLeast(0))
        }
    }

    private val clausesGeneriques = listOf(
        "une alternative qui change d'air sans rien perdre en lisibilité",
        "un fond discret qui laisse toute la place à vos vraies photos",
        "il varie l'ambiance tout en gardant vos textes bien lisibles",
    )

    private fun construire(
        modele: ModeleIdee,
        rang: Int,
        principale: Ambiance,
        ambiances: List<Ambiance>,
        couleur: CouleursNommees.Nommee?,
        logo: Palette?,
        graine: Int,
        page: Int,
    ): BackgroundIdea {
        // Palette = celle du modèle, teintée par le branding (15 % de l'accent logo).
        var paletteFond = modele.palette
        // The logo accent replaces the model accent, and muted moves 15 % toward it.
        if (logo != null) {
            paletteFond = paletteFond.copy(
                muted = Couleurs.melange(paletteFond.muted, logo.accent, 0.15f),
                accent = logo.accent,
            )
        }
        // Correction runs with or without a logo, after any blending.
        paletteFond = Couleurs.corrigerPalette(paletteFond)

        val forme = modele.forme
        val background: BackgroundSpec = when (forme) {
            is FormeFond.Texture ->
                BackgroundSpec.Procedural(forme.kind, paletteFond, (graine.toLong() shl 8) + rang)
            is FormeFond.Degrade ->
                BackgroundSpec.Gradient(listOf(paletteFond.background, paletteFond.surface), forme.angle)
            FormeFond.Aplat ->
                BackgroundSpec.Solid(paletteFond.background)
        }

        val ambianceMatch = ambiances.firstOrNull { it.id in modele.affinites }
        val clause = if (ambianceMatch != null) {
            // Example: seed 10, rank 1, three clauses → clause 2.
            ambianceMatch.clauses[(graine + rang) % ambianceMatch.clauses.size]
        } else {
            clausesGeneriques[(graine + rang) % clausesGeneriques.size]
        }
        // L'accent logo prime sur la couleur nommée ; sinon la couleur nommée est citée
        // selon 3 tournures qui tournent avec la graine et la page.
        val tournure = (graine + page) % 3
        val pivotCouleur = when {
            // When a logo is given, the named colour is never quoted, even if couleur is set.
            logo != null -> ", avec l'accent de votre logo"
            couleur != null -> listOf(
                ", dans les tons ${couleur.adjectif} que vous aimez",
                ", fidèle à vos tons ${couleur.adjectif}",
                ", en écho à vos tons ${couleur.adjectif}",
            )[tournure]
            else -> ""
        }

        // Phrase d'intention du modèle, choisie selon la graine et le rang.
        val intro = modele.phrases[(graine / 7 + rang) % modele.phrases.size]
        val detail = "$intro$pivotCouleur"
        val pitch = "$detail : $clause."

        return BackgroundIdea(
            modele.id,
            modele.nom,
            pitch.replaceFirstChar { it.uppercase() },
            background,
            paletteFond,
            modele.police,
        )
    }
}
