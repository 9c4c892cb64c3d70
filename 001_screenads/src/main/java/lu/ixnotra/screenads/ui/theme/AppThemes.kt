package lu.ixnotra.screenads.ui.theme

import androidx.compose.ui.graphics.Color

import lu.ixnotra.screenads.data.AppearancePrefs

/**
 * Les 10 thèmes de l'app.
 */
object AppThemes {

    /**
     * Color(Long) reads the value as ARGB, so the leading 0xFF in every literal below makes the
     * colour fully opaque.
     */
    private fun Long.c() = Color(this)

    /**
     * NUIT and CRAIE stay public; resolve returns them directly for system sync, and byId falls
     * back to NUIT.
     */
    val NUIT = AppTheme(
        id = "nuit", name = "Nuit",
        bg = 0xFF0C0C0D.c(), bg2 = 0xFF161618.c(), canvas = 0xFFF5F3EE.c(),
        ink = 0xFF9C9A94.c(), mute = 0xFF2A2A2E.c(), muteFaint = 0xFFFF5A36.c(),
        accent = 0xFF0C0C0D.c(), display = TitleFont.INSTRUMENT_SERIF,
    )

    val CRAIE = AppTheme(
        id = "craie", name = "Craie",
        bg = 0xFFF6F4EF.c(), bg2 = 0xFFFFFFFF.c(), canvas = 0xFF141414.c(),
        ink = 0xFF5E5B55.c(), mute = 0xFFDEDAD2.c(), muteFaint = 0xFFC2410C.c(),
        accent = 0xFFFFFFFF.c(), display = TitleFont.INSTRUMENT_SERIF,
    )

    private val ARDOISE = AppTheme(
        id = "ardoise", name = "Ardoise",
        bg = 0xFF1C2622.c(), bg2 = 0xFF24302B.c(), canvas = 0xFFECE6D6.c(),
        ink = 0xFFA3B0A8.c(), mute = 0xFF34433C.c(), muteFaint = 0xFFD7B56D.c(),
        accent = 0xFF1C2622.c(), display = TitleFont.FRAUNCES_ITALIC,
    )

    private val BORDEAUX = AppTheme(
        id = "bordeaux", name = "Bordeaux",
        bg = 0xFF2A0E14.c(), bg2 = 0xFF3A1520.c(), canvas = 0xFFF6E7E1.c(),
        ink = 0xFFC9A9A4.c(), mute = 0xFF4E2330.c(), muteFaint = 0xFFE9B872.c(),
        accent = 0xFF2A0E14.c(), display = TitleFont.PLAYFAIR,
    )

    private val OLIVE = AppTheme(
        id = "olive", name = "Olive",
        bg = 0xFFEEF0E4.c(), bg2 = 0xFFFFFFFF.c(), canvas = 0xFF20241A.c(),
        ink = 0xFF5B6150.c(), mute = 0xFFD5D9C6.c(), muteFaint = 0xFF4F6B24.c(),
        accent = 0xFFFFFFFF.c(), display = TitleFont.DM_SERIF,
    )

    private val OCEAN = AppTheme(
        id = "ocean", name = "Océan",
        bg = 0xFF0B1A26.c(), bg2 = 0xFF12263A.c(), canvas = 0xFFE8F1F8.c(),
        ink = 0xFF9DB3C6.c(), mute = 0xFF1F3A52.c(), muteFaint = 0xFF4FC3F7.c(),
        accent = 0xFF0B1A26.c(), display = TitleFont.BRICOLAGE,
    )

    private val TERRACOTTA = AppTheme(
        id = "terracotta", name = "Terracotta",
        bg = 0xFFF4E6DA.c(), bg2 = 0xFFFFF8F2.c(), canvas = 0xFF2B1A12.c(),
        ink = 0xFF6E5446.c(), mute = 0xFFE2CDBB.c(), muteFaint = 0xFFA8441F.c(),
        accent = 0xFFFFFFFF.c(), display = TitleFont.DM_SERIF,
    )

    private val NEON = AppTheme(
        id = "neon", name = "Néon",
        bg = 0xFF0E0A1A.c(), bg2 = 0xFF18122B.c(), canvas = 0xFFF3EEFF.c(),
        ink = 0xFFABA3C7.c(), mute = 0xFF2A2245.c(), muteFaint = 0xFFFF3EA5.c(),
        accent = 0xFF0E0A1A.c(), display = TitleFont.BRICOLAGE,
    )

    private val PISTACHE = AppTheme(
        id = "pistache", name = "Pistache",
        bg = 0xFFF1F6EC.c(), bg2 = 0xFFFFFFFF.c(), canvas = 0xFF1A2416.c(),
        ink = 0xFF56634F.c(), mute = 0xFFD6E2CC.c(), muteFaint = 0xFF23784A.c(),
        accent = 0xFFFFFFFF.c(), display = TitleFont.FRAUNCES_ITALIC,
    )

    private val MOKA = AppTheme(
        id = "moka", name = "Moka",
        bg = 0xFF1E1611.c(), bg2 = 0xFF2A1F18.c(), canvas = 0xFFF3E9DD.c(),
        ink = 0xFFB8A796.c(), mute = 0xFF3D2E24.c(), muteFaint = 0xFFE0A458.c(),
        accent = 0xFF1E1611.c(), display = TitleFont.PLAYFAIR,
    )

    /**
     * A theme missing from this list can never be found by byId. Ids must be unique, since the
     * first match wins.
     */
    val ALL: List<AppTheme> = listOf(
        NUIT, CRAIE, ARDOISE, BORDEAUX, OLIVE, OCEAN, TERRACOTTA, NEON, PISTACHE, MOKA,
    )

    /**
     * Null, blank or unknown ids, such as a stale stored value, yield NUIT; matching is exact and
     * case-sensitive.
     */
    fun byId(id: String?): AppTheme = ALL.firstOrNull { it.id == id } ?: NUIT

    /**
     * Résout le thème à afficher en fonction des préférences :
     * - "Synchro système" : Nuit en mode sombre, Craie sinon.
     * - Sinon le thème préféré de l'utilisateur.
     */
    fun resolve(prefs: AppearancePrefs, systemDark: Boolean): AppTheme =
        if (prefs.followSystem) {
            // With followSystem on, themeId is not read at all; only the dark flag picks between
            // the two themes.
            if (systemDark) NUIT else CRAIE
        } else byId(prefs.themeId)
}
