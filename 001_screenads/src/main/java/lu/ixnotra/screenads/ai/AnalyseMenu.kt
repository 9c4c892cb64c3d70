package lu.ixnotra.screenads.ai

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Transforme les lignes OCR d'un menu en [MenuItem] :
 *
 * 1. On regroupe les fragments de texte en « rangées » (rectangles proches en hauteur).
 * 2. Une rangée qui réunit deux colonnes est coupée après un prix précédé d'un nom,
 *    quand un autre nom suit.
 * 3. Un prix est rattaché au titre qui l'attend ; seul sur sa rangée, il revient au titre
 *    en attente ou, à défaut, au dernier plat qui n'en a pas. Les en-têtes de section
 *    donnent la catégorie de tous les plats qui suivent.
 * 4. Les rangées sans prix qui ressemblent à un plat sont gardées comme plats à prix
 *    inconnu, sauf si elles ressemblent à un titre de carte.
 * 5. Une rangée sans prix juste en dessous d'un plat en est la description : elle est
 *    rattachée à ce plat sans créer d'item.
 * 6. Un titre se poursuit sur la ligne suivante quand il finit par un connecteur.
 */
internal object AnalyseMenu {

    /** Confiance plancher sous laquelle un item est marqué à vérifier. */
    private const val CONFIANCE_MIN = 0.6f

    private val connecteurs = setOf(
        "et", "ou", "de", "du", "des", "d'", "à", "au", "aux", "avec", "sans", "sur",
        "en", "le", "la", "les", "l'", "und", "mit", "oder", "vom", "von", "im", "auf",
        "nach", "in", "and", "with", "or", "of", "on", "the", "&", "+",
    )

    private val conduite = Regex("""\s*(?:[.…·_]{2,}|…|\*+)\s*""")
    private val debutTitre = Regex("""^[\s•·*\-–—=>|/.]*(?:\d{1,2}[.)]\s+)?""")

    /** Titres de carte : jamais un plat, toujours de la décoration. */
    private val titresDeCarte = Regex(
        """^(menu|la carte|notre carte|carte|formule|speisekarte|karte|our menu|bienvenue)\b""",
        RegexOption.IGNORE_CASE,
    )

    /** Décoration en fin de titre (points, tirets, puces, « € »…), retirée. */
    private val finTitre = Regex("""[\s.…·_\-–—=:|/*•€]+$""")

    /* --- API ------------------------------------------------------------------------- */

    /**
     * Nettoie le titre d'un plat déjà lu : retire les marques parasites en début et en fin.
     */
    fun nettoyerTitre(titre: String): String {
        val sansConduite = titre.replace(conduite, " ")
        val sansFin = sansConduite.replace(finTitre, "")
        val sansBouts = debutTitre.replace(sansFin, "")
        return sansBouts.replace(Regex("""\s+"""), " ").trim()
    }

    fun analyser(lignes: List<OcrLine>): List<MenuItem> {
        data class Brouillon(
            var titre: String,
            var prix: PrixLu?,
            val categorie: String?,
            var confiance: Float,
            val rangee: Rangee,
            var derniere: Rangee,
        )

        val groupes = ArrayList<List<OcrLine>>()
        for (g in rangees(lignes)) groupes.addAll(decouperColonnes(g))
        val r = groupes.map(::versRangee).filter { it.titre.isNotEmpty() || it.prix != null }
        if (r.isEmpty()) return emptyList()

        // Hauteur « normale » d'un texte (médiane des titres). Les en-têtes de section
        // (typo bien plus grande) sont prises à part : elles ne sont NI item à prix
        // inconnu NI candidats à la fusion de description.
        val hs = r.filter { lettres(it.titre) > 0 }.map { it.hauteur }.sorted()
        val hNorm = if (hs.isEmpty()) r.first().hauteur else hs[hs.size / 2]

        val items = ArrayList<Brouillon>()
        var categorie: String? = null
        var pending: Rangee? = null

        fun viderPending() {
            val p = pending ?: return
            pending = null
            // Seuls les titres qui ressemblent à un plat forment un item.
            if (!ressembleAUnPlat(categorie, p.titre) || titresDeCarte.containsMatchIn(p.titre)) return
            items.add(Brouillon(titre = p.titre, prix = null, categorie = categorie, confiance = p.confiance, rangee = p, derniere = p))
        }

        // Vrai juste après un plat : une rangée sans prix qui suit peut alors en être la
        // description. Remis à zéro par une section, un titre de carte ou un titre en attente.
        var pris = false

        for (e in r) {
            if (e.titre.isNotEmpty() && lettres(e.titre) != 0) {
                if (e.prix == null) {
                    val entete = enTete(e)
                    if (entete != null) {
                        viderPending(); categorie = entete; pris = false; continue
                    }

                    // Un titre de section est bien plus grand qu'un nom de plat.
                    if (e.hauteur > hNorm * 1.35 || titresDeCarte.containsMatchIn(e.titre)) {
                        viderPending(); pris = false; continue
                    }

                    // DESCRIPTION : une rangée sans prix juste SOUS le dernier plat. Elle
                    // prolonge son titre si celui-ci finit par un connecteur et qu'elle est
                    // alignée à gauche ; plus petite, décalée ou en minuscule, elle est
                    // simplement rattachée au plat.
                    val cree = items.lastOrNull()
                    if (pris && cree != null && pending == null) {
                        val derniere = cree.derniere
                        val gap = e.top - derniere.bottom
                        if (gap <= 1.0 * hNorm) {
                            if (finitParConnecteur(cree.titre) && abs(e.left - cree.rangee.left) <= 1.5 * hNorm) {
                                cree.titre = "${cree.titre} ${e.titre}"; cree.derniere = e; continue
                            }
                            val moinsHaute = e.hauteur < derniere.hauteur * 0.85
                            val decalee = e.left > cree.rangee.left + hNorm * 0.8
                            if (moinsHaute || decalee || commenceMinuscule(e.titre)) {
                                cree.derniere = e; continue
                            }
                        }
                    }

                    val p = pending
                    if (p != null && finitParConnecteur(p.titre) && colle(hNorm, p, e)) {
                        pending = Rangee("${p.texte} ${e.texte}", p.left, p.top, e.bottom, min(p.confiance, e.confiance), "${p.titre} ${e.titre}", null)
                    } else {
                        viderPending(); pending = e; pris = false
                    }
                    continue
                } else {
                    // Un titre en attente, proche, ne se prolonge par cette rangée à prix que
                    // s'il finit par un connecteur ou si elle commence en minuscule.
                    var titre = e.titre
                    var conf = e.confiance
                    var rangeeDepart: Rangee = e
                    val p = pending
                    if (p != null && colle(hNorm, p, e)
                        && (finitParConnecteur(p.titre) || commenceMinuscule(e.titre))
                        && p.titre.length + titre.length <= 70
                    ) {
                        // L'item part alors du titre en attente ; le prix reste sa `derniere`.
                        titre = "${p.titre} $titre"; conf = min(conf, p.confiance); pending = null; rangeeDepart = p
                    } else {
                        viderPending()
                    }
                    items.add(Brouillon(titre = titre, prix = e.prix, categorie = categorie, confiance = conf, rangee = rangeeDepart, derniere = e))
                }
                pris = true
            } else {
                val prix = e.prix ?: continue
                val p = pending
                if (p != null) {
                    items.add(Brouillon(titre = p.titre, prix = prix, categorie = categorie, confiance = min(p.confiance, e.confiance), rangee = p, derniere = e))
                    pending = null; pris = true
                } else {
                    val dernier = items.lastOrNull()
                    if (dernier != null && dernier.prix == null) {
                        dernier.prix = prix; dernier.confiance = min(dernier.confiance, e.confiance)
                        dernier.derniere = e
                    }
                }
            }
        }
        viderPending()

        return items.map { b ->
            val texte = b.titre.replace(Regex("""\s+"""), " ").trim()
            val douteux = lettres(texte) < 3 ||
                texte.count { !it.isLetterOrDigit() && !it.isWhitespace() && it !in "'’-&,.()/" } > texte.length * 0.2
            MenuItem(
                texte,
                b.prix?.formate(),
                b.categorie ?: Categories.deviner(texte),
                // Confiance OCR ramenée à 0..1.
                b.confiance.coerceIn(0f, 1f),
                // À vérifier : prix absent ou douteux, lecture peu sûre ou titre trop bruité.
                b.prix == null || b.prix!!.douteux || b.confiance < CONFIANCE_MIN || douteux,
            )
        }
    }

    /* --- interne --------------------------------------------------------------------- */

    private class Rangee(
        val texte: String,
        val left: Int,
        val top: Int,
        val bottom: Int,
        val confiance: Float,
        val titre: String,
        val prix: PrixLu?,
    ) {
        val hauteur: Int get() = max(1, bottom - top)
    }

    private fun rangees(lignes: List<OcrLine>): List<List<OcrLine>> {
        val nonVides = lignes.filter { it.text.isNotBlank() }.sortedBy { (it.top + it.bottom) / 2 }
        val tous = ArrayList<MutableList<OcrLine>>()
        for (l in nonVides) {
            val h = max(1, l.bottom - l.top)
            // Les groupes sont ajoutés de haut en bas : on part du dernier, le plus bas.
            var j = tous.lastIndex
            var aGarde: MutableList<OcrLine>? = null
            while (j >= 0) {
                val cand = tous[j]
                val hc = max(1, cand[0].bottom - cand[0].top)
                val inter = min(l.bottom, cand[0].bottom) - max(l.top, cand[0].top)
                // Un groupe qui OCCUPE déjà l'horizontal du fragment ne l'héberge pas : c'est un
                // AUTRE rang.
                val meme = inter >= min(h, hc) * 0.5 && !cand.any {
                    min(it.right, l.right) - max(it.left, l.left) > min(it.right - it.left, l.right - l.left) * 0.3
                }
                if (meme) { aGarde = cand; break }
                j--
            }
            val garde = aGarde
            if (garde != null) garde.add(l) else tous.add(mutableListOf(l))
        }
        return tous.map { g -> g.sortedBy { it.left } }
    }

    /**
     * Une même rangée horizontale peut contenir deux colonnes [nom | prix] [nom | prix].
     * On la coupe après un fragment qui finit par un prix précédé d'un nom, quand le
     * fragment suivant porte lui aussi un nom.
     */
    private fun decouperColonnes(g: List<OcrLine>): List<List<OcrLine>> {
        if (g.size < 2) return listOf(g)
        val out = ArrayList<List<OcrLine>>()
        var cur = ArrayList<OcrLine>()
        for ((i, l) in g.withIndex()) {
            cur.add(l)
            val suivant = g.getOrNull(i + 1) ?: break
            val clos = cur.joinToString("  ") { it.text.trim() }
            val paire = Prix.extraireEnFin(clos)
            // Un prix clôt un nom et un autre nom suit : le plat de la colonne suivante
            // commence ici.
            val nouveauTitre = paire != null && lettres(paire.first) >= 3
                && lettres(suivant.text) >= 3
            if (nouveauTitre) { out.add(cur); cur = ArrayList() }
        }
        if (cur.isNotEmpty()) out.add(cur)
        return out
    }

    private fun versRangee(g: List<OcrLine>): Rangee {
        val texte = g.joinToString("  ") { it.text.trim() }
        val conf = g.map { it.confidence }.average().toFloat()
        val paire = Prix.extraireEnFin(texte)
        return Rangee(
            texte, g.minOf { it.left }, g.minOf { it.top }, g.maxOf { it.bottom }, conf,
            titre = nettoyerTitre(paire?.first ?: texte),
            prix = paire?.second,
        )
    }

    /** Titre sans prix : un plat seulement avec assez de lettres, peu de mots et une catégorie. */
    private fun ressembleAUnPlat(section: String?, texte: String): Boolean {
        val mots = texte.split(' ').filter { it.isNotBlank() }
        return lettres(texte) >= 3 && mots.size in 1..8 &&
            (Categories.deviner(texte) != null || section != null)
    }

    private fun lettres(s: String): Int = s.count { it.isLetter() }

    private fun enMajuscules(s: String): Boolean {
        val lettres = s.filter { it.isLetter() }
        return lettres.length >= 3 && lettres.all { it.isUpperCase() }
    }

    private fun finitParConnecteur(titre: String): Boolean {
        val texte = titre.trimEnd()
        if (texte.endsWith(",") || texte.endsWith("-") || texte.endsWith("&") || texte.endsWith("/") || texte.endsWith("+")) return true
        val dernierMot = Regex("""\s+""").split(texte).lastOrNull()?.lowercase() ?: return false
        return dernierMot in connecteurs
    }

    private fun commenceMinuscule(titre: String): Boolean = titre.firstOrNull { it.isLetter() }?.isLowerCase() == true

    private fun titreCasse(s: String): String = s.lowercase().trim().replaceFirstChar { it.titlecase() }

    private fun enTete(p: Rangee): String? {
        val section = Categories.entete(p.titre)
        if (section != null) return section
        val mots = p.titre.split(' ').filter { it.isNotBlank() }
        if (mots.isEmpty() || mots.size > 4 || titresDeCarte.containsMatchIn(p.titre)) return null
        return if (enMajuscules(p.titre) && lettres(p.titre) >= 4) titreCasse(p.titre) else null
    }

    private fun colle(hNorm: Int, haut: Rangee, bas: Rangee): Boolean {
        val gap = bas.top - haut.bottom
        return gap <= hNorm * 1.0
            && abs(bas.left - haut.left) <= max(hNorm, haut.hauteur) * 1.5
            && bas.hauteur.toFloat() / haut.hauteur in 0.7f..1.45f
    }
}
