/*
 * Plain JVM checks with no Robolectric runner. They cover subnet sweeps, shell quoting tried
 * through a real sh process, install and launch output parsing, and the ADB key pair. The public
 * key is unpacked by hand and used to verify a signature with the JDK's RSA.
 */
package lu.ixnotra.screenads.device

import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import javax.crypto.Cipher
import java.security.KeyFactory
import java.security.spec.RSAPublicKeySpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** Scan targets, shell quoting as the screen's sh reads it, and the ADB key as adbd checks it. */
class DeviceRulesTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun subnetSweepCoversTheHostsOfTheSurroundingSlash24() {
        // A prefix wider than /24 is narrowed to the host's /24: .1 to .254 minus the host itself
        // gives 253 targets. For /29 around .11, the block is .8 to .15, its hosts are .9 to .14,
        // and .11 is removed.
        val targets = Subnets.scanTargets("127.0.0.37", 16)
        assertEquals(253, targets.size)
        assertEquals(listOf("127.0.0.1", "127.0.0.254"), listOf(targets.first(), targets.last()))
        assertFalse("127.0.0.37" in targets)
        assertEquals(listOf(9, 10, 12, 13, 14).map { "127.0.0.$it" }, Subnets.scanTargets("127.0.0.11", 29))
        assertTrue(Subnets.isValidIpv4("127.0.0.1"))
        // Each of these is rejected: three parts, a part above 255, a leading zero, a non-digit.
        assertFalse(listOf("127.0.0", "127.0.0.256", "127.0.0.01", "127.0.0.x").any(Subnets::isValidIpv4))
    }

    @Test fun quotedValuesReachShAsOneUnchangedArgument() {
        for (value in listOf("Europe/Luxembourg", "Chez l'ami; rm -rf / \$HOME `id` \"x\"", "")) {
            // printf prints each argument followed by a pipe. The output equals value| only if the
            // quoted text reaches sh as one argument with no expansion, and the empty string must
            // still print a bare |.
            val p = ProcessBuilder("sh", "-c", "printf '%s|' ${ShellQuote.quote(value)}").start()
            assertEquals("$value|", p.inputStream.bufferedReader().readText())
        }
        // The newline and tab collapse to one space, the NUL is dropped, the ends are trimmed, and
        // the length is capped at 80.
        assertEquals("Salle 1 Bar", ShellQuote.sanitizeName("  Salle 1\n\tBar\u0000 "))
        assertEquals(80, ShellQuote.sanitizeName("x".repeat(200)).length)
    }

    @Test fun installAndLaunchOutputsAreJudgedOnTheirText() {
        assertTrue(ProvisionCommands.homeSucceeded(ShellResult("Success\n", 0)))
        // Exit status 0 is not enough: the text decides, so Error: with status 0 fails.
        assertFalse(ProvisionCommands.homeSucceeded(ShellResult("Error: unknown command\n", 0)))
        assertTrue(ProvisionCommands.launchSucceeded(ShellResult("Starting: Intent { cmp=x/.MainActivity }\n", 0)))
        assertTrue(ProvisionCommands.launchSucceeded(ShellResult("Warning: Activity not started, intent has been delivered to currently running top-most instance.\n", 0)))
        assertFalse(ProvisionCommands.launchSucceeded(ShellResult("Starting: Intent {}\nError: Activity class does not exist.\n", 1)))
    }

    @Test fun keyIsKeptAndSignsTheTokenAsAdbdVerifiesIt() {
        val dir = tmp.newFolder("adb")
        val key = AdbKeys.load(dir)
        val token = ByteArray(20) { it.toByte() }
        val payload = String(key.publicKeyPayload())
        assertTrue(payload.endsWith(" screenads@phone\u0000"))
        val raw = ByteBuffer.wrap(Base64.getDecoder().decode(payload.substringBefore(' '))).order(ByteOrder.LITTLE_ENDIAN)
        // The 524 bytes read, little-endian, as a word count of 64, n0inv, a 256-byte modulus, a
        // 256-byte rr and the exponent: 4 + 4 + 256 + 256 + 4.
        assertEquals(524, raw.capacity())
        assertEquals(64, raw.int)
        val n0inv = raw.int
        val n = BigInteger(1, ByteArray(256).also { raw.get(it) }.reversedArray())
        val rr = BigInteger(1, ByteArray(256).also { raw.get(it) }.reversedArray())
        assertEquals(65537, raw.int)
        // n0inv times the low 32 bits of the modulus must give −1, and rr must equal 2^4096 mod n.
        assertEquals(-1, n0inv * n.toInt())
        assertEquals(BigInteger.ONE.shiftLeft(4096).mod(n), rr)
        val public = KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(n, BigInteger.valueOf(65537)))
        val signed = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.DECRYPT_MODE, public) }
            .doFinal(key.sign(token))
        // Opening the signature with the public key must give a fixed prefix followed by the
        // 20-byte token unchanged.
        assertArrayEquals(BigInteger("3021300906052b0e03021a05000414", 16).toByteArray() + token, signed)
        assertEquals(setOf("adbkey", "adbkey.pub"), dir.list()!!.toSet())
    }
}
