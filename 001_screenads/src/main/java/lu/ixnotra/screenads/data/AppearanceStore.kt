package lu.ixnotra.screenads.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow

/**
 * Persistance de l'apparence. On stocke l'id du thème (clé stable),
 * jamais un indice de liste.
 */
interface AppearanceStore {
    val prefs: Flow<AppearancePrefs>
    /**
     * Takes the theme id, so reordering the theme list keeps the choice.
     */
    suspend fun setTheme(id: String)
    suspend fun setFollowSystem(follow: Boolean)
}

/**
 * DataStore Preferences de l'apparence :
 * le thème choisi + le suivi du mode système.
 */
internal val Context.apparence: DataStore<Preferences> by preferencesDataStore(name = "apparence")
