package lu.ixnotra.screenads.player.core

/** Échec de validation. */
class ValidationException(message: String) : Exception(message)
