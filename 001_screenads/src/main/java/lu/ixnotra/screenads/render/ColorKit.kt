package lu.ixnotra.screenads.render

import android.graphics.Color
import kotlin.math.pow
import kotlin.math.roundToInt

/** Mini-algèbre couleur. */
object ColorKit {

    fun lerp(a: Int, b: Int, t: Float): Int {
        // t is clamped, so results never leave the span between a and b. Alpha is blended too.
        val f = t.coerceIn(0f, 1f)
        val ar = Color.red(a); val ag = Color.green(a); val ab = Color.blue(a); val aa = Color.alpha(a)
        val br = Color.red(b); val bg = Color.green(b); val bb = Color.blue(b); val ba = Color.alpha(b)
        return Color.argb(
            (aa + (ba - aa) * f).roundToInt(),
            (ar + (br - ar) * f).roundToInt(),
            (ag + (bg - ag) * f).roundToInt(),
            (ab + (bb - ab) * f).roundToInt()
        )
    }

    /** Eclaircit (t>0) ou assombrit (t<0). */
    fun shade(c: Int, t: Float): Int = if (t >= 0f) lerp(c, Color.WHITE, t) else lerp(c, Color.BLACK, -t)

    fun withAlpha(c: Int, a: Float): Int {
        // E.g. 0.3 gives 77. Any existing alpha of c is replaced.
        val alpha = (a.coerceIn(0f, 1f) * 255f).roundToInt()
        return (c and 0x00FFFFFF) or (alpha shl 24)
    }

    private fun channel(v: Int): Double {
        val c = v / 255.0
        return if (c <= 0.03928) c / 12.92 else ((c + 0.055) / 1.055).pow(2.4)
    }

    /**
     * Relative luminance in 0..1; alpha is ignored.
     */
    fun luminance(c: Int): Double =
        0.2126 * channel(Color.red(c)) + 0.7152 * channel(Color.green(c)) + 0.0722 * channel(Color.blue(c))

    /** Ratio de contraste WCAG entre deux couleurs (1..21). */
    fun contrast(a: Int, b: Int): Double {
        val la = luminance(a); val lb = luminance(b)
        val hi = maxOf(la, lb); val lo = minOf(la, lb)
        // White on black gives 1.05 / 0.05 = 21.
        return (hi + 0.05) / (lo + 0.05)
    }

    fun isDark(c: Int): Boolean = luminance(c) < 0.22

    /**
     * Renvoie `preferred` s'il est lisible (≥ minRatio sur `bg`), sinon le premier
     * lisible parmi les fallbacks puis blanc et quasi-noir, sinon le plus contrasté d'entre eux.
     */
    fun readable(preferred: Int, bg: Int, minRatio: Double, vararg fallbacks: Int): Int {
        // preferred wins whenever it passes, even if a fallback contrasts more.
        if (contrast(preferred, bg) >= minRatio) return preferred
        // White and near-black are always appended, so the pool is never empty and maxBy cannot
        // throw.
        val pool = fallbacks.toList() + listOf(Color.WHITE, rgb(0x111111))
        return pool.firstOrNull { contrast(it, bg) >= minRatio }
            ?: pool.maxBy { contrast(it, bg) }
    }

    /** Meilleure (lisible) encre sur un fond unicolore. */
    fun onColor(bg: Int, vararg prefs: Int): Int =
        readable(prefs.firstOrNull() ?: 0xFFFFFFFF.toInt(), bg, 4.0, *prefs)
}
