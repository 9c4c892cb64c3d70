/*
 * Stores media blobs under their SHA-256 hex name, with a .mime sidecar beside each. receive
 * streams a body through the hash into a per-upload part file and moves it into place only after
 * the hash matches. has, present, list and mime read the store, and delete removes a blob together
 * with its sidecar.
 */
package lu.ixnotra.screenads.player

import android.content.Context
import java.io.File
import java.io.InputStream
import java.util.concurrent.atomic.AtomicInteger
import lu.ixnotra.screenads.player.core.AssetRules
import lu.ixnotra.screenads.player.core.Sha256

/**
 * Content-addressed media store: files/assets/<sha256>. A file is only
 * promoted there once its bytes hash to its name, and each upload gets its
 * own part file, so concurrent uploads of the same blob are harmless.
 *
 * Incoming bodies stream through a SHA-256 pass into cacheDir/upload/ first
 * and are only promoted on a match, so a sender can never pre-seed a file
 * under an arbitrary name.
 */
class AssetStore(context: Context) {

    private val dir = File(context.filesDir, "assets").apply { mkdirs() }
    /**
     * Any part files left in the upload directory are deleted when the store is built, and App
     * builds it once per process in onCreate.
     */
    private val tmpDir = File(context.cacheDir, "upload").apply { mkdirs(); listFiles()?.forEach { it.delete() } }
    /**
     * Gives each upload its own part name, e.g. <sha>.1.part and <sha>.2.part for two uploads of
     * the same hash.
     */
    private val seq = AtomicInteger()

    fun file(sha: String): File = File(dir, sha)

    fun has(sha: String): Boolean =
        Sha256.isValidHex(sha) && file(sha).isFile

    fun present(): Set<String> =
        dir.list()?.filter { Sha256.isValidHex(it) }?.toSet() ?: emptySet()

    fun mime(sha: String): String =
        try {
            // A missing, unreadable or blank sidecar yields application/octet-stream.
            File(dir, "$sha.mime").readText().trim().ifEmpty { "application/octet-stream" }
        } catch (e: Exception) {
            "application/octet-stream"
        }

    data class Entry(val sha256: String, val size: Long, val mime: String)

    fun list(): List<Entry> = present().sorted().map { hash ->
        Entry(hash, file(hash).length(), mime(hash))
    }

    /** Throws HashMismatch if the body isn't what its name claims. */
    fun receive(sha: String, mime: String, input: InputStream, length: Long) {
        val part = File(tmpDir, "$sha.${seq.incrementAndGet()}.part")
        try {
            val (actual, size) = part.outputStream().use { out ->
                // At most 300 MiB per upload.
                Sha256.copyAndHash(input, out, length, AssetRules.MAX_ASSET_BYTES).also {
                    // Flush to disk before the file can be promoted.
                    try { out.fd.sync() } catch (e: Exception) {}
                }
            }
            if (!Sha256.matches(sha, actual)) {
                throw HashMismatch(sha, actual)
            }
            // Sidecar first, then the content: a content file counts as
            // present, so its mime sidecar must already exist by then.
            File(dir, "$sha.mime").writeText(mime)
            if (!part.renameTo(file(sha))) {
                // Rename failed; degrade to copy.
                part.copyTo(file(sha), overwrite = true)
            }
            FileLog.i("Média reçu $sha ($mime, $size octets)")
        } finally {
            // This clears the part after a mismatch, an exception or the copy fallback. After a
            // successful rename the part no longer exists.
            if (part.exists()) part.delete()
        }
    }

    fun delete(sha: String): Boolean {
        // Names that fail the hex check are refused before any file is touched; the result only
        // reports whether the content file was deleted.
        if (!Sha256.isValidHex(sha)) return false
        File(dir, "$sha.mime").delete()
        return file(sha).delete()
    }

    class HashMismatch(val expected: String, val actual: String) :
        Exception("SHA-256 incorrect : attendu $expected, reçu $actual")
}
