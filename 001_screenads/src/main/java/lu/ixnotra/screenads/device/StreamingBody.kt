package lu.ixnotra.screenads.device

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * Streams an asset with its MIME type and its real length (the player refuses chunked uploads),
 * calling [onBytes] with the bytes written so far.
 */
class StreamingBody(
    private val source: AssetSource,
    private val onBytes: (Long) -> Unit,
) : RequestBody() {
    override fun contentType(): MediaType? = source.mime.toMediaTypeOrNull()

    override fun contentLength(): Long = PlayerHttp.sizeOf(source)

    override fun writeTo(sink: BufferedSink) {
        val input = when (source) {
            is AssetSource.Bytes -> source.bytes.inputStream()
            is AssetSource.FileSource -> source.file.inputStream()
        }
        input.use {
            val buffer = ByteArray(64 * 1024)
            var written = 0L
            while (true) {
                val n = it.read(buffer)
                if (n < 0) break
                sink.write(buffer, 0, n)
                written += n
                onBytes(written)
            }
        }
    }
}
