/*
 * Speaks the ADB wire protocol over one TCP socket to open shell commands and push files to a
 * screen. `connect` opens the socket, runs the CNXN/AUTH handshake and only then builds the
 * client, so every other call needs a connected instance. `shell` and `push` each open a logical
 * stream through `open`, which sends OPEN and waits for OKAY. The stream's reads and writes then
 * go through the shared `readMessage`/`writeMessage` framing. All streams share one input, one
 * output and the `nextLocalId` counter, and any reader drops frames addressed to another local id.
 */
package lu.ixnotra.screenads.device

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Client ADB minimal sur TCP: handshake avec authentification par clé RSA, `shell:` et
 * `sync:` (envoi de fichiers).
 * Les opérations exposées sont [Synchronized] (un échange à la fois).
 */
class AdbClient private constructor(
    private val socket: Socket,
    private val input: InputStream,
    private val output: OutputStream,
    val banner: String,
    private val maxPayload: Int
) : Closeable {

    /**
     * Every stream shares this socket, so the new timeout replaces the `readTimeoutMs` set by
     * `connect` for all later reads.
     */
    @Throws(SocketException::class)
    fun setReadTimeout(ms: Int) {
        socket.soTimeout = ms
    }

    /**
     * Reads until the screen closes the stream and decodes with the platform default charset; the
     * result carries no exit status.
     */
    @Synchronized
    fun shell(command: String): String = open("shell:$command").use { String(it.readAll()) }

    /**
     * Envoie [data] dans [remotePath] avec le mode [mode] et la date [mtimeSeconds].
     */
    @Synchronized
    @Throws(EOFException::class, AdbException::class)
    fun push(data: InputStream, remotePath: String, mode: Int, mtimeSeconds: Long) {
        // Sync order: SEND with "path,mode", then DATA chunks of at most 65536 bytes, then DONE
        // with the mtime, then one 8-byte reply. A 150000-byte file goes out as DATA 65536, 65536
        // and 18928.
        open("sync:").use { stream ->
            val args = "$remotePath,$mode".toByteArray()
            stream.write(syncHeader("SEND", args.size) + args)
            val buf = ByteArray(SYNC_DATA_MAX)
            while (true) {
                // `readUpTo` fills the whole buffer unless the input ends, so only the last chunk
                // can be short; 0 ends the loop.
                val read = readUpTo(data, buf)
                if (read <= 0) break
                stream.write(syncHeader("DATA", read) + buf.copyOf(read))
            }
            // For DONE the header argument is the modification time, not a length.
            stream.write(syncHeader("DONE", mtimeSeconds.toInt()))
            // The reply is a 4-character ASCII status plus a little-endian length; on FAIL that
            // many bytes of message follow.
            val reply = stream.readFully(8)
            val status = String(reply, 0, 4, Charsets.US_ASCII)
            val length = ByteBuffer.wrap(reply, 4, 4).order(ByteOrder.LITTLE_ENDIAN).int
            if (status == "FAIL") {
                throw AdbException("Envoi refusé par l'écran : ${String(stream.readFully(length))}")
            }
            if (status != "OKAY") throw AdbException("Réponse sync inattendue : $status")
            // A failed QUIT is ignored because the screen has already answered OKAY for the file.
            runCatching { stream.write(syncHeader("QUIT", 0)) }
        }
    }

    override fun close() {
        // Closing the socket ends every logical stream at once; errors are ignored so that close
        // never throws.
        runCatching { socket.close() }
    }

    // --- transport interne -------------------------------------------------

    private var nextLocalId = 1

    /**
     * Gives the stream the next local id, sends OPEN with remote id 0 and reads until a frame is
     * addressed to that id. OKAY yields the screen's id; CLSE means refusal. Other ids and
     * commands are discarded.
     */
    private fun open(destination: String): AdbStream {
        val localId = nextLocalId++
        writeMessage(A_OPEN, localId, 0, "$destination\u0000".toByteArray())
        while (true) {
            val msg = readMessage()
            if (msg.arg1 != localId) continue
            when (msg.command) {
                A_OKAY -> return AdbStream(localId, msg.arg0)
                A_CLSE -> throw AdbException(
                    "Service refusé par l'écran : ${destination.substringBefore(':')}"
                )
            }
        }
    }

    private fun writeMessage(command: Int, arg0: Int, arg1: Int, data: ByteArray) =
        writeMessage(output, command, arg0, arg1, data)

    private fun readMessage(): Message = readMessage(input)

    /**
     * Raw frame; in replies the screen puts the recipient's local id in `arg1`, which is what the
     * stream loops match on.
     */
    class Message(val command: Int, val arg0: Int, val arg1: Int, val data: ByteArray)

    /** Un flux logique multiplexé sur la connexion ADB. */
    private inner class AdbStream(private val localId: Int, private val remoteId: Int) : Closeable {
        // Guards `close` so that only one CLSE is sent.
        private var closed = false
        // Set on CLSE from the screen; no OKAY or data can follow, but bytes already in `inbox`
        // can still be read.
        private var peerClosed = false
        // Holds bytes from accepted WRTE frames that have not yet been consumed by `readAll` or
        // `readFully`.
        private val inbox = ArrayDeque<Byte>()

        /** Émet les données par blocs d'au plus [maxPayload] en attendant l'OKAY de l'écran. */
        @Throws(AdbException::class)
        fun write(data: ByteArray) {
            var offset = 0
            while (offset < data.size) {
                // With `maxPayload` 4096 and 10000 bytes, the chunks are 4096, 4096 and 1808.
                val chunk = minOf(maxPayload, data.size - offset)
                writeMessage(A_WRTE, localId, remoteId, data.copyOfRange(offset, offset + chunk))
                // The next chunk is sent only after the screen acknowledges this one.
                awaitOkay()
                offset += chunk
            }
        }

        @Throws(AdbException::class)
        private fun awaitOkay() {
            while (true) {
                if (peerClosed) throw AdbException("Flux fermé par l'écran")
                val msg = readMessage()
                if (msg.arg1 != localId) continue
                when (msg.command) {
                    A_OKAY -> return
                    A_CLSE -> peerClosed = true
                    // Data arriving while waiting is buffered and acknowledged, so the screen is
                    // not held up.
                    A_WRTE -> accept(msg)
                }
            }
        }

        private fun accept(msg: Message) {
            msg.data.forEach { inbox.addLast(it) }
            writeMessage(A_OKAY, localId, remoteId, EMPTY)
        }

        // Reads frames until `inbox` has bytes and returns true; returns false only when `inbox`
        // is empty and the screen has closed the stream.
        private fun fill(): Boolean {
            while (inbox.isEmpty()) {
                if (peerClosed) return false
                val msg = readMessage()
                if (msg.arg1 != localId) continue
                when (msg.command) {
                    A_WRTE -> accept(msg)
                    A_CLSE -> peerClosed = true
                }
            }
            return true
        }

        fun readAll(): ByteArray {
            val out = ByteArrayOutputStream()
            while (fill()) {
                while (inbox.isNotEmpty()) out.write(inbox.removeFirst().toInt())
            }
            return out.toByteArray()
        }

        @Throws(EOFException::class)
        fun readFully(n: Int): ByteArray = ByteArray(n).also { out ->
            for (i in out.indices) {
                // If the stream ends before `n` bytes arrive, EOFException is thrown.
                if (!fill()) throw EOFException("Flux ADB terminé prématurément")
                out[i] = inbox.removeFirst()
            }
        }

        override fun close() {
            if (closed) return
            closed = true
            runCatching { writeMessage(A_CLSE, localId, remoteId, EMPTY) }
        }
    }

    companion object {
        const val A_VERSION = 0x01000000
        /**
         * Advertised in CNXN and also used as the upper bound for the screen's own value.
         */
        const val MAX_PAYLOAD = 262144
        /**
         * Any incoming frame larger than 1048576 bytes is rejected in `readMessage`.
         */
        private const val MAX_INCOMING = 1 shl 20

        // Valeurs lisibles en ASCII: lire les octets dans l'ordre donne le mot.
        const val A_CNXN = 0x4E584E43   // "CNXN"
        const val A_AUTH = 0x48545541   // "AUTH"
        const val A_OPEN = 0x4E45504F   // "OPEN"
        const val A_OKAY = 0x59414B4F   // "OKAY"
        const val A_CLSE = 0x45534C43   // "CLSE"
        const val A_WRTE = 0x45545257   // "WRTE"
        const val A_SYNC = 0x434E5953   // "SYNC"

        /**
         * These values are the `arg0` types of AUTH frames: a token to sign, a signature, or a
         * public key.
         */
        const val AUTH_TOKEN = 1
        const val AUTH_SIGNATURE = 2
        const val AUTH_RSAPUBLICKEY = 3

        private const val SYNC_DATA_MAX = 65536
        private val EMPTY = ByteArray(0)

        /**
         * Sends CNXN, then answers AUTH tokens until the screen replies with CNXN. The client is
         * returned only after that; any failure closes the socket.
         */
        fun connect(
            host: String,
            port: Int,
            keys: AdbKeyMaterial,
            connectTimeoutMs: Int = 3000,
            handshakeTimeoutMs: Int = 30000,
            readTimeoutMs: Int = 180000
        ): AdbClient {
            val socket = Socket()
            try {
                socket.tcpNoDelay = true
                socket.connect(InetSocketAddress(host, port), connectTimeoutMs)
                // Bounds every read during negotiation; a read timeout there becomes
                // AdbAuthTimeoutException.
                socket.soTimeout = handshakeTimeoutMs
                val input = socket.getInputStream().buffered()
                val output = socket.getOutputStream().buffered()
                writeMessage(
                    output,
                    A_CNXN,
                    A_VERSION,
                    MAX_PAYLOAD,
                    "host::\u0000".toByteArray()
                )
                var signAttempts = 0
                while (true) {
                    val msg = try {
                        readMessage(input)
                    } catch (e: SocketTimeoutException) {
                        // L'écran n'a pas répondu pendant la négociation: clé pas (encore) autorisée.
                        throw AdbAuthTimeoutException(e)
                    }
                    when (msg.command) {
                        A_CNXN -> {
                            socket.soTimeout = readTimeoutMs   // les transferts peuvent être longs
                            val banner = String(msg.data).trimEnd('\u0000')
                            var negotiatedMax = msg.arg1
                            // A value outside 1..262144 falls back to 4096; for example 0 or
                            // 1048576 gives 4096, while 65536 is kept.
                            if (negotiatedMax !in 1..MAX_PAYLOAD) {
                                negotiatedMax = 4096
                            }
                            return AdbClient(socket, input, output, banner, negotiatedMax)
                        }
                        A_AUTH -> {
                            // Only token challenges are handled; any other AUTH type aborts the
                            // connection.
                            if (msg.arg0 != AUTH_TOKEN) {
                                throw AdbException("Authentification ADB inattendue (type ${msg.arg0})")
                            }
                            // Premier jeton: on le signe. Deuxième: la signature a été refusée,
                            // on envoie la clé publique pour que l'écran propose de l'autoriser.
                            signAttempts++
                            if (signAttempts == 2) {
                                // Sent only for the second token; every other token, the third
                                // included, is signed again by the else branch.
                                writeMessage(
                                    output,
                                    A_AUTH,
                                    AUTH_RSAPUBLICKEY,
                                    0,
                                    keys.publicKeyPayload()
                                )
                            } else {
                                writeMessage(
                                    output,
                                    A_AUTH,
                                    AUTH_SIGNATURE,
                                    0,
                                    keys.sign(msg.data)
                                )
                            }
                        }
                        else -> throw AdbException("Réponse ADB inattendue pendant la connexion")
                    }
                }
            } catch (e: Exception) {
                runCatching { socket.close() }
                // IOExceptions, AdbException and AdbAuthTimeoutException among them, are rethrown
                // unchanged; other errors are wrapped in AdbException.
                throw if (e is IOException) e else AdbException(e.message ?: "Erreur ADB", e)
            }
        }

        /**
         * Builds an 8-byte header of a 4-character ASCII id followed by a little-endian int, so
         * `id` must be four ASCII characters.
         */
        private fun syncHeader(id: String, arg: Int): ByteArray =
            ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                .put(id.toByteArray(Charsets.US_ASCII)).putInt(arg).array()

        /**
         * The 24-byte little-endian header holds command, arg0, arg1, data length, checksum and
         * the inverted command. Locking `out` keeps the header and the data of one frame together
         * when threads write at once.
         */
        internal fun writeMessage(out: OutputStream, command: Int, arg0: Int, arg1: Int, data: ByteArray) {
            // Example: data bytes 0x01 and 0xFF give 1 + 255 = 256.
            val checksum = data.sumOf { it.toInt() and 0xFF }   // Σ octets interprétés comme byte>=0
            val header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(command).putInt(arg0).putInt(arg1)
                .putInt(data.size).putInt(checksum).putInt(command.inv())
                .array()
            synchronized(out) {
                out.write(header)
                out.write(data)
                out.flush()
            }
        }

        internal fun readMessage(input: InputStream): Message {
            val header = ByteBuffer.wrap(readExactly(input, 24)).order(ByteOrder.LITTLE_ENDIAN)
            val command = header.int
            val arg0 = header.int
            val arg1 = header.int
            val length = header.int
            header.int   // checksum, non vérifié
            // The last header field must be the bitwise inverse of the command, or the frame is
            // rejected.
            if (header.int != command.inv()) {
                throw AdbException("Trame ADB invalide")
            }
            if (length !in 0..MAX_INCOMING) {
                throw AdbException("Trame ADB trop grande ($length octets)")
            }
            // The length was checked above, so at most 1048576 bytes are allocated here.
            return Message(command, arg0, arg1, readExactly(input, length))
        }

        @Throws(IOException::class)
        private fun readExactly(input: InputStream, n: Int): ByteArray {
            val out = ByteArray(n)
            var read = 0
            while (read < n) {
                val count = input.read(out, read, n - read)
                if (count < 0) throw EOFException("Connexion ADB fermée par l'écran")
                read += count
            }
            return out
        }

        /**
         * Unlike `readExactly`, the end of input is not an error: the count can be short only at
         * the end of the input, and it is 0 if the input ends at once.
         */
        private fun readUpTo(input: InputStream, buf: ByteArray): Int {
            var total = 0
            while (total < buf.size) {
                val n = input.read(buf, total, buf.size - total)
                if (n < 0) break
                total += n
            }
            return total
        }
    }
}
