package lu.ixnotra.screenads.ai

import kotlin.math.abs
import lu.ixnotra.screenads.ai.Couleurs.estSombre
import lu.ixnotra.screenads.ai.Couleurs.luminance
import lu.ixnotra.screenads.ai.Couleurs.melange
import lu.ixnotra.screenads.ai.Couleurs.rgb
import lu.ixnotra.screenads.ai.Couleurs.saturation
import lu.ixnotra.screenads.ai.Couleurs.versHsl
import lu.ixnotra.screenads.render.Palette

/**
 * Attribution des rôles de palette à partir de couleurs candidates (pure).
 *
 * Heuristique : l'accent privilégie la couleur la plus saturée et de luminosité moyenne (vive).
 * Les variantes sombre/claire servent de surface/texte selon la clarté du fond dominant.
 */
internal object PaletteImage {

    fun construire(
        dominante: Int?, vive: Int?, viveSombre: Int?, viveClaire: Int?,
        douce: Int?, douceSombre: Int?, douceClaire: Int?,
    ): Palette {
        // The fallback order is dominant, then muted, then vibrant. With no colour at all, the
        // background is a fixed dark grey.
        val fond = dominante ?: douce ?: vive ?: rgb(0x20, 0x20, 0x20)

        // Accent : la couleur la plus saturée et de luminosité moyenne.
        val candidates = listOfNotNull(vive, viveSombre, viveClaire, douce, douceSombre, dominante)
        // Score = saturation × (1 − |hsl[2] − 0.5|). For example, S 0.8 at 0.5 scores 0.8, but S
        // 0.8 at 0.9 scores 0.48. On a tie the earlier candidate in the list wins.
        val accent = candidates.maxByOrNull { c ->
            saturation(c) * (1f - abs(versHsl(c)[2] - 0.5f))
        } ?: fond

        return if (luminance(fond) < 0.25) {
            // Fond sombre → surface/texte clairs autour du fond dominant.
            val fondBg = douceSombre?.takeIf { estSombre(it) } ?: fond
            val fondBgFinal = if (estSombre(fondBg)) fondBg else melange(fondBg, NOIR, 0.6f)
            val texteBase = douceClaire ?: viveClaire ?: BLANC
            val texte = melange(texteBase, BLANC, 0.6f)
            Palette(
                background = fondBgFinal,
                surface = melange(fondBgFinal, BLANC, 0.07f),
                text = texte,
                muted = melange(texte, fondBgFinal, 0.3f),
                accent = accent,
            )
        } else {
            // Fond clair → surface/texte sombres autour du fond dominant.
            val fondBg = douceClaire?.takeIf { !estSombre(it) } ?: fond
            // Backgrounds below 0.75 luminance are blended with white at 0.8.
            val fondBgFinal = if (luminance(fondBg) < 0.75) melange(fondBg, BLANC, 0.8f) else fondBg
            val surface = melange(fondBgFinal, accent, 0.04f)
            val texteBase = douceSombre ?: viveSombre ?: NOIR
            val texte = melange(texteBase, NOIR, 0.5f)
            Palette(
                background = surface,
                surface = melange(surface, BLANC, 0.6f),
                text = texte,
                muted = melange(texte, surface, 0.3f),
                accent = accent,
            )
        }.let(Couleurs::corrigerPalette)
    }

    private val BLANC = rgb(0xFF, 0xFF, 0xFF)
    private val NOIR = rgb(0x00, 0x00, 0x00)
}
