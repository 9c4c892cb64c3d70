package lu.ixnotra.screenads.device

import java.io.File
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.RSAKeyGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/** The phone's ADB identity: what the screen's adbd checks on `AUTH`. */
interface AdbKeyMaterial {
    /** RSA PKCS#1 v1.5 signature of [token], taken as an already computed SHA-1 digest. */
    fun sign(token: ByteArray): ByteArray

    /** Base64 of Android's 524-byte RSA public key, then `" name"` and a NUL. */
    fun publicKeyPayload(): ByteArray
}

/**
 * Loads the RSA-2048 key kept in a folder, or makes it once. The key must stay the same, or the
 * screen forgets its "always allow".
 */
object AdbKeys {
    private const val PRIVATE_FILE = "adbkey"
    private const val PUBLIC_FILE = "adbkey.pub"
    private const val KEY_NAME = "screenads@phone"
    private val loaded = HashMap<String, AdbKeyMaterial>()

    @Synchronized
    fun load(dir: File): AdbKeyMaterial = loaded.getOrPut(dir.absolutePath) {
        val private = File(dir, PRIVATE_FILE)
        val public = File(dir, PUBLIC_FILE)
        val factory = KeyFactory.getInstance("RSA")
        if (private.isFile && public.isFile) {
            RsaKey(
                factory.generatePrivate(PKCS8EncodedKeySpec(private.readBytes())),
                factory.generatePublic(X509EncodedKeySpec(public.readBytes())) as RSAPublicKey,
            )
        } else {
            val pair = KeyPairGenerator.getInstance("RSA")
                .apply { initialize(RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4)) }
                .generateKeyPair()
            dir.mkdirs()
            writeAtomically(public, pair.public.encoded)
            writeAtomically(private, pair.private.encoded)
            RsaKey(pair.private, pair.public as RSAPublicKey)
        }
    }

    private fun writeAtomically(file: File, bytes: ByteArray) {
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeBytes(bytes)
        if (!tmp.renameTo(file)) error("Impossible d'enregistrer la clé ADB")
    }

    private class RsaKey(private val private: PrivateKey, private val public: RSAPublicKey) : AdbKeyMaterial {
        override fun sign(token: ByteArray): ByteArray =
            Signature.getInstance("NONEwithRSA").run {
                initSign(private)
                update(SHA1_DIGEST_INFO + token)
                sign()
            }

        override fun publicKeyPayload(): ByteArray {
            val encoded = Base64.getEncoder().encodeToString(androidPublicKey(public))
            return "$encoded $KEY_NAME\u0000".toByteArray()
        }
    }

    /** DER prefix of a SHA-1 DigestInfo, put before the token as adbd's `RSA_verify(NID_sha1)` expects. */
    private val SHA1_DIGEST_INFO = byteArrayOf(
        0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14,
    )

    /** Android's RSAPublicKey: u32 len (64 words), u32 n0inv, n and R² mod n little-endian, u32 e. */
    internal fun androidPublicKey(key: RSAPublicKey): ByteArray {
        val words = 64
        val n = key.modulus
        val r32 = BigInteger.ONE.shiftLeft(32)
        val n0inv = r32.subtract(n.mod(r32).modInverse(r32)).toLong().toInt()
        val rr = BigInteger.ONE.shiftLeft(words * 32 * 2).mod(n)
        val out = ByteBuffer.allocate(12 + words * 8).order(ByteOrder.LITTLE_ENDIAN)
        out.putInt(words).putInt(n0inv)
        out.put(littleEndian(n, words * 4)).put(littleEndian(rr, words * 4))
        out.putInt(key.publicExponent.toInt())
        return out.array()
    }

    private fun littleEndian(value: BigInteger, size: Int): ByteArray {
        val big = value.toByteArray()
        return ByteArray(size) { i -> if (i < big.size) big[big.size - 1 - i] else 0 }
    }
}
