/*
 * Keeps the theme id and the follow-system flag in the `apparence` DataStore and exposes them as a
 * flow of AppearancePrefs, with defaults for absent keys.
 */
package lu.ixnotra.screenads.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/**
 * Implémentation de [AppearanceStore] via le **Jetpack DataStore** `apparence`.
 */
class DataStoreAppearanceStore(private val context: Context) : AppearanceStore {

    /**
     * These key names are what is saved on disk, so renaming one makes earlier saved values
     * unreadable.
     */
    private val keyTheme = stringPreferencesKey("theme")
    private val keyFollow = booleanPreferencesKey("suivre_systeme")

    /**
     * Emits a new AppearancePrefs on each store change, so an empty store gives themeId "nuit" and
     * followSystem false.
     */
    override val prefs: Flow<AppearancePrefs> = context.apparence.data
        // toute erreur de lecture retombe sur des préférences vides, donc sur les défauts
        .catch { emit(emptyPreferences()) }
        .map { p ->
            AppearancePrefs(
                themeId = p[keyTheme] ?: "nuit",   // défaut NUIT
                followSystem = p[keyFollow] ?: false,
            )
        }

    /**
     * Each setter edits only its own key and leaves the other saved value as it is.
     */
    override suspend fun setTheme(id: String) {
        context.apparence.edit { it[keyTheme] = id }
    }

    override suspend fun setFollowSystem(follow: Boolean) {
        context.apparence.edit { it[keyFollow] = follow }
    }
}
