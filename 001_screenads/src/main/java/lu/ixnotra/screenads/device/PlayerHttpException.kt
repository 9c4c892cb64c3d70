package lu.ixnotra.screenads.device

import java.io.IOException

/** A non-2xx answer of the player; [message] is the user-facing text built from it. */
class PlayerHttpException(val code: Int, message: String) : IOException(message)
