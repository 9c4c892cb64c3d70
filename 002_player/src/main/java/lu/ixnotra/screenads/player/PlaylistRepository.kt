package lu.ixnotra.screenads.player

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CopyOnWriteArrayList
import lu.ixnotra.screenads.player.core.AssetRules
import lu.ixnotra.screenads.player.core.Playlist
import lu.ixnotra.screenads.player.core.PlaylistParser

/**
 * Dépôt de la playlist :
 *
 * - `active` : ce qui est affiché ; `pending` : reçue mais pas encore appliquée ;
 * - une playlist n'est **activée** que lorsque tous ses médias sont présents ;
 *   sinon elle reste en attente et la précédente reste active ;
 * - après activation, supprime les médias que la playlist active ne référence pas.
 *
 * Écritures atomiques (temp + sync + rename).
 */
class PlaylistRepository(context: Context, private val assets: AssetStore) {

    private val activeFile = File(context.filesDir, "playlist.json")
    private val pendingFile = File(context.filesDir, "playlist-pending.json")

    @Volatile
    var active: Playlist = load(activeFile) ?: Playlist.EMPTY
        private set

    /** Le JSON exact de la playlist active, tel qu'enregistré sur disque. */
    @Volatile
    var activeJson: String = readOrNull(activeFile) ?: EMPTY_JSON
        private set

    @Volatile
    var pending: Playlist? = load(pendingFile)
        private set

    val listeners = CopyOnWriteArrayList<() -> Unit>()

    /** Réception d'une playlist : l'activer si complète, sinon la mettre en attente. */
    @Synchronized
    fun put(playlist: Playlist, normalizedJson: String): List<String> {
        val missing = AssetRules.missing(playlist, assets.present())
        // The pending file is written before checking completeness, so it survives a restart, and
        // activatePending can read back this exact JSON.
        writeAtomic(pendingFile, normalizedJson)
        pending = playlist
        if (missing.isEmpty()) {
            activatePending()
        } else {
            FileLog.i(
                "Playlist ${playlist.updatedAt} en attente : ${missing.size} média(s) manquant(s)",
            )
        }
        // An empty list means the playlist was activated during this call.
        return missing
    }

    /**
     * Un média vient d'arriver : activer la playlist en attente si elle est
     * maintenant complète.
     */
    @Synchronized
    fun onAssetAdded() {
        val next = pending ?: return
        if (AssetRules.missing(next, assets.present()).isEmpty()) activatePending()
    }

    /** Relit les playlists active et en attente depuis le disque, puis prévient les écouteurs. */
    @Synchronized
    fun reloadFromDisk() {
        active = load(activeFile) ?: Playlist.EMPTY
        activeJson = readOrNull(activeFile) ?: EMPTY_JSON
        pending = load(pendingFile)
        notifyListeners()
    }

    private fun activatePending() {
        val next = pending ?: return
        // Activation uses the JSON read back from disk. If that read fails, nothing changes and
        // the playlist stays pending.
        val json = readOrNull(pendingFile) ?: return

        // The active file is written before the pending file is deleted. A stop in between leaves
        // both files holding the same playlist, never neither.
        writeAtomic(activeFile, json)
        pendingFile.delete()
        active = next
        activeJson = json
        pending = null
        FileLog.i(
            "Playlist activée : ${next.slides.size} diapo(s), " +
                "${next.dayparts.size} plage(s), mise à jour ${next.updatedAt}",
        )

        // GC : supprime les médias présents que la playlist active ne référence pas.
        val garbage = AssetRules.garbage(assets.present(), active)
        garbage.forEach { assets.delete(it) }
        if (garbage.isNotEmpty()) FileLog.i("GC : ${garbage.size} média(s) non référencé(s) supprimé(s)")

        notifyListeners()
    }

    private fun notifyListeners() {
        // A listener that throws is logged and does not stop the others. The copy-on-write list
        // lets listeners be added or removed during this loop.
        listeners.forEach {
            try { it() } catch (e: Exception) { FileLog.e("Écouteur playlist", e) }
        }
    }

    /**
     * A file that exists but does not parse is treated as absent.
     */
    private fun load(file: File): Playlist? = readOrNull(file)?.let {
        try { PlaylistParser.parse(it) } catch (e: Exception) {
            FileLog.e("Playlist illisible ${file.name}", e); null
        }
    }

    private fun readOrNull(file: File) = try {
        if (file.isFile) file.readText(Charsets.UTF_8) else null
    } catch (_: Exception) { null }

    private fun writeAtomic(file: File, content: String) {
        val tmp = File(file.parentFile, file.name + ".tmp")
        FileOutputStream(tmp).use { stream ->
            stream.write(content.toByteArray(Charsets.UTF_8))
            // A failed sync is ignored and the rename is still attempted.
            try { stream.fd.sync() } catch (_: Exception) {}
        }
        // If the rename fails, the target is deleted and the rename retried once.
        if (!tmp.renameTo(file)) {
            file.delete()
            tmp.renameTo(file)
        }
    }

    companion object {
        /**
         * Used as activeJson whenever no active file can be read, so activeJson is never null.
         */
        const val EMPTY_JSON =
            """{"version":1,"updatedAt":"","defaultDurationMs":10000,""" +
                """"defaultTransition":{"type":"fade","durationMs":1000},""" +
                """"dayparts":[],"fallbackSlideIds":[],"slides":[]}"""
    }
}
