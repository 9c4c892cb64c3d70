package lu.ixnotra.screenads.device

import java.io.IOException

/**
 * Base ADB error; as an IOException, IOException handlers also catch it.
 */
open class AdbException(message: String, cause: Throwable? = null) : IOException(message, cause)
