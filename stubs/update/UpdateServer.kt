/*
 * Stand-in for the phone app's update server, a host that can't be had here. A small HTTPS server
 * on 127.0.0.1 (the JDK's HttpsServer, with a self-signed key for 127.0.0.1 that keytool makes at
 * start) serving `/android/version.json` and the APK it names, with the size and SHA-256 computed
 * from the APK file. [trust] is the TLS context a client needs to trust it.
 */
package lu.ixnotra.screenads.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.time.LocalDate
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

class UpdateServer(
    private val apk: File,
    private val versionCode: Int,
    private val versionName: String,
    port: Int = 0,
) : Closeable {
    private val keyStore: KeyStore = selfSignedKey()
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** Trusts this server's certificate, as a phone with its CA installed does. */
    val trust: SSLContext = SSLContext.getInstance("TLS").apply {
        init(null, TrustManagerFactory.getInstance("PKIX").apply { init(keyStore) }.trustManagers, null)
    }
    val base: String get() = "https://127.0.0.1:${server.address.port}"
    val manifestUrl: String get() = "$base/android/version.json"

    init {
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("SunX509").apply { init(keyStore, PASSWORD) }.keyManagers, null, null)
        })
        server.createContext("/android/version.json") { it.reply("application/json", manifest().toByteArray()) }
        server.createContext("/android/${apk.name}") { it.reply("application/vnd.android.package-archive", apk.readBytes()) }
        server.start()
    }

    /** The manifest as UpdateManifest reads it, with the APK's size and SHA-256 as they are now. */
    fun manifest(): String {
        val sha = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
        return """{"versionCode":$versionCode,"versionName":"$versionName","apk":"$base/android/${apk.name}",""" +
            """"sha256":"$sha","taille":${apk.length()},"date":"${LocalDate.now()}","notes":[],"minSdk":26}"""
    }

    override fun close() = server.stop(0)

    private fun HttpExchange.reply(type: String, body: ByteArray) = use {
        responseHeaders.add("Content-Type", type)
        sendResponseHeaders(200, body.size.toLong())
        responseBody.write(body)
    }

    private companion object {
        val PASSWORD = "stand-in".toCharArray()

        fun selfSignedKey(): KeyStore {
            val file = File.createTempFile("update-server", ".p12").apply { delete() }
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val process = ProcessBuilder(
                keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=IP:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", file.path, "-storepass", String(PASSWORD),
            ).redirectErrorStream(true).start()
            val log = process.inputStream.readBytes()
            check(process.waitFor() == 0) { String(log) }
            return KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASSWORD) } }.also { file.delete() }
        }
    }
}
