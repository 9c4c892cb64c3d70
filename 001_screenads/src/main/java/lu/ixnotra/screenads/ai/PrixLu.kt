package lu.ixnotra.screenads.ai

/**
 * Prix lu sur un menu, en centimes, avec un drapeau de DOUTE.
 *
 * [douteux] = vrai quand le prix n'a pas été lu avec certitude : lettre lue
 * pour un chiffre (un O pour un 0), centimes incomplets ou devinés, ou
 * montant hors de la borne de plausibilité.
 */
data class PrixLu(val centimes: Int, val douteux: Boolean) {
    /**
     * 1490 gives "14,90 €". Cents are always positive when built by Prix.
     */
    fun formate(): String = "%d,%02d €".format(centimes / 100, centimes % 100)
}
