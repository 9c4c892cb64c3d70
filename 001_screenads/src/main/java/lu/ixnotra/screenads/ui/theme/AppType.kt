package lu.ixnotra.screenads.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * Typographie : titres dans la serif du thème (en italique quand c'est
 * Fraunces), texte courant en Inter Tight, étiquettes en JetBrains Mono.
 */
class AppType(
    val titleFamily: FontFamily,
    private val fraunces: Boolean,
) {
    /** Style d'emphase structurelle : toujours l'italique. */
    val emphasisStyle: FontStyle get() = FontStyle.Italic

    /**
     * Italic only when built with fraunces set. Line height equals the font size, e.g. 40.sp gives
     * 40.sp, so wrapped titles get no extra leading.
     */
    fun display(size: TextUnit) = TextStyle(
        fontFamily = titleFamily,
        fontWeight = FontWeight.Normal,
        fontStyle = if (fraunces) FontStyle.Italic else FontStyle.Normal,
        fontSize = size,
        letterSpacing = (-0.02).em,
        lineHeight = size * 1.0f,
    )

    val body = TextStyle(
        fontFamily = Fonts.InterTight,
        fontWeight = FontWeight.Normal,
        fontSize = 15.sp,
        lineHeight = 22.sp,
    )

    val bodySmall = TextStyle(
        fontFamily = Fonts.InterTight,
        fontWeight = FontWeight.Normal,
        fontSize = 13.sp,
        lineHeight = 19.sp,
    )

    /**
     * No line height set, so it follows the font's own metrics, unlike body and bodySmall.
     */
    val label = TextStyle(
        fontFamily = Fonts.InterTight,
        fontWeight = FontWeight.SemiBold,
        fontSize = 15.sp,
    )

    /** marque : Inter Tight gras, interlettrage resserré */
    val brand = TextStyle(
        fontFamily = Fonts.InterTight,
        fontWeight = FontWeight.Bold,
        fontSize = 15.sp,
        letterSpacing = (-0.02).em,
    )

    /**
     * Size defaults to 12.sp. Spacing is in em, so it scales with size: 0.02em at 12.sp is about
     * 0.24 sp.
     */
    fun mono(size: TextUnit = 12.sp) = TextStyle(
        fontFamily = Fonts.JetBrainsMono,
        fontSize = size,
        letterSpacing = 0.02.em,
    )

    /** étiquette kicker en JetBrains Mono, 11 sp, interlettrage 0,08em */
    val kicker = TextStyle(
        fontFamily = Fonts.JetBrainsMono,
        fontSize = 11.sp,
        letterSpacing = 0.08.em,
    )
}
