package lu.ixnotra.screenads.device

import java.security.MessageDigest

/** Content hashes as the player names its assets. */
object Hashing {
    /** SHA-256 as 64 lowercase hex characters. */
    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
