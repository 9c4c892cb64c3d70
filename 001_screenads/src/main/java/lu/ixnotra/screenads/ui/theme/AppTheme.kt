package lu.ixnotra.screenads.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/** Thème d'app : couleurs et police de titre. */
data class AppTheme(
    val id: String, val name: String,
    val bg: Color, val surface: Color, val text: Color, val muted: Color, val line: Color,
    val accent: Color, val onAccent: Color,
    val titleFont: TitleFont,
) {
    /** Vrai quand le fond est sombre (luminance < 0.4). */
    val isDark get() = bg.luminance() < 0.4f
}
