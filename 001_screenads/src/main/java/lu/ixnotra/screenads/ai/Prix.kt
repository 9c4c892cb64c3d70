package lu.ixnotra.screenads.ai

/**
 * Détection du PRIX d'un menu restaurant par règles, donc sans l'IA.
 *
 * Motif : l'en-tête « MENU 14,90€ », ou le prix en fin de ligne d'un plat
 * « ... : 17.90 ». On cherche le prix à la FIN de la ligne : un faux
 * « 100 g » en milieu de texte ne peut jamais être pris pour le prix.
 *
 * Séparateur décimal : '.' ou ','. Centimes : 1 ou 2 chiffres, un tiret
 * (« 11.- »), « = » (« 350,= »), 2 chiffres après une espace (« 17 50 »),
 * ou AUCUN : « 31 » = 31,00 €, et 3 ou 4 chiffres collés sont coupés en
 * euros et centimes (« 1290 » = 12,90 €).
 *
 * Les lettres O/o et I/l lues par l'OCR valent 0 et 1. Une lecture ambiguë
 * ou incomplète est marquée douteuse : le prix reste à vérifier.
 */
object Prix {

    /**
     * Groups: 1 whole part, 2 separator, 3 cents or dash or "=", 4 lone dash, 5 two cents after a
     * space. Only group 5 refuses O/I/l.
     */
    private const val COEUR = """([0-9OoIl]{1,5})(?:\s?([.,])\s?([0-9OoIl]{1,2}|[—–\-]{1,2}|=)|\s?([—–\-]{1,2})|\s([0-9]{2}))?"""

    /** Le texte entier n'est QUE le prix. */
    private val exact = Regex("""^$COEUR${'$'}""")

    /**
     * Prix en FIN de ligne (l'en-tête « MENU 14,90€ », plat « … : 17.90 »). Only the currency
     * ignores case: « 1L » is a volume, not a price read with an OCR « l ».
     */
    private val enFin =
        Regex("""(?<![\p{L}\d])(€\s*)?$COEUR\s*(€|(?i:eur|euros?))?\s*$""")

    /**
     * Borne de plausibilité d'un prix, en centimes. Au-delà, le prix lu est
     * marqué douteux : une alerte à lever vaut mieux qu'un prix
     * silencieusement faux.
     */
    const val PRIX_MAX_PLAUSIBLE = 20_000

    /** Lit un texte qui n'est qu'un prix (devise comprise), ou null. */
    fun analyser(brut: String): PrixLu? {
        // Java's \s does not match U+00A0 or U+202F, so they become plain spaces first.
        val texte = brut.replace('\u00A0', ' ').replace('\u202F', ' ')
        // "14,90 €" becomes "14,90" before the exact match.
        val nettoye = euro.replace(texte, " ").trim()
        if (nettoye.isEmpty()) return null
        val m = exact.matchEntire(nettoye) ?: return null
        return depuisGroupes(m.groupValues[1], m.groupValues[2], m.groupValues[3], m.groupValues[4], m.groupValues[5])
    }

    /** Construit un PrixLu depuis les groupes (entier, sep, déc, tiret seul, déc après espace). */
    private fun depuisGroupes(
        entBrut: String,
        sep: String,
        dec: String,
        tiretSeul: String,
        decEspace: String,
    ): PrixLu? {
        // Sans aucun vrai chiffre dans la partie entière, ce n'est pas un prix.
        if (entBrut.none { it.isDigit() }) return null
        var ambigu = false
        // ambigu is set by any O/I/l, in the whole part or in the cents.
        fun chiffres(s: String) = s.map {
            when (it) {
                'O', 'o' -> { ambigu = true; '0' }
                'I', 'l' -> { ambigu = true; '1' }
                else -> it
            }
        }.joinToString("")

        val ent = chiffres(entBrut)
        // Lecture incomplète (tiret long, centimes devinés) → suspect.
        var laconique = false
        val centimes: Int
        // Letters read as digits still count as cents. Otherwise group 3 holds a dash or "=".
        if (sep.isNotEmpty() && dec.any { it.isDigit() || it == 'O' || it == 'o' || it == 'I' || it == 'l' }) {
            if (ent.length > 4) return null
            // "14,9" gives 14 * 100 + 90 = 1490 cents.
            val decPad = chiffres(dec).padEnd(2, '0')
            centimes = ent.toInt() * 100 + decPad.toInt()
        } else if (sep.isNotEmpty() && dec.isNotEmpty()) { // décimal tiré : tiret ou « = » (350,=)
            if (ent.length > 4) return null
            laconique = dec.any { it == '—' || it == '–' }
            centimes = ent.toInt() * 100
        } else if (tiretSeul.isNotEmpty()) { // tiret seul : « 12- »
            if (ent.length > 4) return null
            laconique = tiretSeul.any { it == '—' || it == '–' }
            centimes = ent.toInt() * 100
        } else if (decEspace.isNotEmpty()) { // « 17 50 » = 17,50 €, ≤3 chiffres
            if (ent.length > 3) return null
            centimes = ent.toInt() * 100 + decEspace.toInt()
            laconique = true
        } else if (ent.length <= 2) { // sans centimes : « 31€ » = 31,00 €
            centimes = ent.toInt() * 100
        } else { // 3 ou 4 chiffres collés : les 2 derniers sont les centimes
            if (ent.length > 4) return null
            // "1290" gives 12 * 100 + 90 = 1290 cents; "350" gives 350 cents.
            centimes = ent.dropLast(2).toInt() * 100 + ent.takeLast(2).toInt()
            laconique = true
        }
        // "0,00" and "00" are rejected rather than read as free.
        if (centimes <= 0) return null
        val douteux = laconique || ambigu || centimes > PRIX_MAX_PLAUSIBLE
        return PrixLu(centimes, douteux)
    }

    private val euro = Regex("""(€|\beuros?\b|\beur\b)""", RegexOption.IGNORE_CASE)

    /**
     * Extrait un prix en FIN de ligne OCR d'un plat (« … : 17.90 »).
     * Retourne (ligne sans le prix, prix lu) ou null s'il n'y en a pas. Les
     * mêmes règles que [analyser] s'appliquent au prix.
     */
    fun extraireEnFin(ligne: String): Pair<String, PrixLu>? {
        val texte = ligne.replace('\u00A0', ' ').replace('\u202F', ' ').trimEnd()
        val m = enFin.find(texte) ?: return null
        // Indices are shifted by one because group 1 of enFin is the leading "€".
        val lu = depuisGroupes(m.groupValues[2], m.groupValues[3], m.groupValues[4], m.groupValues[5], m.groupValues[6])
            ?: return null
        // The prefix keeps any "€" before the price out, but keeps separators such as " : ".
        return texte.substring(0, m.range.first) to lu
    }
}
