/*
 * Recognises colour names in a free-text description and answers whether the text asks for a dark
 * or a light background. Both queries normalise the text with Texte.normaliser and look patterns
 * up with Texte.position, where a trailing "*" marks a prefix. The table of named colours, with
 * their ARGB values and plural adjectives, is the only data. When several names overlap, the
 * longest one at the same spot wins, and each colour is kept once, in the order it first appears.
 */
package lu.ixnotra.screenads.ai

/**
 * Couleurs nommées dans une description (FR, DE, EN) : « bleu nuit », « doré », « vert »…
 * Les motifs suivent [Texte.position] (sans accents, « * » = préfixe).
 */
internal object CouleursNommees {

    /** [adjectif] au pluriel, pour « dans les tons … ». */
    class Nommee(val cle: String, val couleur: Int, val adjectif: String, val motifs: List<String>)

    /**
     * Long.toInt keeps the low 32 bits, so 0xFF111111 becomes a negative Int with the same ARGB
     * bits.
     */
    private fun n(cle: String, argb: Long, adjectif: String, vararg motifs: String) =
        Nommee(cle, argb.toInt(), adjectif, motifs.toList())

    /**
     * Ties with the same position and pattern length keep this list order, because sortedWith is
     * stable.
     */
    private val TOUTES = listOf(
        n("noir", 0xFF111111, "noirs", "noir", "noire", "schwarz*", "black"),
        n("blanc", 0xFFF7F5F0, "blancs", "blanc", "blanche", "weiss*", "white"),
        n("beige", 0xFFE6D8BF, "beiges", "beige", "ecru", "sable", "sand"),
        n("gris", 0xFF8A8A8A, "gris", "gris", "grise", "grau*", "grey", "gray"),
        n("bleu nuit", 0xFF1B2A4A, "bleu nuit", "bleu nuit", "nachtblau*", "midnight blue", "navy"),
        n("bleu", 0xFF2B6CB0, "bleus", "bleu", "bleue", "blau*", "blue"),
        n("turquoise", 0xFF1AA6A0, "turquoise", "turquoise", "turkis*", "teal"),
        n("vert", 0xFF3D8B4F, "verts", "vert", "verte", "grun*", "green"),
        n("olive", 0xFF7A7A32, "olive", "olive", "oliv", "kaki", "khaki"),
        n("rouge", 0xFFC0392B, "rouges", "rouge", "rot", "rote*", "red"),
        n("bordeaux", 0xFF6D1A2A, "bordeaux", "bordeaux", "burgund*", "burgundy"),
        n("rose", 0xFFE58FA6, "roses", "rose", "rosa", "pink"),
        n("corail", 0xFFF0735A, "corail", "corail", "koralle", "coral"),
        n("orange", 0xFFE67E22, "orangés", "orange", "orangee", "terracotta"),
        n("jaune", 0xFFF2C230, "jaunes", "jaune", "gelb*", "yellow", "moutarde"),
        n("dore", 0xFFC9A24D, "dorés", "dore", "doree", "or", "gold*", "golden"),
        n("violet", 0xFF6C3FA0, "violets", "violet", "violette", "lila", "purple", "mauve", "prune"),
        n("marron", 0xFF6B4226, "bruns", "marron", "brun", "brune", "braun*", "brown"),
    )

    /**
     * Keys for which chromatique answers false.
     */
    private val NEUTRES = setOf("noir", "blanc", "beige", "gris")

    /** Les couleurs citées, dans l'ordre du texte ; le nom le plus long l'emporte (« bleu nuit »). */
    fun trouver(description: String): List<Nommee> {
        val texte = Texte.normaliser(description)
        // Builds one hit per matching pattern: its start, its length without the "*", and its
        // colour. Hits are sorted by start, then longest first.
        val touches = TOUTES.flatMap { c ->
            c.motifs.mapNotNull { m ->
                Texte.position(texte, m).takeIf { it >= 0 }?.let { Triple(it, m.removeSuffix("*").length, c) }
            }
        }.sortedWith(compareBy<Triple<Int, Int, Nommee>> { it.first }.thenByDescending { it.second })
        // Only hits starting at or after fin are kept. Each kept hit pushes fin to start + length
        // + 1, so a hit that lies inside it, or starts on the character right after it, is
        // dropped. Example: "bleu nuit" at 0 gives fin 10, which drops "bleu" at 0.
        val gardees = ArrayList<Nommee>()
        var fin = -1
        for ((debut, longueur, c) in touches) {
            if (debut < fin) continue
            fin = debut + 1 + longueur
            // A colour named twice keeps only its first place.
            if (gardees.none { it.cle == c.cle }) gardees += c
        }
        return gardees
    }

    /**
     * True for every colour outside the four neutrals.
     */
    fun chromatique(n: Nommee): Boolean = n.cle !in NEUTRES

    /**
     * Prefix patterns such as "fonce*" also match inflected forms.
     */
    private val SOMBRE = listOf("sombre*", "fonce*", "dark", "dunkel*", "nocturne*")
    private val CLAIR = listOf("clair", "claire*", "lumineu*", "light", "hell", "pastel*")

    /** Vrai si la description demande un fond sombre, faux pour un fond clair, null sinon. */
    fun preferenceSombre(description: String): Boolean? {
        val texte = Texte.normaliser(description)
        // The earliest position of any pattern in the list, or null when none occurs.
        fun premier(motifs: List<String>) =
            motifs.map { Texte.position(texte, it) }.filter { it >= 0 }.minOrNull()
        val sombre = premier(SOMBRE)
        val clair = premier(CLAIR)
        // When both kinds occur, the one mentioned first wins. In "fond sombre, texte clair" the
        // sombre hit comes earlier, so the answer is true.
        return when {
            sombre == null && clair == null -> null
            clair == null -> true
            sombre == null -> false
            else -> sombre < clair
        }
    }
}
