package lu.ixnotra.screenads.ai

import android.graphics.Color
import androidx.core.graphics.ColorUtils
import kotlin.math.abs
import lu.ixnotra.screenads.render.ColorKit
import lu.ixnotra.screenads.render.Palette

/** Calculs de couleur (ARGB) de la couche IA : HSL, écart de teinte, mélange, lisibilité. */
internal object Couleurs {

    fun rgb(r: Int, g: Int, b: Int): Int = Color.rgb(r, g, b)

    fun luminance(c: Int): Double = ColorKit.luminance(c)

    fun estSombre(c: Int): Boolean = ColorKit.isDark(c)

    /** Déplace [a] de la fraction [t] vers [b]. */
    fun melange(a: Int, b: Int, t: Float): Int = ColorKit.lerp(a, b, t)

    /** [teinte 0..360, saturation 0..1, luminosité 0..1]. */
    fun versHsl(c: Int): FloatArray = FloatArray(3).also { ColorUtils.colorToHSL(c, it) }

    fun depuisHsl(h: Float, s: Float, l: Float): Int = ColorUtils.HSLToColor(floatArrayOf(h, s, l))

    fun saturation(c: Int): Float = versHsl(c)[1]

    /** Écart de teinte sur le cercle chromatique, en degrés (0..180). */
    fun ecartTeinte(a: Int, b: Int): Float {
        val d = abs(versHsl(a)[0] - versHsl(b)[0]) % 360f
        return minOf(d, 360f - d)
    }

    /** « #RRGGBB » (dièse facultatif) → couleur opaque, ou null. */
    fun parseHex(s: String): Int? {
        val hex = s.trim().removePrefix("#")
        if (hex.length != 6 || hex.any { Character.digit(it, 16) < 0 }) return null
        return (hex.toLong(16) or 0xFF000000L).toInt()
    }

    /**
     * Passe de lisibilité finale sur le fond : texte 4,5, secondaire 3,2, accent 2,8 (les seuils
     * du rendu). Une couleur trop peu contrastée est éclaircie sur fond sombre, assombrie sur fond
     * clair, pas à pas, pour garder sa teinte.
     */
    fun corrigerPalette(p: Palette): Palette = p.copy(
        text = lisible(p.text, p.background, 4.5),
        muted = lisible(p.muted, p.background, 3.2),
        accent = lisible(p.accent, p.background, 2.8),
    )

    private fun lisible(c: Int, fond: Int, ratio: Double): Int {
        val cible = if (estSombre(fond)) Color.WHITE else Color.BLACK
        var t = 0f
        var r = c
        while (ColorKit.contrast(r, fond) < ratio && t < 1f) {
            t += 0.1f
            r = melange(c, cible, t)
        }
        return r
    }
}
