/*
 * Persists the pairing token, the settings as JSON and an escape timestamp in the private "player"
 * SharedPreferences file. Token and settings writes use commit, so they reach storage before the
 * setter returns, while escapeAt uses apply. The name has no key of its own: it lives inside the
 * settings JSON. The companion supplies random tokens and PINs.
 */
package lu.ixnotra.screenads.player

import android.content.Context
import java.security.SecureRandom
import java.util.Locale
import lu.ixnotra.screenads.player.core.PlaylistParser
import lu.ixnotra.screenads.player.core.Settings
import lu.ixnotra.screenads.player.core.Sha256

/**
 * Préférences du lecteur : jeton d'appairage, réglages et nom affiché.
 */
class Prefs(context: Context) {
    private val prefs = context.getSharedPreferences("player", Context.MODE_PRIVATE)

    /**
     * A stored blank string reads as null, so paired is false for it.
     */
    var token: String?
        get() = prefs.getString(KEY_TOKEN, null)?.takeIf { it.isNotBlank() }
        set(value) { prefs.edit().putString(KEY_TOKEN, value).commit() }

    /** Vrai si un jeton d'appareil est enregistré. */
    val paired: Boolean get() = token != null

    /** Réglages persistés, ou réglages par défaut s'ils sont absents ou illisibles. */
    var settings: Settings
        get() {
            val defaults = Settings(name = DEFAULT_NAME)
            // An unparsable stored value silently yields the defaults, whose name is DEFAULT_NAME.
            return prefs.getString(KEY_SETTINGS, null)?.let { raw ->
                try { PlaylistParser.parseSettings(raw, defaults) } catch (e: Exception) { defaults }
            } ?: defaults
        }
        set(value) {
            prefs.edit().putString(KEY_SETTINGS, PlaylistParser.settingsToJson(value).toString())
                .commit()
        }

    /**
     * The setter reads the current settings and writes them all back with only the name replaced.
     */
    var name: String
        get() = settings.name.ifBlank { DEFAULT_NAME }
        set(value) { settings = settings.copy(name = value) }

    /** Instant d'échappement enregistré (0 si aucun). */
    var escapeAt: Long
        get() = prefs.getLong(KEY_ESCAPE, 0L)
        set(value) { prefs.edit().putLong(KEY_ESCAPE, value).apply() }

    companion object {
        private const val KEY_TOKEN = "token"
        private const val KEY_SETTINGS = "settings"
        private const val KEY_ESCAPE = "escapeAt"
        const val DEFAULT_NAME = "Écran ScreenAds"
        /**
         * newPin zero-pads a value in 0..999999, so 42 becomes "000042".
         */
        private val rnd = SecureRandom()

        /** 16 octets aléatoires en hexadécimal. */
        fun newToken(): String = Sha256.hex(ByteArray(16).also { rnd.nextBytes(it) })

        /** PIN à 6 chiffres. */
        fun newPin(): String = String.format(Locale.US, "%06d", rnd.nextInt(1_000_000))
    }
}
