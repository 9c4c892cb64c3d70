/*
 * Stand-in for the TV box's adb daemon, a device that no package provides. It listens on TCP
 * 127.0.0.1 (port 5555 unless told otherwise) and speaks the adb transport that the phone's
 * AdbClient speaks: 24-byte little-endian messages (checksum = sum of payload bytes, magic = ~command),
 * CNXN, AUTH (a token, a signature checked against the public keys the user allowed, a public key
 * accepted as a tap on "Allow", or never answered), OPEN of `shell:` and `sync:` with WRTE/OKAY/CLSE,
 * and sync SEND/DATA/DONE/QUIT writing the pushed file. Shell commands act on [TvBox].
 */
package lu.ixnotra.screenads.stubs

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.File
import java.io.OutputStream
import java.math.BigInteger
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.RSAPublicKeySpec
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * Each accepted loopback socket gets its own daemon thread and Connection, whose loop reads and
 * dispatches one message at a time. Any error or closed socket ends that connection without
 * notice. The token, the phone's maxdata and the open sync streams belong to one connection, while
 * allowedKeys and auth are shared by all. A shell OPEN runs on the reading thread, so write()
 * reads the phone's acknowledgements itself before the loop resumes.
 */
class AdbDaemon(val box: TvBox, port: Int = 5555) : Closeable {

    /** What the TV does when the phone sends its public key: the user taps "Allow", or nobody answers. */
    enum class Auth { ALLOW, NEVER }

    @Volatile var auth = Auth.ALLOW
    /** The keys the user allowed ("Always allow from this computer"). */
    val allowedKeys = CopyOnWriteArrayList<PublicKey>()

    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    val port: Int get() = server.localPort

    init {
        thread(isDaemon = true, name = "adbd") {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true, name = "adbd-connection") { socket.use { runCatching { Connection(it).run() } } }
            }
        }
    }

    override fun close() = server.close()

    private class Message(val command: Int, val arg0: Int, val arg1: Int, val data: ByteArray)

    private inner class Connection(socket: Socket) {
        private val input = DataInputStream(socket.getInputStream().buffered())
        private val output: OutputStream = socket.getOutputStream().buffered()
        private var maxData = 4096
        private var token = ByteArray(0)
        private var nextId = 1
        private val syncs = HashMap<Int, SyncStream>()

        fun run() {
            while (true) {
                val m = read()
                when (m.command) {
                    CNXN -> { maxData = m.arg1.coerceIn(1, MAX_DATA); sendToken() }
                    AUTH -> when (m.arg0) {
                        AUTH_SIGNATURE -> if (allowedKeys.any { verify(it, m.data) }) connected() else sendToken()
                        AUTH_RSAPUBLICKEY -> if (auth == Auth.ALLOW) {
                            runCatching { parseKey(m.data) }.onSuccess { allowedKeys += it; connected() }
                        }
                    }
                    OPEN -> open(m.arg0, String(m.data).trimEnd('\u0000'))
                    // A WRTE to a shell stream is dropped with no OKAY, whereas real adbd passes
                    // it to the shell's stdin.
                    WRTE -> syncs[m.arg1]?.let { send(OKAY, m.arg1, m.arg0); it.accept(m.data) }
                    CLSE -> syncs.remove(m.arg1)
                }
            }
        }

        private fun sendToken() {
            token = ByteArray(20).also { SecureRandom().nextBytes(it) }
            send(AUTH, AUTH_TOKEN, 0, token)
        }

        /** adbd's RSA_verify(NID_sha1, token, …): the token stands for an already computed SHA-1 digest. */
        private fun verify(key: PublicKey, signature: ByteArray): Boolean = runCatching {
            Signature.getInstance("NONEwithRSA").run {
                initVerify(key)
                update(SHA1_DIGEST_INFO + token)
                verify(signature)
            }
        }.getOrDefault(false)

        private fun connected() {
            val banner = "device::ro.product.name=${box.props["ro.product.name"]};" +
                "ro.product.model=${box.props["ro.product.model"]};ro.product.device=${box.props["ro.product.device"]};\u0000"
            // Real adbd adds a features= list to this banner; none is sent here, so the phone sees
            // no shell_v2 or other features.
            send(CNXN, VERSION, MAX_DATA, banner.toByteArray())
        }

        private fun open(remoteId: Int, service: String) {
            val localId = nextId++
            when {
                service.startsWith("shell:") -> {
                    send(OKAY, localId, remoteId)
                    // The whole command runs before any output goes out, while real adbd streams
                    // output as it is produced.
                    write(localId, remoteId, box.shell(service.removePrefix("shell:")).toByteArray())
                    send(CLSE, localId, remoteId)
                }
                service == "sync:" -> { syncs[localId] = SyncStream(localId, remoteId); send(OKAY, localId, remoteId) }
                else -> send(CLSE, 0, remoteId)
            }
        }

        /** Sends [data] in WRTEs of at most maxdata bytes, each acknowledged by the phone's OKAY. */
        private fun write(localId: Int, remoteId: Int, data: ByteArray) {
            var offset = 0
            while (offset < data.size) {
                val n = minOf(maxData, data.size - offset)
                send(WRTE, localId, remoteId, data.copyOfRange(offset, offset + n))
                while (true) {
                    val m = read()
                    if (m.arg1 == localId && (m.command == OKAY || m.command == CLSE)) break
                }
                offset += n
            }
        }

        /** One `sync:` stream: SEND "path,mode", DATA chunks, DONE mtime, QUIT. */
        private inner class SyncStream(val localId: Int, val remoteId: Int) {
            private val pending = ByteArrayOutputStream()
            private var file: File? = null

            fun accept(data: ByteArray) {
                pending.write(data)
                while (true) {
                    val buf = pending.toByteArray()
                    if (buf.size < 8) return
                    val id = String(buf, 0, 4, Charsets.US_ASCII)
                    val arg = ByteBuffer.wrap(buf, 4, 4).order(ByteOrder.LITTLE_ENDIAN).int
                    val bodySize = if (id == "SEND" || id == "DATA") arg else 0
                    if (buf.size < 8 + bodySize) return
                    val body = buf.copyOfRange(8, 8 + bodySize)
                    pending.reset()
                    pending.write(buf, 8 + bodySize, buf.size - 8 - bodySize)
                    when (id) {
                        "SEND" -> file = box.file(String(body).substringBeforeLast(',')).apply {
                            parentFile?.mkdirs()
                            writeBytes(ByteArray(0))
                        }
                        "DATA" -> file?.appendBytes(body)
                        "DONE" -> {
                            file?.setLastModified(arg * 1000L)
                            val ok = file != null
                            val msg = "no SEND before DONE".toByteArray()
                            write(localId, remoteId, if (ok) syncHeader("OKAY", 0) else syncHeader("FAIL", msg.size) + msg)
                            file = null
                        }
                        "QUIT" -> { send(CLSE, localId, remoteId); syncs.remove(localId); return }
                    }
                }
            }
        }

        private fun read(): Message {
            val header = ByteArray(24).also { input.readFully(it) }
            val b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
            val command = b.int; val arg0 = b.int; val arg1 = b.int; val length = b.int; b.int
            require(b.int == command.inv() && length in 0..MAX_DATA) { "bad adb message" }
            return Message(command, arg0, arg1, ByteArray(length).also { input.readFully(it) })
        }

        private fun send(command: Int, arg0: Int, arg1: Int, data: ByteArray = ByteArray(0)) {
            val header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(command).putInt(arg0).putInt(arg1).putInt(data.size)
                .putInt(data.sumOf { it.toInt() and 0xFF }).putInt(command.inv()).array()
            output.write(header); output.write(data); output.flush()
        }
    }

    companion object {
        const val CNXN = 0x4E584E43
        const val AUTH = 0x48545541
        const val OPEN = 0x4E45504F
        const val OKAY = 0x59414B4F
        const val CLSE = 0x45534C43
        const val WRTE = 0x45545257
        const val AUTH_TOKEN = 1
        const val AUTH_SIGNATURE = 2
        const val AUTH_RSAPUBLICKEY = 3
        const val VERSION = 0x01000000
        const val MAX_DATA = 256 * 1024

        private val SHA1_DIGEST_INFO = BigInteger("3021300906052b0e03021a05000414", 16).toByteArray()

        private fun syncHeader(id: String, arg: Int): ByteArray =
            ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put(id.toByteArray()).putInt(arg).array()

        /**
         * The payload of AUTH RSAPUBLICKEY: base64 of Android's RSAPublicKey struct
         * {u32 words, u32 n0inv, n[words*4] little-endian, rr[words*4], u32 e}, then " name" and NUL.
         */
        fun parseKey(payload: ByteArray): PublicKey {
            val raw = Base64.getDecoder().decode(String(payload).trimEnd('\u0000').substringBefore(' ').trim())
            val b = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN)
            val words = b.int
            b.int
            val n = ByteArray(words * 4).also { b.get(it) }.reversedArray()
            b.position(b.position() + words * 4)
            val e = b.int
            return KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(BigInteger(1, n), BigInteger.valueOf(e.toLong())))
        }
    }
}
