package lu.ixnotra.screenads.domain

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import lu.ixnotra.screenads.render.SlideSpec

/**
 * Cache disque du rendu des diapos sous [root].
 *  - `calques/`  : un fichier par image, nommé par son SHA-256
 *  - `diapos/`   : un manifeste JSON par diapo (empreinte de la diapo → liste de calques)
 *
 * Concurrent-safe : les accès passent par mutex, et chaque image est écrite dans un fichier `.tmp`
 * puis renommée. Se nettoie sur LRU (date de dernière utilisation des manifestes).
 */
class RenderCache(private val root: File, private val render: RenderGateway, private val device: DeviceGateway) {
    private val assetsDir: File get() = File(root, "calques").apply { mkdirs() }
    private val manifestsDir: File get() = File(root, "diapos").apply { mkdirs() }
    private val json = Json { ignoreUnknownKeys = true }
    private val mutex = Mutex()

    /** Chemin d'une image mise en cache. */
    fun assetFile(sha: String): File = File(assetsDir, sha)

    /** Renvoie le manifeste de la diapo (rendu si nécessaire). [spec] n'est appelé qu'en cas d'échec du cache. */
    suspend fun getOrRender(fingerprint: String, spec: () -> SlideSpec): CachedSlide = mutex.withLock { withContext(Dispatchers.IO) {
        val manifestFile = File(manifestsDir, "$fingerprint.json")
        // A hit needs every layer file still on disk, since prune may have deleted assets;
        // otherwise the slide is rendered again.
        readManifest(manifestFile)?.let { if (it.layers.all { l -> assetFile(l.sha256).isFile }) {
            // Refreshing the modification time is what prune sorts on, so a hit counts as a use.
            manifestFile.setLastModified(System.currentTimeMillis())
            return@withContext it
        } }
        // Le rendu lui-même est du calcul pur : il quitte le pool IO.
        val rendered = withContext(Dispatchers.Default) { render.render(spec()) }
        val layers = rendered.layers.map { l ->
            val bytes = render.encode(l)
            val (mime, sha) = render.mime(l) to device.sha256(bytes)
            val target = assetFile(sha)
            // Files are named by content hash, so an existing file already holds these bytes and
            // is reused.
            if (!target.isFile) {
                val tmp = File(assetsDir, "$sha.tmp")
                tmp.writeBytes(bytes)
                // Writing to `.tmp` then renaming means the final name never points to a partly
                // written file.
                tmp.renameTo(target)
            }
            CachedLayer(sha, mime, l.role.name, l.x, l.y, l.bitmap.width, l.bitmap.height,
                l.animation.type, l.animation.delayMs, l.animation.durationMs, bytes.size.toLong())
        }
        // Recycled only after every layer is encoded and its size read.
        rendered.layers.forEach { runCatching { it.bitmap.recycle() } }
        CachedSlide(fingerprint, rendered.backgroundColor, layers).also {
            // The manifest is written last, after every asset it lists.
            manifestFile.writeText(json.encodeToString(CachedSlide.serializer(), it))
        }
    } }

    /**
     * An unreadable manifest counts as a cache miss.
     */
    private fun readManifest(f: File): CachedSlide? =
        if (!f.isFile) null else runCatching { json.decodeFromString(CachedSlide.serializer(), f.readText()) }.getOrNull()

    /** Élagage LRU : garde les [keep] manifestes les plus récents, puis supprime les calques orphelins. */
    suspend fun prune(keep: Int = 150): Unit = mutex.withLock { withContext(Dispatchers.IO) {
        val files = manifestsDir.listFiles { f -> f.extension == "json" }?.sortedByDescending { it.lastModified() } ?: return@withContext
        files.drop(keep).forEach { it.delete() }
        // With keep = 150 and 200 manifests, the 50 oldest go; stray files, including `.tmp`, are
        // deleted.
        val keptShas = files.take(keep).mapNotNull { readManifest(it) }.flatMap { it.layers.map { l -> l.sha256 } }.toSet()
        assetsDir.listFiles()?.forEach { if (it.name !in keptShas) it.delete() }
    } }
}
