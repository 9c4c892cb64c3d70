/*
 * Guesses one of four menu categories from a dish title and recognises short lines that are menu
 * section headings. deviner runs a fixed cascade over the title after Texte.normaliser: multi-word
 * expressions, then volume or alcohol-strength markers, then a tea hint and single keywords
 * competing by position, then German compound suffixes, and it returns null when nothing hits.
 * deviner treats a negative index from Texte.position as an absent term. entete looks up the whole
 * normalised line in a table of heading terms and returns a display label, which can be finer than
 * the four constants, such as Vins or Soupes. All tables are immutable and built once.
 */
package lu.ixnotra.screenads.ai

/**
 * Repère la CATÉGORIE d'un plat depuis son nom. On teste d'abord les
 * EXPRESSIONS figées (multi-mots, les plus précises) : la plus HAUTE dans le
 * nom l'emporte. Sinon, quelques indices du titre brut désignent une boisson.
 * Puis les mots-clés par famille, chacun à sa position ; le plus tôt dans le
 * nom l'emporte, les égalités se départagent dans l'ordre Entrées, Plats,
 * Desserts, Boissons. En dernier recours, les suffixes de mots composés
 * allemands.
 */
object Categories {

    /**
     * These four labels are the only values deviner can return besides null, so callers can
     * compare its result against them.
     */
    const val ENTREES = "Entrées"
    const val PLATS = "Plats"
    const val DESSERTS = "Desserts"
    const val BOISSONS = "Boissons"

    /** Expressions figées, testées ENSEMBLE : plus précises que les mots seuls. */
    private val expressions: List<Pair<String, String>> = listOf(
        "cafe gourmand" to DESSERTS, "the gourmand" to DESSERTS, "salade de fruits" to DESSERTS,
        "salade de fruit" to DESSERTS, "fruits rouges" to DESSERTS, "creme brulee" to DESSERTS,
        "creme caramel" to DESSERTS, "creme catalane" to DESSERTS, "creme anglaise" to DESSERTS,
        "ile flottante" to DESSERTS, "iles flottantes" to DESSERTS, "dame blanche" to DESSERTS,
        "mousse au chocolat" to DESSERTS, "pain perdu" to DESSERTS, "panna cotta" to DESSERTS,
        "ice cream" to DESSERTS, "apple pie" to DESSERTS, "mille feuille" to DESSERTS,
        "paris brest" to DESSERTS, "foret noire" to DESSERTS, "chocolat liegeois" to DESSERTS,
        "cafe liegeois" to DESSERTS, "chocolat chaud" to BOISSONS, "hot chocolate" to BOISSONS,
        "heisse schokolade" to BOISSONS, "jus d orange" to BOISSONS, "eau minerale" to BOISSONS,
        "eau gazeuse" to BOISSONS, "eau plate" to BOISSONS, "coupe de champagne" to BOISSONS,
        "coupe de cremant" to BOISSONS, "coupe de prosecco" to BOISSONS, "vin blanc" to BOISSONS,
        "vin rouge" to BOISSONS, "vin rose" to BOISSONS, "verre de" to BOISSONS,
        "tarte flambee" to PLATS, "flammekueche" to PLATS, "plat du jour" to PLATS,
        "bouchee a la reine" to PLATS, "steak frites" to PLATS, "cordon bleu" to PLATS,
        "croque monsieur" to PLATS, "croque madame" to PLATS, "fish and chips" to PLATS,
        "moules frites" to PLATS, "coq au vin" to PLATS, "boeuf bourguignon" to PLATS,
        // Spécialités luxembourgeoises :
        "feierstengszalot" to PLATS, "judd mat gaardebounen" to PLATS,
        // Entrées par locution :
        "creme de" to ENTREES, "soupe de" to ENTREES, "oeuf mimosa" to ENTREES,
        "saumon fume" to ENTREES, "foie gras" to ENTREES, "assiette de charcuterie" to ENTREES,
        "rouleaux de printemps" to ENTREES, "spring rolls" to ENTREES,
    )

    /**
     * Keyword lists are scanned in order inside deviner, and a later word replaces the current
     * best only at a strictly smaller position. On a tie, the word found first keeps the category.
     */
    private val motsEntrees = listOf(
        "veloute", "soupe", "potage", "bouillon", "consomme",
        "gaspacho", "gazpacho", "salade", "carpaccio", "terrine", "pate en croute", "escargot",
        "bruschetta", "antipasti", "antipasto", "burrata", "crudites", "croquette", "accras",
        "samoussa", "samosa", "houmous", "hummus", "verrine", "tapas", "mezze", "nems", "edamame",
        "ceviche", "rillettes",
        "bouneschlupp", "gromperekichelcher",
        "entree", "vorspeise", "vorspeisen", "suppe", "salat", "starter", "soup", "salad", "appetizer",
    )

    private val motsPlats = listOf(
        "judd", "gaardebounen", "bouchee",
        "kniddelen", "rieslingspaschteit",
        "entrecote", "steak", "filet", "pave", "magret", "confit", "cote", "cotelette", "roti",
        "burger", "hamburger", "cheeseburger",
        "pizza", "pasta", "pates", "spaghetti", "tagliatelle", "penne", "lasagne", "lasagnes",
        "risotto", "gnocchi", "ravioli", "raviolis", "curry", "wok", "ramen", "poke", "bowl",
        "poulet", "volaille", "boeuf", "veau", "porc", "agneau", "canard", "saumon", "cabillaud",
        "dorade", "bar", "poisson", "moules", "choucroute", "couscous", "tajine", "paella",
        "sandwich", "wrap", "kebab", "tacos", "fajitas", "quiche", "tartare", "blanquette",
        "bourguignon", "cassoulet", "tartiflette", "raclette", "fondue", "sushi", "maki", "bibimbap",
        "pho", "bo bun", "biryani", "tandoori",
        "falafel", "brochette", "jambon", "saucisse", "boudin", "andouillette", "lotte", "truite",
        "sole", "crevettes", "gambas", "calamars", "croque", "omelette", "schnitzel", "wurst",
        "bratwurst",
        "hauptgericht", "fisch", "fleisch", "rind", "schwein", "chicken", "beef", "pork", "lamb", "fish", "main", "plat", "plats",
    )

    private val motsDesserts = listOf(
        "tarte", "tartelette", "mousse", "fondant", "moelleux", "gateau", "cheesecake", "tiramisu",
        "profiteroles", "glace", "sorbet", "coupe", "crepe", "gaufre", "macaron", "eclair", "millefeuille",
        "brownie", "cookie", "muffin", "fraisier", "framboisier", "opera", "baba", "clafoutis", "flan",
        "pavlova", "crumble", "beignet", "croissant", "viennoiserie", "viennoiseries", "pain au chocolat",
        "chou", "choux", "financier", "madeleine", "cannele", "religieuse", "charlotte", "parfait", "souffle",
        "quetsch", "quetschentaart", "taart",
        "dessert", "desserts", "nachspeise", "nachtisch", "kuchen", "torte", "eis", "strudel", "cake", "granite", "pudding",
        "sundae", "waffle", "pancake", "pancakes", "fromage blanc", "chocolat", "chocolate", "praline",
        "caramel", "nougat", "meringue",
    )

    private val motsBoissons = listOf(
        "spritz", "cremant", "champagne", "prosecco", "vin", "biere", "pression", "cafe", "expresso",
        "espresso", "ristretto", "cappuccino", "latte", "macchiato", "tisane", "infusion", "jus", "limonade",
        "soda", "coca", "cola", "eau", "perrier", "pellegrino", "sirop", "cocktail", "mocktail",
        "mojito", "margarita", "aperitif", "apero", "digestif", "whisky", "whiskey", "vodka", "rhum",
        "gin", "cognac", "calvados", "liqueur", "riesling", "pinot", "rivaner", "auxerrois", "elbling",
        "moselle", "bofferding", "diekirch", "battin", "smoothie", "milkshake", "ice tea", "pastis", "martini",
        "negroni", "americano", "bier", "wein", "kaffee", "tee", "saft", "wasser", "getranke", "beer", "wine",
        "coffee", "tea", "juice", "water", "lemonade", "boisson", "boissons", "drink", "drinks", "chai", "matcha",
        "kombucha",
    )

    /**
     * The order of this list breaks position ties: Entrées is scanned first, so a Plats word at
     * the same index cannot displace it.
     */
    private val parCategorie = listOf(
        ENTREES to motsEntrees, PLATS to motsPlats, DESSERTS to motsDesserts, BOISSONS to motsBoissons,
    )

    /**
     * Matches a number with an optional decimal part followed by a volume unit as a whole word,
     * such as "33 cl" or "0,5l". IGNORE_CASE lets "25 CL" count too.
     */
    private val volume = Regex("""\b\d+(?:[.,]\d+)?\s?(?:cl|ml|dl|l)\b""", RegexOption.IGNORE_CASE)

    // Suffixes de mots composés allemands
    private val suffixesAllemands = listOf(
        "suppe" to ENTREES, "salat" to ENTREES,
        "kuchen" to DESSERTS, "torte" to DESSERTS, "strudel" to DESSERTS,
        "schnitzel" to PLATS, "braten" to PLATS, "wurst" to PLATS, "steak" to PLATS, "spiess" to PLATS,
        "bier" to BOISSONS, "wein" to BOISSONS, "saft" to BOISSONS, "schorle" to BOISSONS, "kaffee" to BOISSONS,
    )

    // ── Lignes d'en-tête de section ─────────────────────────────
    /** Termes qui signalent un nom de section de menu plutôt qu'un nom de plat. */
    private val entetes = listOf(
        "entree" to "Entrées", "entrees" to "Entrées", "nos entrees" to "Entrées",
        "pour commencer" to "Entrées", "hors d oeuvre" to "Entrées", "hors d oeuvres" to "Entrées",
        "vorspeise" to "Entrées", "vorspeisen" to "Entrées",
        "starter" to "Entrées", "starters" to "Entrées", "appetizers" to "Entrées", "to start" to "Entrées",
        "soupes" to "Soupes", "suppen" to "Soupes", "soups" to "Soupes",
        "plat" to "Plats", "plats" to "Plats", "nos plats" to "Plats",
        "plats principaux" to "Plats", "plat principal" to "Plats",
        "hauptgericht" to "Plats", "hauptgerichte" to "Plats", "hauptspeisen" to "Plats",
        "mains" to "Plats", "main courses" to "Plats", "main course" to "Plats",
        "viandes" to "Viandes", "poissons" to "Poissons",
        "dessert" to "Desserts", "desserts" to "Desserts", "nos desserts" to "Desserts",
        "douceurs" to "Desserts",
        "nachspeise" to "Desserts", "nachspeisen" to "Desserts", "nachtisch" to "Desserts",
        "sweets" to "Desserts",
        "boisson" to "Boissons", "boissons" to "Boissons", "nos boissons" to "Boissons",
        "getranke" to "Boissons", "drinks" to "Boissons", "beverages" to "Boissons",
        "boissons chaudes" to "Boissons chaudes", "boissons fraiches" to "Boissons fraîches",
        "vins" to "Vins", "wines" to "Vins", "weine" to "Vins",
        "bieres" to "Bières", "biere" to "Bières", "beers" to "Bières",
        "cocktails" to "Cocktails", "aperitifs" to "Apéritifs",
        "pizzas" to "Pizzas", "pates" to "Pâtes", "pasta" to "Pâtes",
        "salades" to "Salades", "salate" to "Salades", "salads" to "Salades",
        "burgers" to "Burgers", "fromages" to "Fromages",
        "menu enfant" to "Menu enfant", "menu enfants" to "Menu enfant",
        "kindermenu" to "Menu enfant", "kids menu" to "Menu enfant",
        "accompagnements" to "Accompagnements", "beilagen" to "Accompagnements",
        "sides" to "Accompagnements",
        "petit dejeuner" to "Petit-déjeuner", "fruhstuck" to "Petit-déjeuner",
        "breakfast" to "Petit-déjeuner", "brunch" to "Brunch",
        "suggestions" to "Suggestions",
        "specialites" to "Spécialités", "specialites luxembourgeoises" to "Spécialités",
    )

    /**
     * Lookup needs the normalised line to equal a key exactly, so "nos desserts" is found but "nos
     * desserts maison" is not.
     */
    private val entetesMap: Map<String, String> = entetes.toMap()

    /**
     * Nom de catégorie brut si [ligne] est un en-tête de section de menu, sinon null.
     *
     * Critères : au plus 4 morceaux après normalisation + correspondance EXACTE du terme.
     */
    fun entete(ligne: String): String? {
        // The line is normalised and trimmed first, so the heading keys only need their
        // normalised, accent-free spelling.
        val t = Texte.normaliser(ligne).trim()
        // Headings longer than four space-separated pieces are rejected before lookup, and so is
        // an empty line.
        if (t.isEmpty() || t.split(' ').size > 4) return null
        // Returns a label such as "Vins" or "Boissons chaudes", not necessarily one of the four
        // constants.
        return entetesMap[t]
    }

    /** Catégorie la plus probable, ou null si on ne peut pas trancher. */
    fun deviner(titre: String): String? {
        // Blank input ends the guess before any normalisation or matching.
        if (titre.isBlank()) return null
        val texte = Texte.normaliser(titre)

        // Every expression found is recorded with its index, so the earliest one can be chosen
        // rather than the first one in list order.
        val trouvees = mutableListOf<Pair<Int, String>>()
        for ((expression, categorie) in expressions) {
            val i = Texte.position(texte, expression)
            if (i >= 0) trouvees += i to categorie
        }
        // The smallest index wins, and minByOrNull keeps the earlier list entry on a tie. For a
        // normalised title "vin rouge et cafe gourmand", "vin rouge" at 0 beats "cafe gourmand" at
        // 13, giving BOISSONS.
        val expressionTrouvee = trouvees.minByOrNull { it.first }
        // An expression short-circuits everything below, so "soupe de potiron 25 cl" gives ENTREES
        // through "soupe de" before the volume test is ever reached.
        if (expressionTrouvee != null) return expressionTrouvee.second

        // Both tests run on the raw title, not the normalised text. A volume, a degree sign
        // ("12°") or "% vol" ("5 % vol") after a number makes the item a drink, overriding any
        // later keyword such as "salade".
        if (volume.containsMatchIn(titre) || Regex("""\d+(?:[.,]\d+)?\s?(?:°|%\s?vol)""").containsMatchIn(titre.lowercase())) return BOISSONS

        // Un indice de boisson dans le titre brut sert de point de départ ;
        // un mot-clé placé plus tôt le remplace.
        val minuscule = titre.lowercase()
        // The pattern matches "the", "thé" or "thés" bounded by non-letters, but the takeIf
        // requires "thé" somewhere in the title, so an English "the" alone gives no hint. The
        // stored index is the match start, which includes the preceding separator: "grand thé"
        // yields 5.
        var meilleur: Pair<Int, String>? = Regex("(^|[^\\p{L}])th[ée]s?([^\\p{L}]|$)").find(minuscule)
            ?.takeIf { minuscule.contains("thé") }
            ?.range?.first
            ?.let { it to BOISSONS }
        for ((cat, mots) in parCategorie) {
            for (mot in mots) {
                val i = Texte.position(texte, mot)
                // A keyword replaces the current best only at a strictly smaller index. With
                // "salade de poulet", "salade" at 0 (ENTREES) holds against "poulet" at 10.
                if (i >= 0 && (meilleur == null || i < meilleur.first)) meilleur = i to cat
            }
        }
        // Any keyword or tea hint ends the search here, so the German suffix test runs only when
        // none of the lists matched.
        if (meilleur != null) return meilleur.second

        // Mots composés allemands : « Schnitzel », « Apfelkuchen »…
        val mots = texte.trim().split(' ')
        // The suffixes are checked in list order rather than by position, so a title containing
        // both a "…suppe" word and a "…wein" word yields ENTREES.
        for ((suffixe, categorie) in suffixesAllemands) {
            // A word counts only if it is at least three characters longer than the suffix.
            // "apfelkuchen" (11 > 6 + 2) gives DESSERTS, while a bare "torte" does not qualify
            // here.
            if (mots.any { it.length > suffixe.length + 2 && it.endsWith(suffixe) }) return categorie
        }

        // Rien de franchement parlant : mieux vaut ne rien proposer que faux.
        return null
    }
}
