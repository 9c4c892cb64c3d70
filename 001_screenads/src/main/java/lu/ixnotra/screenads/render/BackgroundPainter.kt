/*
 * Turns a BackgroundSpec into pixels: render allocates an ARGB_8888 bitmap and hands it to paint,
 * which dispatches on the spec variant to a solid fill, a linear gradient, a cover-fitted photo or
 * Textures. Photos are optionally blurred through Blur.box and darkened with a black veil.
 * dominantColor returns one representative colour for a spec without drawing anything.
 */
package lu.ixnotra.screenads.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin

object BackgroundPainter {

    /** Rend le fond dans un bitmap w×h. */
    fun render(spec: BackgroundSpec, width: Int, height: Int): Bitmap {
        // A zero or negative size throws IllegalArgumentException before any bitmap is allocated.
        require(width > 0 && height > 0) { "Taille de fond invalide : ${width}x$height" }
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        paint(Canvas(bmp), spec, width, height)
        return bmp
    }

    /** Dessine le fond directement sur un canvas. */
    fun paint(canvas: Canvas, spec: BackgroundSpec, w: Int, h: Int) {
        // OR-ing 0xFF into the top byte forces the solid colour opaque.
        when (spec) {
            is BackgroundSpec.Solid   -> canvas.drawColor(spec.color or (0xFF shl 24))
            is BackgroundSpec.Gradient -> gradient(canvas, spec, w, h)
            is BackgroundSpec.Photo    -> photo(canvas, spec, w, h)
            is BackgroundSpec.Procedural -> Textures.paint(canvas, spec, w, h)
        }
    }

    /** Couleur dominante du fond. */
    fun dominantColor(spec: BackgroundSpec): Int = when (spec) {
        is BackgroundSpec.Solid -> spec.color
        is BackgroundSpec.Gradient -> spec.colors.fold(spec.colors.firstOrNull() ?: 0xFF000000.toInt()) { acc, c ->
            ColorKit.lerp(acc, c, 0.5f)
        }
        is BackgroundSpec.Procedural -> spec.palette.background
        is BackgroundSpec.Photo -> {
            // Filtered scaling to 1×1 averages the photo into one pixel, which is forced opaque
            // and then darkened by dim, as the drawn veil does.
            val tiny = Bitmap.createScaledBitmap(spec.bitmap, 1, 1, true)
            ColorKit.lerp(tiny.getPixel(0, 0) or (0xFF shl 24), Color.BLACK, spec.dim)
        }
    }

    private fun gradient(canvas: Canvas, spec: BackgroundSpec.Gradient, w: Int, h: Int) {
        // LinearGradient needs at least two colours, so an empty list becomes black to black and a
        // single colour is doubled.
        val colors = when (spec.colors.size) {
            0 -> intArrayOf(Color.BLACK, Color.BLACK)
            1 -> intArrayOf(spec.colors[0], spec.colors[0])
            else -> spec.colors.toIntArray()
        }
        val theta = Math.toRadians(spec.angleDeg.toDouble())
        val sx = sin(theta).toFloat()
        // Canvas y grows downward, so cos is negated: 0° points up (0,-1) and 90° points right
        // (1,0).
        val sy = -cos(theta).toFloat()          // 0° = vertical montant, 90° = horizontal
        // Half the rectangle projected on the direction, so the stops run corner to corner; at 90°
        // on 1080×1920, half = 540 and x goes from 0 to 1080.
        val half = (abs(w * sx) + abs(h * sy)) / 2f
        val cx = w / 2f
        val cy = h / 2f
        val shader = LinearGradient(
            cx - sx * half, cy - sy * half,
            cx + sx * half, cy + sy * half,
            colors, null, Shader.TileMode.CLAMP
        )
        val paint = Paint(Paint.DITHER_FLAG or Paint.ANTI_ALIAS_FLAG).apply { this.shader = shader }
        canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), paint)
    }

    private fun photo(canvas: Canvas, spec: BackgroundSpec.Photo, w: Int, h: Int) {
        val src = spec.bitmap
        // Radii up to 0.5 count as no blur.
        if (spec.blurRadius <= 0.5f) {
            Draw.bitmapCover(canvas, src, RectF(0f, 0f, w.toFloat(), h.toFloat()))
        } else {
            // flou vrai : downscale → box blur → upscale
            val sample = (spec.blurRadius / 3f).coerceIn(2f, 24f)
            // For blurRadius 30, sample = 10 and w = 1080 give dw = 108; each side keeps at least
            // 8 px.
            val dw = max(8, (w / sample).roundToInt())
            val dh = max(8, (h / sample).roundToInt())
            val small = Bitmap.createBitmap(dw, dh, Bitmap.Config.ARGB_8888)
            Draw.bitmapCover(Canvas(small), src, RectF(0f, 0f, dw.toFloat(), dh.toFloat()))
            // The radius is scaled to the small bitmap (30 / 10 = 3).
            Blur.box(small, max(1, (spec.blurRadius / sample).roundToInt()), passes = 3)
            val dst = Rect(0, 0, w, h)
            // A null source rect takes the whole small bitmap; bitmap filtering smooths the
            // upscale.
            canvas.drawBitmap(small, null, dst, Paint(Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG))
            small.recycle()
        }
        if (spec.dim > 0f) {
            // dim is clamped to 0..1 and becomes the alpha of a black layer drawn over the photo.
            val veil = ColorKit.withAlpha(Color.BLACK, spec.dim.coerceIn(0f, 1f))
            canvas.drawColor(veil)
        }
    }
}
