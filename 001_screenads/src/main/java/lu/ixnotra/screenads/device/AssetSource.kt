package lu.ixnotra.screenads.device

import java.io.File

/**
 * Sealed, so a when over sources is exhaustive without an else branch.
 */
sealed interface AssetSource {
    val mime: String

    /** Bytes already loaded in memory. */
    data class Bytes(val bytes: ByteArray, override val mime: String) : AssetSource

    /** A file on disk. */
    data class FileSource(val file: File, override val mime: String) : AssetSource
}
