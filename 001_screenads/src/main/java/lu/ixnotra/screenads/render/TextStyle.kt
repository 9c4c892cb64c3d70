/*
 * Holds the type settings for one text; size is in pixels, and tracking is letter spacing in em.
 */
package lu.ixnotra.screenads.render

import android.graphics.Typeface
import android.text.Layout.Alignment

data class TextStyle(
    val typeface: Typeface,
    val size: Float,              // px
    val color: Int,
    val tracking: Float = 0f,     // letterSpacing en em
    val lineMult: Float = 1f,
    val align: Alignment = Alignment.ALIGN_CENTER,
    val uppercase: Boolean = false,
    val shadow: Boolean = false,
    val tabular: Boolean = false, // chiffres alignés
    val bold: Boolean = false,
) {
    /**
     * Scales only the size: size 40 with s 0.95 gives 38.
     */
    fun scaled(s: Float) = copy(size = size * s)
}
