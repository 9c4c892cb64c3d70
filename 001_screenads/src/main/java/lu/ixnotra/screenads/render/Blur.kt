/*
 * Blurs a bitmap in place: box copies its pixels into an int array, runs each pass as a horizontal
 * then a vertical sliding-window average, and writes the result back. The two passes ping-pong
 * between two arrays, so the result always ends in pixels. Alpha, red, green and blue are averaged
 * separately.
 */
package lu.ixnotra.screenads.render

import android.graphics.Bitmap

/** Flou de boîte rapide (≈ gaussien après quelques passes) sur un Bitmap ARGB. */
object Blur {

    /** Applique `passes` fois un flou horizontal puis vertical de rayon `radius`. In-place. */
    fun box(bmp: Bitmap, radius: Int, passes: Int) {
        val w = bmp.width; val h = bmp.height
        val pixels = IntArray(w * h)
        val tmp = IntArray(w * h)
        bmp.getPixels(pixels, 0, w, 0, 0, w, h)
        repeat(passes) {
            pass(pixels, tmp, w, h, radius, horizontal = true)
            pass(tmp, pixels, w, h, radius, horizontal = false)
        }
        bmp.setPixels(pixels, 0, w, 0, 0, w, h)
    }

    private fun pass(src: IntArray, dst: IntArray, w: Int, h: Int, r: Int, horizontal: Boolean) {
        val len = if (horizontal) w else h
        val lines = if (horizontal) h else w
        // Positions are clamped, so samples past an edge repeat the edge pixel.
        fun idx(line: Int, pos: Int): Int {
            val p = pos.coerceIn(0, len - 1)
            return if (horizontal) line * w + p else p * w + line
        }
        for (line in 0 until lines) {
            var a = 0; var r2 = 0; var g = 0; var b = 0
            // Seeds the window sum for position 0 over -r..r.
            for (i in -r..r) {
                val c = src[idx(line, i)]
                a += (c ushr 24); r2 += (c shr 16) and 0xFF; g += (c shr 8) and 0xFF; b += c and 0xFF
            }
            // Window size 2r+1, e.g. 7 for r = 3; r = 0 copies unchanged.
            val div = (r shl 1) + 1
            for (pos in 0 until len) {
                dst[idx(line, pos)] =
                    ((a / div) shl 24) or ((r2 / div) shl 16) or ((g / div) shl 8) or (b / div)
                // Slides the window in constant time by removing the pixel leaving at pos-r and
                // adding the one entering at pos+r+1.
                val out = src[idx(line, pos - r)]
                val inn = src[idx(line, pos + r + 1)]
                a += (inn ushr 24) - (out ushr 24)
                r2 += ((inn shr 16) and 0xFF) - ((out shr 16) and 0xFF)
                g += ((inn shr 8) and 0xFF) - ((out shr 8) and 0xFF)
                b += (inn and 0xFF) - (out and 0xFF)
            }
        }
    }
}
