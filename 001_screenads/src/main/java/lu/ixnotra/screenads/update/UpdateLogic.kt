package lu.ixnotra.screenads.update

import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import kotlinx.serialization.json.Json

object UpdateLogic {
    private val json = Json { ignoreUnknownKeys = true }

    fun parse(text: String): UpdateManifest = json.decodeFromString(UpdateManifest.serializer(), text)

    /** Vrai si le manifeste est strictement plus récent que la version
     *  installée, supportée sur cet appareil, et pointe vers une source sûre
     *  (https). */
    fun isNewer(m: UpdateManifest, installedCode: Int, sdk: Int): Boolean =
        m.versionCode > installedCode &&
            sdk >= m.minSdk &&
            m.apk.startsWith("https://")

    fun sha256(input: InputStream): String {
        val md = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(buf)
            if (read < 0) break
            md.update(buf, 0, read)
        }
        // Each byte becomes two lowercase hex digits, so the 32-byte digest gives 64 characters.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** Vrai si le fichier correspond au manifeste (taille + sha256). */
    fun matches(file: File, m: UpdateManifest): Boolean {
        if (!file.isFile) return false
        // A taille of 0 or less skips the size check, leaving only the hash to compare.
        if (m.taille > 0 && file.length() != m.taille) return false
        val hash = file.inputStream().use { sha256(it) }
        // The comparison ignores case, so an uppercase digest in the manifest still matches.
        return hash.equals(m.sha256, ignoreCase = true)
    }
}
