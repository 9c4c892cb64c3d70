/*
 * Chooses a short French caption for a menu item title from an offline, bundled set of phrases,
 * and checks captions returned by an LLM. decrire searches the normalized title for the keywords
 * of each dish or drink type. If none matches, it falls back to the phrases of a category guessed
 * from the title, then to generic phrases, and picks one of three phrases from a hash of the
 * title. nettoyerReponseLlm works on its own: it reduces a model reply to one cleaned line and
 * rejects it unless it passes length and content checks. The phrase tables are read-only, and
 * TOUTES_PHRASES builds a new concatenated list on every read.
 */
package lu.ixnotra.screenads.ai

/**
 * Rédaction : phrases gourmandes et sobres pour la légende défilante.
 *
 * Source bundlée (hors ligne) : mots-clés du titre → phrases, avec repli par
 * catégorie puis phrases génériques.
 */
object Redaction {

    /**
     * Upper bound, inclusive and counted in characters, for a cleaned LLM reply in
     * nettoyerReponseLlm; a longer reply is rejected rather than truncated.
     */
    const val LONGUEUR_MAX = 60

    /**
     * Pairs the keywords of one dish or drink type with its phrases. Every table here holds
     * exactly three phrases, which is the divisor used when decrire picks one.
     */
    private class Type(val mots: List<String>, val phrases: List<String>)

    // Le mot-clé qui apparaît le plus tôt dans le titre gagne ; à position égale, le plus long
    // — "chocolat chaud" décrit la boisson, pas le chocolat.
    private val types = listOf(
        Type(
            listOf("chocolat chaud", "cafe", "expresso", "espresso", "cappuccino", "latte", "macchiato",
                "tisane", "infusion", "kaffee", "coffee", "chai", "matcha"),
            listOf(
                "Préparé à la minute, servi bien chaud",
                "Le petit moment de réconfort",
                "Des arômes riches et réconfortants",
            ),
        ),
        Type(
            listOf("cocktail", "mocktail", "spritz", "mojito", "negroni", "margarita", "gin", "martini", "americano"),
            listOf(
                "Préparé minute, frais et équilibré",
                "Le compagnon idéal de l'apéro",
                "Frais, coloré et préparé avec soin",
            ),
        ),
        Type(
            listOf("cremant", "champagne", "prosecco", "vin", "riesling", "pinot", "rivaner", "auxerrois", "elbling", "wein", "wine"),
            listOf(
                "Sélectionné avec soin pour vos plats",
                "Un verre à savourer en bonne compagnie",
                "Pour trinquer et accompagner le repas",
            ),
        ),
        Type(
            listOf("biere", "bier", "beer", "pression", "bofferding", "diekirch", "battin"),
            listOf(
                "Bien fraîche, idéale pour l'apéro",
                "La pause fraîcheur qui fait du bien",
                "À savourer bien frais, entre amis",
            ),
        ),
        Type(
            listOf("jus", "limonade", "soda", "smoothie", "milkshake", "eau", "cola", "saft", "juice", "lemonade", "sirop"),
            listOf(
                "Frais et désaltérant",
                "Servi bien frais, pour une pause méritée",
                "La touche fraîcheur de votre repas",
            ),
        ),
        Type(
            listOf("veloute", "soupe", "potage", "bouillon", "creme de", "gaspacho", "gazpacho", "bouneschlupp", "suppe", "soup"),
            listOf(
                "Onctueux et réconfortant, servi bien chaud",
                "Recette maison, mijotée avec soin",
                "Une douceur réconfortante, servie chaude",
            ),
        ),
        Type(
            // Spécialités luxembourgeoises.
            listOf("judd", "gaardebounen", "bouchee", "kniddelen", "rieslingspaschteit", "gromperekichelcher",
                "feierstengszalot", "wainzoossiss", "kachkeis", "quetschentaart"),
            listOf(
                "Une recette de tradition luxembourgeoise",
                "Le goût authentique du terroir",
                "Un grand classique de chez nous, fait maison",
            ),
        ),
        Type(
            listOf("cafe gourmand", "chocolat", "chocolate", "brownie", "fondant", "foret noire"),
            listOf(
                "Intense et fondant, pour les gourmands",
                "Un pur moment de gourmandise",
                "Le péché mignon des amateurs de chocolat",
            ),
        ),
        Type(
            listOf("glace", "sorbet", "coupe", "dame blanche", "eis", "ice cream", "sundae", "granite"),
            listOf(
                "Fraîche et gourmande, à savourer sans attendre",
                "La touche fraîche pour finir en douceur",
                "Onctueuse et rafraîchissante",
            ),
        ),
        Type(
            listOf("tarte", "tartelette", "crumble", "clafoutis", "quetsch", "taart", "kuchen", "torte", "pie", "strudel"),
            listOf(
                "Recette maison, tout juste sortie du four",
                "Comme à la maison, à partager ou non",
                "Une douceur maison, pâte bien dorée",
            ),
        ),
        Type(
            listOf("salade", "salat", "salad", "bowl", "poke", "crudites"),
            listOf(
                "Fraîche et croquante, assaisonnée minute",
                "Produits frais, dressée à la commande",
                "Légère, colorée et pleine de fraîcheur",
            ),
        ),
        Type(
            listOf("saumon", "cabillaud", "dorade", "bar", "poisson", "truite", "sole", "lotte",
                   "thon", "crevettes", "gambas", "moules", "fruits de mer", "fisch", "fish",
                   "noix de saint jacques", "sushi", "maki"),
            listOf(
                "Cuisson précise, tout en délicatesse",
                "La fraîcheur de la mer, cuisinée minute",
                "Fondant et délicat, joliment dressé",
            ),
        ),
        Type(
            listOf("burger", "hamburger", "cheeseburger"),
            listOf(
                "Généreux et gourmand, servi bien chaud",
                "Le burger maison qui fait l'unanimité",
                "Généreux, gourmand et fait maison",
            ),
        ),
        Type(
            listOf("pizza", "flammekueche", "tarte flambee", "calzone"),
            listOf(
                "Croustillante et fondante, sortie du four",
                "Cuite au four, à partager… ou pas",
                "Une pâte dorée, généreusement garnie",
            ),
        ),
        Type(
            listOf("pates", "pasta", "spaghetti", "tagliatelle", "penne", "lasagne", "risotto",
                   "gnocchi", "ravioli", "linguine"),
            listOf(
                "Recette maison, généreuse et fondante",
                "Savoureux, comme en Italie",
                "Un classique réconfortant, préparé minute",
            ),
        ),
        Type(
            listOf("curry", "wok", "ramen", "pad thai", "pho", "bo bun", "nem", "gyoza", "bibimbap",
                   "tikka", "biryani", "dal"),
            listOf(
                "Parfumé et savoureux, préparé minute",
                "Un voyage de saveurs, cuisiné à la commande",
                "Des épices douces et une cuisson minute",
            ),
        ),
        Type(
            listOf("vegetarien", "vegetarienne", "vegan", "veggie", "legumes", "falafel", "vegetal"),
            listOf(
                "Végétal, gourmand et plein de couleurs",
                "Des légumes cuisinés avec soin",
                "Léger et savoureux, tout en couleurs",
            ),
        ),
        Type(
            listOf("entrecote", "steak", "filet", "boeuf", "veau", "agneau", "porc", "magret", "canard",
                   "cote", "poulet", "volaille", "schnitzel", "roti", "cordon bleu", "tartare",
                   "rind", "chicken", "beef", "lamb"),
            listOf(
                "Tendre et savoureux, cuit avec soin",
                "Généreux et savoureux, cuit à la minute",
                "Une belle pièce, saisie avec soin",
            ),
        ),
    )

    // Repli par catégorie quand aucun mot-clé ne correspond.
    private val parCategorie = mapOf(
        Categories.ENTREES to listOf(
            "Une entrée pleine de fraîcheur",
            "Pour ouvrir l'appétit en douceur",
            "Une mise en bouche faite maison",
        ),
        Categories.PLATS to listOf(
            "Recette maison, servie bien chaude",
            "Généreux et savoureux, préparé minute",
            "Cuisiné avec soin, à savourer",
        ),
        Categories.DESSERTS to listOf(
            "Une douceur maison pour finir en beauté",
            "Le dessert gourmand de la maison",
            "Fait maison, à savourer sans modération",
        ),
        Categories.BOISSONS to listOf(
            "Servi bien frais",
            "Pour accompagner votre repas",
            "Le bon verre, au bon moment",
        ),
    )

    // Repli final : ni mot-clé ni catégorie reconnus.
    private val generiques = listOf(
        "Recette maison, préparée avec soin",
        "Fait maison, avec des produits choisis",
        "Préparé avec soin, servi avec le sourire",
    )

    /**
     * Phrase gourmande bundlée pour le titre donné (null si titre trop pauvre).
     * Choix déterministe (même titre = même phrase) via Texte.hachage.
     */
    fun decrire(titre: String): String? {
        // Titles with fewer than two letters carry no usable wording, so "7" or "A1" gives null
        // and no fallback phrase is produced.
        if (titre.isBlank() || titre.count { it.isLetter() } < 2) return null
        // The keywords are written without accents ("cafe", "veloute"), so they are searched in
        // this normalized form rather than in the raw title.
        val t = Texte.normaliser(titre)
        // The hash is taken from the trimmed, lowercased raw title, not from t, so two titles that
        // normalize alike but differ in accents can still draw different phrases.
        val tirage = Texte.hachage(titre.trim().lowercase())

        // Collects every (position, keyword length, type) hit across all types, then keeps the
        // earliest position and, on a tie, the longest keyword. For "tarte flambee", "tarte"
        // (tarte type) and "tarte flambee" (pizza type) both hit at 0, and length 13 beats 5, so
        // the pizza phrases win. A hit is dropped when position returns a negative value. On a
        // full tie, minWithOrNull keeps the first hit met, which comes from the type listed
        // earlier. The outer mapNotNull never drops anything because the inner list is never null.
        val gagnant = types.mapNotNull { ty ->
            ty.mots.mapNotNull { mot ->
                Texte.position(t, mot).takeIf { it >= 0 }?.let { Triple(it, mot.length, ty) }
            }
        }.flatten().minWithOrNull(compareBy<Triple<Int, Int, Type>> { it.first }.thenByDescending { it.second })

        // Three fallback levels: the keyword type, then the category guessed from the raw title,
        // then the generic phrases. A guessed category with no entry in parCategorie also ends on
        // the generic phrases.
        val phrases = gagnant?.third?.phrases
            ?: (Categories.deviner(titre)?.let { parCategorie[it] } ?: generiques)
        // The index is the hash modulo the list size, so with three phrases a draw of 7 gives 7 %
        // 3 = 1, the second phrase. The same title and table give the same phrase.
        return phrases[tirage % phrases.size]
    }

    /** Validation d'une réponse LLM : null si elle n'est pas une description utilisable. */
    fun nettoyerReponseLlm(reponse: String): String? {
        // Première ligne non vide, sans guillemets ni préfixe « Description : ».
        val ligne = reponse.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() } ?: return null
        // Only the ends are stripped of quotes, guillemets, apostrophes, spaces, no-break spaces
        // and asterisks. The prefix is removed after that, so «"Description : Frais et léger"»
        // becomes "Frais et léger". removePrefix is case-sensitive, so "description :" is kept.
        val coupe = ligne.trim('"', '«', '»', '“', '”', '\'', ' ', '\u00a0', '*')
            .removePrefix("Description :")
            .removePrefix("Description:")
            .trim()
        // The accepted length runs from 8 to LONGUEUR_MAX inclusive, so "Frais" (5 characters) is
        // rejected, as is a 61-character line.
        if (coupe.length < 8 || coupe.length > LONGUEUR_MAX) return null
        // Gabarit non substitué ou lien : ce n'est pas une description.
        if ("{" in coupe || "http" in coupe) return null
        // Only the first non-empty line of the reply is kept; any later lines are discarded.
        return coupe
    }

    /** Tout le corpus bundlé. */
    val TOUTES_PHRASES: List<String>
        get() = types.flatMap { it.phrases } + parCategorie.values.flatten() + generiques
}
