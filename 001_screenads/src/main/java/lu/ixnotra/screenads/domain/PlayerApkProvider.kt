package lu.ixnotra.screenads.domain

import android.content.Context
import android.os.Build
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Le lecteur Android embarqué (assets/player.apk).
 */
class PlayerApkProvider(private val context: Context) {

    /** L'APK embarqué (copié hors assets), ou null si absent du build. */
    suspend fun get(): File? = withContext(Dispatchers.IO) {
        // The extracted copy lives in the cache directory under the asset's name, so every call
        // reuses or overwrites the same file.
        val dest = File(context.cacheDir, ASSET)
        runCatching {
            context.assets.open(ASSET).use { input ->
                // Recopie si taille changée OU asset réinstallé par une
                // mise à jour de l'app (dest.lastModified < lastUpdateTime).
                val assetSize = runCatching {
                    // If the asset's length cannot be read, assetSize stays -1, the copy never
                    // counts as cached, and it is rewritten on every call.
                    context.assets.openFd(ASSET).use { it.length }
                }.getOrDefault(-1L)
                // If package info is unreadable, lastUpdate is 0 and the date check always passes,
                // leaving only the size check.
                val lastUpdate = runCatching {
                    context.packageManager
                        .getPackageInfo(context.packageName, 0).lastUpdateTime
                }.getOrDefault(0L)
                val cached = dest.isFile && assetSize > 0 &&
                    dest.length() == assetSize && dest.lastModified() >= lastUpdate
                if (!cached) {
                    dest.outputStream().use { input.copyTo(it) }
                }
            }
            dest
        }.getOrNull()
    }

    /** Version de l'embarqué — null si absent ou illisible. */
    suspend fun embedded(): EmbeddedPlayer? {
        val file = get() ?: return null
        val pi = withContext(Dispatchers.IO) {
            @Suppress("DEPRECATION")
            runCatching {
                context.packageManager.getPackageArchiveInfo(file.path, 0)
            }.getOrNull()
        } ?: return null
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // toInt keeps only the low 32 bits of the long version code.
            pi.longVersionCode.toInt()
        } else {
            @Suppress("DEPRECATION")
            pi.versionCode
        }
        return EmbeddedPlayer(file, code, pi.versionName ?: "?")
    }

    /** Poids de l'APK embarqué, pour l'UI (lu avant l'extraction).
     *  Null si absent du build. */
    fun sizeLabel(): String? = runCatching {
        // Decimal megabytes, rounded: 45_600_000 bytes gives "46 Mo".
        context.assets.openFd(ASSET).use { fd ->
            "%.0f Mo".format(fd.length / 1_000_000.0)
        }
    }.getOrNull()

    companion object {
        const val ASSET = "player.apk"
    }
}
