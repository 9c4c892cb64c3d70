@file:JvmName("AppearanceStoreKt")

package lu.ixnotra.screenads.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * DataStore Preferences de l'apparence :
 * le thème choisi + le suivi du mode système.
 */
internal val Context.apparence: DataStore<Preferences> by preferencesDataStore(name = "apparence")
