package lu.ixnotra.screenads.device

/**
 * La négociation ADB n'a pas abouti dans le délai imparti: l'écran n'a pas (encore) autorisé
 * la clé de ce téléphone.
 */
class AdbAuthTimeoutException(cause: Throwable) :
    AdbException("L'écran n'a pas (encore) autorisé ce téléphone", cause)
