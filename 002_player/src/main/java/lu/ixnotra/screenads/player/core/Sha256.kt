package lu.ixnotra.screenads.player.core

import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest

/**
 * Hashing SHA-256 des médias téléchargés et comparaison au hash attendu.
 */
object Sha256 {

    /** Lève quand le corps dépasse la taille maximale autorisée (anti débordement). */
    class LimitExceeded(val limit: Long) : Exception("Taille maximale dépassée ($limit octets)")

    /** Lève quand le corps reçu est plus court que la longueur annoncée. */
    class Truncated(val expected: Long, val got: Long) :
        Exception("Corps incomplet : $got / $expected octets")

    private val HEX = Regex("^[0-9a-f]{64}$")

    /** Vrai si [s] est un hash SHA-256 hexadécimal minuscule valide. */
    fun isValidHex(s: String?): Boolean = s != null && HEX.matches(s)

    /** Encode des octets en hexadécimal minuscule. */
    fun hex(bytes: ByteArray): String {
        val sb = StringBuilder(bytes.size shl 1)
        for (b in bytes) {
            // Masking with 0xff avoids a negative index for bytes above 0x7f. The high nibble goes
            // first.
            val v = b.toInt() and 0xff
            sb.append("0123456789abcdef"[v ushr 4])
            sb.append("0123456789abcdef"[v and 0x0f])
        }
        return sb.toString()
    }

    /** SHA-256 (hex minuscule) d'un contenu en mémoire. */
    fun of(bytes: ByteArray): String =
        hex(MessageDigest.getInstance("SHA-256").digest(bytes))

    /**
     * Copie le flux [input] dans [output] tout en calculant son SHA-256, de sorte
     * à ne jamais matérialiser le contenu en mémoire dans son intégralité.
     * Contrôles durant la lecture :
     *  - [length] (si connu) : refuse d'emblée s'il dépasse [maxBytes] ;
     *  - le flux ne doit pas dépasser [maxBytes] (anti débordement) ;
     *  - le nombre d'octets reçus doit correspondre à [length] (anti troncature).
     *
     * @return une paire (hash hex minuscule, nombre d'octets copiés).
     */
    fun copyAndHash(input: InputStream, output: OutputStream, length: Long, maxBytes: Long): Pair<String, Long> {
        if (length > maxBytes) throw LimitExceeded(maxBytes)
        val md = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(64 * 1024) // blocs de 64 Ko
        var total = 0L
        while (true) {
            // A negative length means the size is unknown, so the loop reads to end of stream,
            // bounded only by maxBytes.
            if (length >= 0 && total >= length) break
            // Never asks for more than the bytes still announced, so nothing past length is read.
            // For example, length 100000 with 65536 already read asks for 34464.
            val want = if (length < 0) buf.size else minOf(buf.size.toLong(), length - total).toInt()
            val n = input.read(buf, 0, want)
            if (n < 0) break
            total += n
            // Checked before hashing and writing, so the chunk crossing the limit never reaches
            // output.
            if (total > maxBytes) throw LimitExceeded(maxBytes)
            md.update(buf, 0, n)
            output.write(buf, 0, n)
        }
        // With a known length, only end of stream can leave total short.
        if (length >= 0 && total < length) throw Truncated(length, total)
        return hex(md.digest()) to total
    }

    /** Comparaison du hash reçu au hash attendu (insensible à la casse). */
    fun matches(expectedHex: String, actualHex: String): Boolean =
        expectedHex.equals(actualHex, ignoreCase = true)
}
