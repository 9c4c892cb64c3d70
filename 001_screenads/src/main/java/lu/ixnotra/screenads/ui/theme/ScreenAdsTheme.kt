/*
 * Turns an AppTheme into a color palette, a title typography and a Material 3 color scheme, and
 * hands them to descendant composables through composition locals. colorsOf builds the target
 * palette, and ScreenAdsTheme animates each color toward it. The typography is rebuilt only when
 * the title font changes. The dark or light Material scheme is chosen from isDark. Everything is
 * provided inside MaterialTheme, and readers with no ScreenAdsTheme above them get the NUIT
 * defaults.
 */
package lu.ixnotra.screenads.ui.theme

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

/** Courbes de mouvement : ease-out-soft, ease-mask. */
val EaseOutSoft = CubicBezierEasing(0.2f, 0.8f, 0.2f, 1f)
val EaseMask = CubicBezierEasing(0.7f, 0f, 0.2f, 1f)

val LocalAppColors = staticCompositionLocalOf { colorsOf(AppThemes.NUIT) }
val LocalAppType = staticCompositionLocalOf { AppType(Fonts.InstrumentSerif, false) }
val LocalAppTheme = staticCompositionLocalOf { AppThemes.NUIT }

/**
 * Two shades are blended toward text: soft sits 45% of the way from muted, lineStrong only 9% from
 * line. With a muted channel of 0.4 and text of 1.0, soft is 0.4 + 0.6 × 0.45 = 0.67.
 */
fun colorsOf(t: AppTheme) = AppColors(
    bg = t.bg, surface = t.surface, text = t.text, muted = t.muted,
    soft = lerp(t.muted, t.text, 0.45f), line = t.line,
    lineStrong = lerp(t.line, t.text, 0.09f),
    accent = t.accent, onAccent = t.onAccent, isDark = t.isDark,
)

/**
 * Applique une AppTheme à ses descendants : couleurs, type et thème courant.
 */
@Composable
fun ScreenAdsTheme(theme: AppTheme, content: @Composable () -> Unit) {
    // Les couleurs sont animées (~500 ms) : changer de thème déplace le fond, la
    // surface, le texte, les bordures et la teinte de façon fluide, au lieu d'un
    // basculement sec.
    val c = run {
        val target = colorsOf(theme)
        // Each call creates its own animation state, so the nine calls below must run in the same
        // order on every composition.
        @Composable
        fun anim(v: Color) = animateColorAsState(
            targetValue = v,
            animationSpec = tween(durationMillis = 500, easing = EaseOutSoft),
            label = "couleur",
        )
        // isDark comes straight from the target and is not animated, so the dark or light scheme
        // flips at once while the colors are still moving.
        AppColors(
            bg = anim(target.bg).value,
            surface = anim(target.surface).value,
            text = anim(target.text).value,
            muted = anim(target.muted).value,
            soft = anim(target.soft).value,
            line = anim(target.line).value,
            lineStrong = anim(target.lineStrong).value,
            accent = anim(target.accent).value,
            onAccent = anim(target.onAccent).value,
            isDark = target.isDark,
        )
    }
    // Le type n'est recalculé qu'au changement de police de titre.
    val type = remember(theme.titleFont) {
        // The italic flag is true only for FRAUNCES_ITALIC.
        AppType(Fonts.title(theme.titleFont), theme.titleFont == TitleFont.FRAUNCES_ITALIC)
    }
    // The scheme is built from the animated colors, so Material components follow the same
    // transition. surfaceVariant reuses surface.
    val scheme = if (c.isDark) {
        darkColorScheme(
            primary = c.accent, onPrimary = c.onAccent, background = c.bg,
            onBackground = c.text, surface = c.surface, onSurface = c.text,
            surfaceVariant = c.surface, onSurfaceVariant = c.muted, outline = c.line,
        )
    } else {
        lightColorScheme(
            primary = c.accent, onPrimary = c.onAccent, background = c.bg,
            onBackground = c.text, surface = c.surface, onSurface = c.text,
            surfaceVariant = c.surface, onSurfaceVariant = c.muted, outline = c.line,
        )
    }
    MaterialTheme(colorScheme = scheme) {
        // Provided inside MaterialTheme, this LocalTextStyle replaces the one MaterialTheme sets,
        // so plain text gets the body style in the animated text color.
        CompositionLocalProvider(
            LocalAppColors provides c,
            LocalAppType provides type,
            LocalAppTheme provides theme,
            LocalTextStyle provides type.body.copy(color = c.text),
            content = content,
        )
    }
}
