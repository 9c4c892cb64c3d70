package lu.ixnotra.screenads.render

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.random.Random

/** Primitives de dessin réutilisées par les templates (cover crop, grain, vignette). */
object Draw {

    /**
     * Rogne `src` façon `object-fit: cover` dans `dst` (canvas). [focusY] (0..1, défaut centre) est
     * la position verticale du sujet dans le cadre source. Le crop reste monolithique (un seul
     * rectangle source).
     */
    fun bitmapCover(canvas: Canvas, src: Bitmap, dst: RectF, paint: Paint? = null, focusY: Float = 0.5f) {
        val sw = src.width.toFloat(); val sh = src.height.toFloat()
        // The larger ratio makes the bitmap fill dst, with the excess cropped. For example, a
        // 1000×500 source in a 400×400 dst gives s = max(0.4, 0.8) = 0.8, a 500×500 crop, and sx =
        // 250.
        val s = max(dst.width() / sw, dst.height() / sh)
        val cw = dst.width() / s; val ch = dst.height() / s
        val sx = (sw - cw) / 2f
        val maxTop = sh - ch
        // ch ≤ sh follows from s, so maxTop ≥ 0. A focusY of 0 keeps the top and 1 keeps the
        // bottom. Values outside 0..1 are clamped so the crop stays inside the source.
        val sy = (maxTop * focusY).coerceIn(0f, maxTop)
        val sRect = Rect(sx.roundToInt(), sy.roundToInt(), (sx + cw).roundToInt(), (sy + ch).roundToInt())
        canvas.drawBitmap(src, sRect, dst, paint ?: Paint(Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG or Paint.ANTI_ALIAS_FLAG))
    }

    /** Vignette douce : assombrit les bords pour détacher le sujet. [cy] = centre vertical. */
    fun vignette(canvas: Canvas, w: Int, h: Int, strength: Float, cy: Float = 0.45f) {
        if (strength <= 0f) return
        val cx = w / 2f; val cyPx = h * cy
        // The radius is 0.62 of the diagonal, so with the default cy every corner stays within the
        // gradient. The inner 45% of the radius stays untouched.
        val r = hypot(w.toDouble(), h.toDouble()).toFloat() * 0.62f
        Paint(Paint.DITHER_FLAG or Paint.ANTI_ALIAS_FLAG).also {
            it.shader = RadialGradient(
                cx, cyPx, r,
                intArrayOf(Color.TRANSPARENT, Color.TRANSPARENT, ColorKit.withAlpha(0xFF000000.toInt(), strength)),
                floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP
            )
        }.let { canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), it) }
    }

    /**
     * Grain procédural : bruit clair/sombre. La tuile n'est que 256×256 (65 536 px), répétée
     * sur toute la surface par un BitmapShader REPEAT. Le motif dépend de [seed].
     */
    fun grain(canvas: Canvas, w: Int, h: Int, seed: Long, amount: Float) {
        if (amount <= 0f) return
        val dim = 256
        val px = IntArray(dim * dim)
        // The same seed always gives the same tile. Long overflow in seed*31 wraps
        // deterministically.
        val r = Random(seed * 31 + 7)
        for (i in px.indices) {
            val n = r.nextFloat()
            val v = n - 0.5f
            // Alpha grows with distance from 0.5. For example, n = 0.9 with amount 0.2 gives
            // 0.8^1.5 × 0.2 × 255 ≈ 36.
            val a = (abs(v) * 2f).pow(1.5f) * amount * 255f
            // Clamping keeps alpha within one byte when amount > 1. Values above 0.5 give light
            // pixels and the rest give dark ones.
            px[i] = (a.toInt().coerceIn(0, 255) shl 24) or if (n > 0.5f) 0xFFFFFF else 0x000000
        }
        val g = Bitmap.createBitmap(px, dim, dim, Bitmap.Config.ARGB_8888)
        val p = Paint()
        p.shader = BitmapShader(g, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), p)
        g.recycle()
    }
}
