package lu.ixnotra.screenads.ai

import java.text.Normalizer

/**
 * Fonctions de texte : normalisation sans accents, recherche d'un mot-clé dans une description,
 * et l'empreinte FNV-1a.
 */
object Texte {

    private val diacritiques = Regex("\\p{InCombiningDiacriticalMarks}+")

    /** Minuscules, sans accents, ligatures décomposées, et seulement lettres/chiffres séparés par
     *  des espaces uniques, encadré d'un espace de chaque côté pour la recherche de mots entiers. */
    fun normaliser(s: String): String {
        // NFD leaves œ, æ and ß whole, so they are spelled out here or the ASCII filter would drop
        // them.
        val aplati = s.lowercase()
            .replace("œ", "oe")
            .replace("æ", "ae")
            .replace("ß", "ss")
            .replace("’", "'")
        val decompose = Normalizer.normalize(aplati, Normalizer.Form.NFD)
        // The leading and trailing spaces let " word" match only at a word start and ensure a
        // whole word is always followed by a space, e.g. "Café Paris!" gives " cafe paris ".
        return " ${diacritiques.replace(decompose, "").replace(Regex("[^a-z0-9]+"), " ").trim()} "
    }

    /** Première apparition de [motCle] dans [texteNormalise], ou -1. Un mot-clé suivi
     *  de « * » se comporte comme un préfixe de mot (« paris* » attrape « parisien ») ; sans
     *  l'astérisque c'est un mot entier, à un pluriel ou un -x près : « sport » couvre « sports ». */
    fun position(texteNormalise: String, motCle: String): Int {
        val prefixe = motCle.endsWith("*")
        val cible = normaliser(motCle.removeSuffix("*")).trim()
        if (cible.isEmpty()) return -1
        var index = texteNormalise.indexOf(" $cible")
        while (index >= 0) {
            if (prefixe) return index
            // The returned index is that of the space before the word; whatever follows the
            // keyword starts at index + 1 + length.
            val suite = texteNormalise.substring(index + 1 + cible.length)
            // Accepts "sports" or "jeux" for "sport"/"jeu", but not "sportif".
            if (suite.startsWith(" ") || suite.startsWith("s ") || suite.startsWith("x ")) return index
            index = texteNormalise.indexOf(" $cible", index + 1)
        }
        return -1
    }

    fun contient(texteNormalise: String, motCle: String) = position(texteNormalise, motCle) >= 0

    /** FNV-1a 32 bits, ramenée à une valeur positive. */
    fun hachage(s: String): Int {
        var h = 0x811c9dc5.toInt()
        for (c in s) h = (h xor c.code) * 0x01000193
        // Clearing the sign bit keeps the result in 0..Int.MAX_VALUE. Overflow in the multiply
        // wraps modulo 2^32, as FNV expects.
        return h and Int.MAX_VALUE
    }
}
