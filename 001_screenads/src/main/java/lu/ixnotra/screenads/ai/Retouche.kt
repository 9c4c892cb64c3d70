package lu.ixnotra.screenads.ai

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Retouche automatique d'une photo (façon « appareil normal ») — pur Kotlin,
 * **sans dépendance Android**, sur l'image décodée
 * (IntArray ARGB, l'alpha est préservé).
 *
 *  - [meilleurCadre] : recadre SANS déformer — cherche la fenêtre de la bonne
 *    proportion qui contient le plus de détail (carte d'intérêt). La fenêtre reste
 *    dans l'image ; elle est légèrement attirée vers le milieu : pas de vides.
 *  - [niveauxAuto] : étirement des tons par la luminance (préserve les teintes).
 *  - [vibrance] : redonne un peu de couleur, surtout aux couleurs ternes.
 */
object Retouche {
    data class Cadre(val x: Int, val y: Int, val largeur: Int, val hauteur: Int)

    private fun luma(p: Int): Int {
        val r = (p shr 16) and 0xff
        val g = (p shr 8) and 0xff
        val b = p and 0xff
        /**
         * The weights sum to 1000, so the result stays in 0..255; a grey pixel (v, v, v) gives
         * exactly v.
         */
        return (299 * r + 587 * g + 114 * b) / 1000
    }

    // ---- Niveaux auto (luminance) ----

    /** Étire les tons : [low;high] → [0;255] via la luminance. `gainMax` plafonne le gain appliqué (défaut 1.8x). */
    fun niveauxAuto(px: IntArray, gainMax: Float = 1.8f) {
        if (px.isEmpty()) return
        val histo = IntArray(256)
        for (p in px) histo[luma(p)]++
        val seuil = px.size * 0.005                         // 0,5 % écrêtés
        var low = 0; var acc = 0
        // This stops at the first bin that would push the clipped count past the threshold, so
        // that bin becomes `low`.
        while (low < 255 && acc + histo[low] <= seuil) { acc += histo[low]; low++ }
        var high = 255; acc = 0
        while (high > 0 && acc + histo[high] <= seuil) { acc += histo[high]; high-- }
        val plage = high - low
        // An almost flat image (range under 8) is left unchanged, to avoid amplifying noise.
        if (plage < 8 || (low <= 3 && high >= 252)) return   // plage trop étroite ou déjà pleine échelle
        var facteur = 255f / plage
        if (facteur > gainMax) facteur = gainMax            // plafond : accentue sans calciner
        if (facteur <= 1.01f && low == 0) return
        // When the gain is capped, the stretched range is narrower than 255, so this centres it.
        // With a range of 100 at 1.8x, the span is 180 and the offset is 37.5.
        val decalage = if (facteur == gainMax) (255f - plage * facteur) / 2f else 0f
        // One curve from the luminance bounds is applied to R, G and B alike. The mask keeps
        // alpha.
        val lut = IntArray(256) { v -> (((v - low) * facteur) + decalage).roundToInt().coerceIn(0, 255) }
        for (i in px.indices) {
            val p = px[i]
            px[i] = (p and 0xFF000000.toInt()) or
                (lut[(p shr 16) and 255] shl 16) or (lut[(p shr 8) and 255] shl 8) or lut[p and 255]
        }
    }

    // ---- Vibrance ----

    /** Renforce la couleur des pixels ternes (plus ils le sont, plus on les booste) ; n'affecte ni les gris ni l'alpha. */
    fun vibrance(px: IntArray, force: Float = 0.25f) {
        for (i in px.indices) {
            val p = px[i]
            val r = (p shr 16) and 255; val g = (p shr 8) and 255; val b = p and 255
            val mx = maxOf(r, g, b)
            // Black is skipped to avoid dividing by zero in the saturation.
            if (mx == 0) continue
            val mn = minOf(r, g, b)
            // The boost goes from 1 + force for greys down to 1 for fully saturated colours. For
            // (200, 100, 100), the saturation is 0.5, giving 1.125.
            val facteur = 1f + (1f - (mx - mn) / mx.toFloat()) * force
            val y = luma(p).toFloat()
            // Each channel is pushed away from the luminance. A grey has v == y, so it stays
            // unchanged.
            fun c(v: Int) = (y + (v - y) * facteur).roundToInt().coerceIn(0, 255)
            px[i] = (p and 0xFF000000.toInt()) or (c(r) shl 16) or (c(g) shl 8) or c(b)
        }
    }

    // ---- Recadrage intelligent ----

    /** Carte de gradient (détail/netteté estimé) ; fortes valeurs = sujets intéressants. */
    fun carteInteret(px: IntArray, l: Int, h: Int): FloatArray {
        val lum = IntArray(px.size) { luma(px[it]) }
        val carte = FloatArray(px.size)
        // Border pixels stay at 0, and an image under 3×3 gives an all-zero map.
        for (y in 1 until h - 1) for (x in 1 until l - 1) {
            val i = y * l + x
            val gx = abs(lum[i + 1] - lum[i - 1])
            val gy = abs(lum[i + l] - lum[i - l])
            carte[i] = (gx + gy).toFloat()
        }
        return carte
    }

    /** Fenêtre de proportion [ratio] (largeur/hauteur) qui maximise le détail, recentrée vers le milieu (pas de vides). Jamais déformé. */
    fun meilleurCadre(carte: FloatArray, l: Int, h: Int, ratio: Float): Cadre {
        require(l > 0 && h > 0 && ratio > 0f)
        // For a 96×54 thumbnail and ratio 9/16, the window is 30×54.
        val (cw, ch) = if (l.toFloat() / h > ratio) {
            Pair((h * ratio).roundToInt().coerceIn(1, l), h)   // trop large → on rogne la largeur
        } else {
            Pair(l, (l / ratio).roundToInt().coerceIn(1, h))   // trop haut → on rogne la hauteur
        }
        // intégrale 2D de la carte → somme O(1) de n'importe quelle fenêtre
        val stride = l + 1
        val int = DoubleArray((h + 1) * stride)
        for (y in 0 until h) {
            var ligne = 0.0
            for (x in 0 until l) {
                ligne += carte[y * l + x]
                // Row 0 and column 0 stay at zero, so `somme` needs no bounds checks.
                int[(y + 1) * stride + (x + 1)] = int[y * stride + (x + 1)] + ligne
            }
        }
        fun somme(x: Int, y: Int, ww: Int, hh: Int): Double =
            int[(y + hh) * stride + (x + ww)] - int[y * stride + (x + ww)] -
                int[(y + hh) * stride + x] + int[y * stride + x]
        // A map with no detail would divide by zero. Instead every share becomes 0 and the penalty
        // alone picks the centre.
        val detail = somme(0, 0, l, h).coerceAtLeast(1e-9)
        val culX = l - cw; val culY = h - ch
        var meilleur = Double.NEGATIVE_INFINITY; var cx0 = culX / 2; var cy0 = culY / 2
        for (my in 0..culY) for (mx in 0..culX) {
            val sc = somme(mx, my, cw, ch) / detail            // part du détail conservé
            val dx = if (culX > 0) abs(mx - culX / 2.0) / culX else 0.0   // recadrage excentré : gradué, pas binaire
            val dy = if (culY > 0) abs(my - culY / 2.0) / culY else 0.0
            // Each axis costs up to 0.08, against a detail share between 0 and 1.
            val punition = (dx + dy) * 0.08                    // plus le cadre est excentré, plus il est pénalisé
            val score = sc - punition
            // The strict comparison keeps the first position when scores tie.
            if (score > meilleur) { meilleur = score; cx0 = mx; cy0 = my }
        }
        return Cadre(cx0, cy0, cw, ch)
    }

    /** Traduit un cadre calculé sur l'image réduite (facteur [echelle] = largeur réduite / largeur originale) vers l'image originale, avec la bonne proportion. */
    fun agrandirCadre(c: Cadre, echelle: Float, largeurOrig: Int, hauteurOrig: Int, ratio: Float): Cadre {
        // The size is recomputed from the original dimensions rather than scaled, so the ratio is
        // exact there.
        val (cw, ch) = if (largeurOrig.toFloat() / hauteurOrig > ratio) {
            Pair((hauteurOrig * ratio).roundToInt().coerceAtMost(largeurOrig), hauteurOrig)
        } else {
            Pair(largeurOrig, (largeurOrig / ratio).roundToInt().coerceAtMost(hauteurOrig))
        }
        val w = cw.coerceAtLeast(1); val h = ch.coerceAtLeast(1)
        // The clamp keeps the window inside the original, since rounding can push it past the
        // edge.
        val x = (c.x / echelle).roundToInt().coerceIn(0, largeurOrig - w)
        val y = (c.y / echelle).roundToInt().coerceIn(0, hauteurOrig - h)
        return Cadre(x, y, w, h)
    }
}
