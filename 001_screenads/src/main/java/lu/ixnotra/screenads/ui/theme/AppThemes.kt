/*
 * Defines ten fixed color themes and picks which one to show. Each theme pairs background,
 * surface, text, muted, line and accent colors with a title font. ALL holds the themes in display
 * order. byId looks a theme up by its stored id and falls back to NUIT. resolve either follows the
 * system dark setting (NUIT or CRAIE) or hands the saved theme id to byId. The file also holds
 * sRGB relative-luminance and contrast-ratio helpers that compare two colors.
 */
package lu.ixnotra.screenads.ui.theme

import androidx.compose.ui.graphics.Color
import kotlin.math.pow
import lu.ixnotra.screenads.data.AppearancePrefs

/**
 * Les 10 thèmes de l'app.
 */
object AppThemes {

    /**
     * Turns a 0xAARRGGBB literal into a Color; every literal below starts with FF, so all theme
     * colors are fully opaque.
     */
    private fun Long.c() = Color(this)

    /**
     * Also the fallback for byId and the dark choice when resolve follows the system.
     */
    val NUIT = AppTheme(
        id = "nuit", name = "Nuit",
        bg = 0xFF0C0C0D.c(), surface = 0xFF161618.c(), text = 0xFFF5F3EE.c(),
        muted = 0xFF9C9A94.c(), line = 0xFF2A2A2E.c(), accent = 0xFFFF5A36.c(),
        onAccent = 0xFF0C0C0D.c(), titleFont = TitleFont.INSTRUMENT_SERIF,
    )

    /**
     * Light choice when resolve follows the system.
     */
    val CRAIE = AppTheme(
        id = "craie", name = "Craie",
        bg = 0xFFF6F4EF.c(), surface = 0xFFFFFFFF.c(), text = 0xFF141414.c(),
        muted = 0xFF5E5B55.c(), line = 0xFFDEDAD2.c(), accent = 0xFFC2410C.c(),
        onAccent = 0xFFFFFFFF.c(), titleFont = TitleFont.INSTRUMENT_SERIF,
    )

    /**
     * The remaining themes are private and reachable only through ALL or byId.
     */
    private val ARDOISE = AppTheme(
        id = "ardoise", name = "Ardoise",
        bg = 0xFF1C2622.c(), surface = 0xFF24302B.c(), text = 0xFFECE6D6.c(),
        muted = 0xFFA3B0A8.c(), line = 0xFF34433C.c(), accent = 0xFFD7B56D.c(),
        onAccent = 0xFF1C2622.c(), titleFont = TitleFont.FRAUNCES_ITALIC,
    )

    private val BORDEAUX = AppTheme(
        id = "bordeaux", name = "Bordeaux",
        bg = 0xFF2A0E14.c(), surface = 0xFF3A1520.c(), text = 0xFFF6E7E1.c(),
        muted = 0xFFC9A9A4.c(), line = 0xFF4E2330.c(), accent = 0xFFE9B872.c(),
        onAccent = 0xFF2A0E14.c(), titleFont = TitleFont.PLAYFAIR,
    )

    private val OLIVE = AppTheme(
        id = "olive", name = "Olive",
        bg = 0xFFEEF0E4.c(), surface = 0xFFFFFFFF.c(), text = 0xFF20241A.c(),
        muted = 0xFF5B6150.c(), line = 0xFFD5D9C6.c(), accent = 0xFF4F6B24.c(),
        onAccent = 0xFFFFFFFF.c(), titleFont = TitleFont.DM_SERIF,
    )

    private val OCEAN = AppTheme(
        id = "ocean", name = "Océan",
        bg = 0xFF0B1A26.c(), surface = 0xFF12263A.c(), text = 0xFFE8F1F8.c(),
        muted = 0xFF9DB3C6.c(), line = 0xFF1F3A52.c(), accent = 0xFF4FC3F7.c(),
        onAccent = 0xFF0B1A26.c(), titleFont = TitleFont.BRICOLAGE,
    )

    private val TERRACOTTA = AppTheme(
        id = "terracotta", name = "Terracotta",
        bg = 0xFFF4E6DA.c(), surface = 0xFFFFF8F2.c(), text = 0xFF2B1A12.c(),
        muted = 0xFF6E5446.c(), line = 0xFFE2CDBB.c(), accent = 0xFFA8441F.c(),
        onAccent = 0xFFFFFFFF.c(), titleFont = TitleFont.DM_SERIF,
    )

    private val NEON = AppTheme(
        id = "neon", name = "Néon",
        bg = 0xFF0E0A1A.c(), surface = 0xFF18122B.c(), text = 0xFFF3EEFF.c(),
        muted = 0xFFABA3C7.c(), line = 0xFF2A2245.c(), accent = 0xFFFF3EA5.c(),
        onAccent = 0xFF0E0A1A.c(), titleFont = TitleFont.BRICOLAGE,
    )

    private val PISTACHE = AppTheme(
        id = "pistache", name = "Pistache",
        bg = 0xFFF1F6EC.c(), surface = 0xFFFFFFFF.c(), text = 0xFF1A2416.c(),
        muted = 0xFF56634F.c(), line = 0xFFD6E2CC.c(), accent = 0xFF23784A.c(),
        onAccent = 0xFFFFFFFF.c(), titleFont = TitleFont.FRAUNCES_ITALIC,
    )

    private val MOKA = AppTheme(
        id = "moka", name = "Moka",
        bg = 0xFF1E1611.c(), surface = 0xFF2A1F18.c(), text = 0xFFF3E9DD.c(),
        muted = 0xFFB8A796.c(), line = 0xFF3D2E24.c(), accent = 0xFFE0A458.c(),
        onAccent = 0xFF1E1611.c(), titleFont = TitleFont.PLAYFAIR,
    )

    /**
     * byId returns the first match, so ids must stay distinct; the ten here are.
     */
    val ALL: List<AppTheme> = listOf(
        NUIT, CRAIE, ARDOISE, BORDEAUX, OLIVE, OCEAN, TERRACOTTA, NEON, PISTACHE, MOKA,
    )

    /**
     * A null or unknown id yields NUIT, e.g. byId("moka") gives MOKA but byId("xyz") gives NUIT.
     */
    fun byId(id: String?): AppTheme = ALL.firstOrNull { it.id == id } ?: NUIT

    /**
     * Résout le thème à afficher en fonction des préférences :
     * - "Synchro système" : Nuit en mode sombre, Craie sinon.
     * - Sinon le thème préféré de l'utilisateur.
     */
    fun resolve(prefs: AppearancePrefs, systemDark: Boolean): AppTheme =
        if (prefs.followSystem) {
            // While followSystem is set, the saved themeId is ignored.
            if (systemDark) NUIT else CRAIE
        } else byId(prefs.themeId)
}

/** luminance relative (sRGB) */
private fun channelLuminance(c: Float): Float =
    if (c <= 0.03928f) c / 12.92f else ((c + 0.055f) / 1.055f).toDouble().pow(2.4).toFloat()

/**
 * Channels are 0..1 and the weights sum to 1, so the result stays in 0..1: white gives 1, black
 * gives 0.
 */
internal fun luminance(c: Color): Float =
    0.2126f * channelLuminance(c.red) +
        0.7152f * channelLuminance(c.green) +
        0.0722f * channelLuminance(c.blue)

/**
 * The 0.05 offset keeps the divisor positive even for black; dividing the larger by the smaller
 * makes the ratio order-independent and at least 1, e.g. white on black is 1.05 / 0.05 = 21.
 */
internal fun contrast(a: Color, b: Color): Float {
    val la = luminance(a) + 0.05f
    val lb = luminance(b) + 0.05f
    return if (la > lb) la / lb else lb / la
}
