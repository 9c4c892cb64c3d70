package lu.ixnotra.screenads.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Palette applicative. [isDark] choisit aussi les couleurs de statut
 * ([success], [warning]).
 */
data class AppColors(
    val bg: Color,
    val surface: Color,
    val text: Color,
    val muted: Color,
    val soft: Color,
    val line: Color,
    val lineStrong: Color,
    val accent: Color,
    val onAccent: Color,
    val isDark: Boolean,
) {
    /**
     * Computed from isDark on every read, so copy(isDark = …) switches both status colors
     * together.
     */
    val success: Color get() = Color(if (isDark) 0xFF3DDC84 else 0xFF1E8E4E)
    val warning: Color get() = Color(if (isDark) 0xFFFFB020 else 0xFFB26A00)
}
