package lu.ixnotra.screenads.data

/**
 * Préférence d'apparence — thème choisi (stocké par VALEUR) + suivi du
 * mode système (sombre/clair automatique).
 *
 * On stocke l'id du thème (string), JAMAIS une position dans la liste.
 */
data class AppearancePrefs(
    /** Id du thème ; "nuit" par défaut. */
    val themeId: String = "nuit",
    /** true → suit le mode sombre/clair du système ; false → respecte `themeId`. */
    val followSystem: Boolean = false,
)
