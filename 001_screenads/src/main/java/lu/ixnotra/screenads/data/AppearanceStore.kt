package lu.ixnotra.screenads.data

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
