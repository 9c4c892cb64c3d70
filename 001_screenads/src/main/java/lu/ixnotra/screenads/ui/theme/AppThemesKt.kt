@file:JvmName("AppThemesKt")

package lu.ixnotra.screenads.ui.theme

import androidx.compose.ui.graphics.Color
import kotlin.math.pow

/** luminance relative (sRGB) */
private fun channelLuminance(c: Float): Float =
    if (c <= 0.03928f) c / 12.92f else ((c + 0.055f) / 1.055f).toDouble().pow(2.4).toFloat()

internal fun luminance(c: Color): Float =
    0.2126f * channelLuminance(c.red) +
        0.7152f * channelLuminance(c.green) +
        0.0722f * channelLuminance(c.blue)

internal fun contrast(a: Color, b: Color): Float {
    val la = luminance(a) + 0.05f
    val lb = luminance(b) + 0.05f
    // Lighter over darker, so argument order is irrelevant; black on white gives 1.05 / 0.05 = 21.
    return if (la > lb) la / lb else lb / la
}
