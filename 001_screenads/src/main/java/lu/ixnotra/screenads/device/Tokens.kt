package lu.ixnotra.screenads.device

import java.security.SecureRandom

/** Pairing tokens handed to a screen. */
object Tokens {
    private val random = SecureRandom()

    /** 16 random bytes as 32 lowercase hex characters. */
    fun newToken(): String {
        val bytes = ByteArray(16).also(random::nextBytes)
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
