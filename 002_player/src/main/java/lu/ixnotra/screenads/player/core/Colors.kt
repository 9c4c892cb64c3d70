package lu.ixnotra.screenads.player.core

/**
 * Parsing des couleurs au format `#RGB`, `#RRGGBB` ou `#AARRGGBB`.
 *
 * Pas de noms CSS ; parseur maison, sans dependance Android.
 */
object Colors {

    /** Retourne l'int ARGB correspondant, ou null si la couleur est invalide/absente. */
    fun parse(raw: String?): Int? {
        val hex = raw?.trim()?.takeIf { it.startsWith("#") }?.substring(1) ?: return null
        // Rejects a bare "#" and any non-hex character, including a sign, so toLong below cannot
        // throw.
        if (hex.isEmpty() || hex.any { Character.digit(it, 16) < 0 }) return null
        return when (hex.length) {
            6 -> 0xFF000000.toInt() or hex.toLong(16).toInt()
            3 -> {
                val r = Character.digit(hex[0], 16)
                val g = Character.digit(hex[1], 16)
                val b = Character.digit(hex[2], 16)
                // Each shorthand digit is doubled by multiplying by 17, e.g. 0xA * 17 = 0xAA.
                0xFF000000.toInt() or (r * 17 shl 16) or (g * 17 shl 8) or (b * 17)
            }
            // Alpha above 0x7F yields a negative Int.
            8 -> hex.toLong(16).toInt() // #AARRGGBB tel quel
            else -> null
        }
    }

    /** Variante avec repli : si la couleur est invalide, retourne [fallback]. */
    fun parseOr(raw: String?, fallback: Int): Int = parse(raw) ?: fallback
}
