package lu.ixnotra.screenads.player

/**
 * Opérations exposées par l'hôte de la scène.
 */
interface StageHost {
    /** Recharge la scène. */
    fun reload()

    /** Capture l'écran en JPEG de qualité [quality]. */
    @Throws(InterruptedException::class)
    fun screenshotJpeg(quality: Int): ByteArray?

    /** Passe à la diapositive suivante. */
    fun next()

    /** Affiche [name] pour identifier l'écran. */
    fun identify(name: String)

    /** Applique les réglages modifiés. */
    fun onSettingsChanged()
}
