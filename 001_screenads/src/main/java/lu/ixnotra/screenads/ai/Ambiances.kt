/*
 * Holds the fixed catalogue of sixteen styles and picks one for a free-text description by keyword
 * scoring. pal builds each Palette from five 0xAARRGGBB Long literals, passed positionally as bg,
 * surface, text, muted and accent. c narrows each one with toInt, which keeps the low 32 bits, so
 * a literal such as 0xFF0E0E0E becomes a negative Int with exactly the same ARGB bits. scores
 * normalises the description with Texte, sums for each ambiance the weights of the motifs
 * Texte.contient finds, then adds a bonus for the word thé; classer keeps the positive scores in
 * descending order and choisir takes its head. Nothing here is mutable, so the calls need no
 * particular order and share no state.
 */
package lu.ixnotra.screenads.ai

import lu.ixnotra.screenads.render.FontId
import lu.ixnotra.screenads.render.Palette
import lu.ixnotra.screenads.render.TextureKind
import lu.ixnotra.screenads.render.TransitionType

/** Construit une palette à partir de couleurs ARGB écrites en littéraux `Long`. */
internal fun pal(
    bg: Long, surface: Long, text: Long, muted: Long, accent: Long,
): Palette = Palette(
    c(bg),
    c(surface),
    c(text),
    c(muted),
    c(accent),
)

/** Couleur ARGB `0xAARRGGBB` (littéral `Long`) → `Int`. */
private fun c(hex: Long): Int = hex.toInt()

/**
 * La bibliothèque des ambiances : 16 familles de style.
 */
object Ambiances {

    // Sixteen entries, each with a distinct id and five clauses. The order matters: classer's sort
    // is stable, so entries with equal scores keep this order, and the map from scores iterates in
    // it. Motifs are written in lowercase without diacritics, to be compared with the output of
    // Texte.normaliser, and are handed to Texte.contient unchanged, trailing * included. Weights
    // run from 1 to 6. Motifs that overlap within one entry, such as "elegan*" and "elegant" in
    // chic or "luxe" and "luxu*", each add their weight when both are found. Entries that omit
    // transition or majuscules take FADE and false.
    val TOUTES: List<Ambiance> = listOf(
        Ambiance(
            id = "chaleureux", nom = "Chaleureux",
            motsCles = mapOf(
                "chaleur*" to 3, "cosy" to 3, "cozy" to 3, "cocon*" to 2,
                "convivial*" to 2, "accueill*" to 2, "cheminee" to 2, "bois" to 1,
                "gemutlich*" to 3, "warm*" to 2, "heimelig*" to 2,
                "doux" to 1, "douce" to 1, "intime" to 1, "feutre*" to 1,
            ),
            palette = pal(0xFF2E1F17, 0xFF3D2A1F, 0xFFF6E7D2, 0xFFCDB79E, 0xFFE0A458),
            titre = FontId.FRAUNCES_ITALIC, corps = FontId.INTER,
            textures = listOf(TextureKind.LINEN, TextureKind.WOOD, TextureKind.VELVET),
            clauses = listOf(
                "comme une salle où l'on a envie de s'attarder",
                "il donne aux plats un air de repas entre amis",
                "on s'y sent tout de suite bien installé",
                "parfait pour une ambiance chaleureuse",
                "il prolonge la chaleur de votre salle jusqu'à l'écran",
            ),
        ),
        Ambiance(
            id = "chic", nom = "Chic",
            motsCles = mapOf(
                "chic" to 3, "elegan*" to 3, "raffin*" to 3, "gastronom*" to 3,
                "luxe" to 3, "luxu*" to 2, "haut de gamme" to 3, "etoile*" to 2,
                "prestige" to 2, "gourmet" to 2, "fine dining" to 3,
                "edel*" to 2, "exklusiv*" to 2, "upscale" to 3, "sophisti*" to 2,
                "noir et or" to 3, "feutre*" to 2, "elegant" to 3,
            ),
            palette = pal(0xFF0E0E0E, 0xFF1A1A1A, 0xFFF3EDE2, 0xFFB8AE9C, 0xFFC8A44D),
            titre = FontId.PLAYFAIR_ITALIC, corps = FontId.INTER,
            textures = listOf(TextureKind.MARBLE, TextureKind.VELVET),
            clauses = listOf(
                "sobre et précieux, il sublime vos assiettes",
                "il installe tout de suite une atmosphère feutrée",
                "il signe une carte élégante sans en faire trop",
                "idéal pour une table raffinée",
                "il donne à chaque plat l'allure d'une carte gastronomique",
            ),
        ),
        Ambiance(
            id = "bistrot", nom = "Bistrot",
            motsCles = mapOf(
                "bistro*" to 3, "ardoise" to 3, "craie" to 3, "comptoir" to 2,
                "zinc" to 2, "bouchon" to 2, "troquet" to 3, "guinguette" to 2,
                "parisien*" to 2, "plat du jour" to 2, "formule midi" to 1, "midi" to 1,
            ),
            palette = pal(0xFF1F2522, 0xFF2A322E, 0xFFF2EFE6, 0xFFC9C4B5, 0xFFE8C872),
            titre = FontId.DM_SERIF, corps = FontId.INTER,
            textures = listOf(TextureKind.SLATE, TextureKind.WOOD, TextureKind.PAPER),
            transition = TransitionType.SLIDE,
            clauses = listOf(
                "il a le charme des petites adresses de quartier",
                "juste ce qu'il faut de caractère pour un bistrot",
                "l'esprit bistrot, comme l'ardoise du jour",
                "il rappelle le comptoir et le plat du jour",
                "simple et franc, comme une cuisine de bistrot",
            ),
        ),
        Ambiance(
            id = "street-food", nom = "Street-food",
            motsCles = mapOf(
                "street*" to 3, "burger*" to 3, "food truck" to 3, "foodtruck" to 3,
                "snack*" to 2, "kebab*" to 3, "tacos" to 3, "hot dog" to 3,
                "fast*" to 2, "rapide" to 1, "a emporter" to 2, "take away" to 2,
                "takeaway" to 2, "imbiss" to 3, "urbain*" to 2, "urban*" to 2,
                "pop" to 2, "smash*" to 2, "frites" to 1, "fritten" to 1,
                "wrap*" to 2, "graffiti" to 2, "streetfood" to 3,
            ),
            palette = pal(0xFF1B1B1B, 0xFF262626, 0xFFFFFFFF, 0xFFD0D0D0, 0xFFFFC53D),
            titre = FontId.ARCHIVO_BLACK, corps = FontId.INTER_SEMIBOLD,
            textures = listOf(TextureKind.TERRAZZO, TextureKind.PAPER, TextureKind.SLATE),
            majuscules = true, transition = TransitionType.WIPE,
            clauses = listOf(
                "il attire l'œil depuis le trottoir",
                "franc et gourmand, à l'image de vos recettes",
                "punchy et lisible de loin, parfait pour la street-food",
                "il donne de l'énergie à vos burgers",
                "urbain et décomplexé, comme votre cuisine",
            ),
        ),
        Ambiance(
            id = "salon-the", nom = "Salon de thé",
            motsCles = mapOf(
                "salon de the" to 6, "tea room" to 5, "tearoom" to 5, "teestube" to 5,
                "teesalon" to 5, "scone*" to 2, "infusion*" to 2, "tisane*" to 2,
                "gouter" to 3, "afternoon tea" to 4, "salon" to 1, "porcelaine" to 2,
            ),
            palette = pal(0xFFF7EFE3, 0xFFFFF8EE, 0xFF3B2A1E, 0xFF7A6250, 0xFFB8862F),
            titre = FontId.INSTRUMENT_SERIF_ITALIC, corps = FontId.INTER,
            textures = listOf(TextureKind.MARBLE, TextureKind.LINEN, TextureKind.BOKEH),
            clauses = listOf(
                "délicat comme une tasse de porcelaine",
                "il invite à une pause gourmande",
                "typique des salons de thé, il fait ressortir les couleurs des gâteaux",
                "idéal pour un salon de thé cosy",
                "doux comme un après-midi autour d'une théière",
            ),
        ),
        Ambiance(
            id = "patisserie", nom = "Pâtisserie",
            motsCles = mapOf(
                "patisser*" to 3, "gateau*" to 3, "viennoiser*" to 3, "boulanger*" to 2,
                "macaron*" to 3, "douceur*" to 2, "sucre*" to 2, "dessert*" to 2,
                "chocolat*" to 2, "konditorei" to 4, "backerei" to 3, "bakery" to 3,
                "pastr*" to 3, "kuchen" to 3, "torte*" to 3, "glacier" to 3,
                "glace*" to 2, "crepe*" to 2, "gaufre*" to 2, "cupcake*" to 3,
                "cake*" to 2, "gourmand*" to 1,
            ),
            palette = pal(0xFFFBEFEF, 0xFFFFF7F5, 0xFF4A2C2A, 0xFF80605B, 0xFFC4566B),
            titre = FontId.PLAYFAIR_ITALIC, corps = FontId.INTER,
            textures = listOf(TextureKind.WATERCOLOR, TextureKind.TERRAZZO, TextureKind.BOKEH),
            clauses = listOf(
                "les gâteaux y paraissent encore plus tentants",
                "tendre et gourmand, comme une vitrine de pâtissier",
                "parfait pour mettre en avant vos pâtisseries",
                "gourmand sans voler la vedette aux desserts",
                "il rend la vitrine encore plus appétissante",
            ),
        ),
        Ambiance(
            id = "brasserie", nom = "Brasserie",
            motsCles = mapOf(
                "brasserie*" to 4, "biere*" to 2, "pression" to 2, "choucroute" to 3,
                "alsac*" to 3, "belle epoque" to 3, "art deco" to 3, "brauhaus" to 4,
                "bier*" to 2, "beer*" to 2, "pub" to 3, "tavern*" to 3,
                "grand cafe" to 3, "craft" to 1,
            ),
            palette = pal(0xFF1E1A17, 0xFF2B2520, 0xFFF4ECDD, 0xFFC7BBA7, 0xFFD9A441),
            titre = FontId.PLAYFAIR, corps = FontId.INTER,
            textures = listOf(TextureKind.WOOD, TextureKind.MARBLE, TextureKind.VELVET),
            transition = TransitionType.CURTAIN,
            clauses = listOf(
                "il rappelle les banquettes et les grands miroirs",
                "l'ambiance animée d'une brasserie de centre-ville",
                "l'élégance d'une grande brasserie",
                "il évoque le bois et les cuivres d'une brasserie",
                "généreux et classique, comme une carte de brasserie",
            ),
        ),
        Ambiance(
            id = "italien", nom = "Trattoria",
            motsCles = mapOf(
                "itali*" to 3, "pizz*" to 3, "pasta" to 3, "pates" to 2,
                "trattoria" to 4, "osteria" to 4, "ristorante" to 3, "napoli*" to 3,
                "napolitain*" to 3, "toscan*" to 3, "sicil*" to 3, "risotto" to 2,
                "antipast*" to 2, "mediterran*" to 3, "grec*" to 2, "espagnol*" to 2,
                "tapas" to 2, "provencal*" to 2, "four a bois" to 2, "pizzeria" to 4,
            ),
            palette = pal(0xFFF6F0E4, 0xFFFFFFFF, 0xFF2E2A25, 0xFF6B6258, 0xFFB5332E),
            titre = FontId.DM_SERIF, corps = FontId.INTER,
            textures = listOf(TextureKind.LINEN, TextureKind.TERRAZZO, TextureKind.MARBLE),
            transition = TransitionType.SLIDE,
            clauses = listOf(
                "il rappelle les tables d'une trattoria familiale",
                "ensoleillé, comme un déjeuner en Italie",
                "il sent bon la trattoria et le soleil",
                "l'esprit méditerranéen, simple et généreux",
                "parfait pour vos pizzas et vos pâtes",
            ),
        ),
        Ambiance(
            id = "asiatique", nom = "Asie",
            motsCles = mapOf(
                "asia*" to 3, "asiat*" to 3, "japon*" to 3, "japan*" to 3,
                "sushi*" to 4, "ramen" to 3, "thai*" to 3, "vietnam*" to 3,
                "chinois*" to 3, "chine" to 3, "china" to 3, "chines*" to 3,
                "coreen*" to 3, "korea*" to 3, "wok" to 3, "dim sum" to 3,
                "pho" to 2, "bo bun" to 3, "indien*" to 3, "indian" to 3,
                "indisch*" to 3, "zen" to 2, "bento" to 3, "izakaya" to 4,
                "poke" to 2, "minimalis*" to 1,
            ),
            palette = pal(0xFF121417, 0xFF1D2024, 0xFFF2F0EA, 0xFFB9B5AA, 0xFFD64933),
            titre = FontId.INSTRUMENT_SERIF, corps = FontId.INTER,
            textures = listOf(TextureKind.PAPER, TextureKind.SLATE, TextureKind.WATERCOLOR),
            clauses = listOf(
                "tout en retenue, il laisse parler les saveurs",
                "précis et graphique, comme une belle laque",
                "épuré, dans l'esprit des cartes asiatiques",
                "sobre et précis, il laisse respirer chaque plat",
                "un clin d'œil zen qui met les couleurs en valeur",
            ),
        ),
        Ambiance(
            id = "vegetal", nom = "Végétal",
            motsCles = mapOf(
                "vegan*" to 3, "vegetar*" to 3, "veggie" to 3, "bio" to 3,
                "organic" to 3, "local*" to 2, "nature*" to 2, "plante*" to 2,
                "green" to 2, "healthy" to 3, "sain*" to 2, "frais" to 1,
                "fraiche*" to 1, "fraicheur" to 2, "jardin*" to 2, "garden" to 2,
                "potager" to 3, "saison*" to 2, "durable" to 2, "okolog*" to 3,
                "frisch*" to 1, "gesund*" to 2, "pflanz*" to 2, "bowl*" to 2,
                "salad*" to 1, "vegetal*" to 3,
            ),
            palette = pal(0xFFEEF2E6, 0xFFF8FAF3, 0xFF23331F, 0xFF56664F, 0xFF4F7A3A),
            titre = FontId.FRAUNCES_ITALIC, corps = FontId.INTER,
            textures = listOf(TextureKind.WATERCOLOR, TextureKind.PAPER, TextureKind.LINEN),
            clauses = listOf(
                "il souligne la fraîcheur de vos assiettes",
                "naturel et apaisant, comme un marché de saison",
                "frais et naturel, comme vos produits",
                "il respire le jardin et la saison",
                "doux et végétal, il met les légumes en vedette",
            ),
        ),
        Ambiance(
            id = "bar", nom = "Bar à cocktails",
            motsCles = mapOf(
                "bar" to 3, "cocktail*" to 4, "mixolog*" to 4, "lounge" to 3,
                "speakeasy" to 4, "apero*" to 2, "aperitif*" to 2, "after work" to 3,
                "afterwork" to 3, "bar a vin*" to 3, "wine*" to 2, "cave" to 2,
                "caviste" to 2, "spritz" to 2, "rooftop" to 3, "club" to 2,
                "gin" to 2, "vin" to 1, "vins" to 2,
            ),
            palette = pal(0xFF0F1220, 0xFF1A1E30, 0xFFF1EEF8, 0xFFB9B4CC, 0xFFF2A65A),
            titre = FontId.INSTRUMENT_SERIF_ITALIC, corps = FontId.INTER_SEMIBOLD,
            textures = listOf(TextureKind.BOKEH, TextureKind.VELVET, TextureKind.MARBLE),
            transition = TransitionType.ZOOM,
            clauses = listOf(
                "il donne envie de commander un dernier verre",
                "feutré et brillant, comme un comptoir le soir",
                "l'ambiance d'un bar à la nuit tombée",
                "parfait pour vos cocktails et l'apéro",
                "il fait briller les verres comme sous les spots",
            ),
        ),
        Ambiance(
            id = "terroir", nom = "Terroir luxembourgeois",
            motsCles = mapOf(
                "luxemb*" to 3, "letzebuerg*" to 4, "terroir" to 3, "tradition*" to 2,
                "authentique*" to 2, "ancien*" to 1, "grand mere" to 3, "fait maison" to 1,
                "rustique*" to 3, "campagn*" to 2, "ferme*" to 1, "auberge" to 3,
                "judd" to 4, "gaardebounen" to 3, "gromperekichelcher" to 4,
                "bouneschlupp" to 4, "kniddelen" to 4, "moselle" to 2, "riesling" to 2,
                "ardenn*" to 2, "regional*" to 2, "heimat*" to 2, "traditionell*" to 2,
                "rustikal*" to 3, "landgasthof" to 3, "gasthaus" to 3, "wirtshaus" to 3,
                "lux" to 2, "cremant" to 1,
            ),
            palette = pal(0xFF2A2119, 0xFF372C22, 0xFFF3E9D8, 0xFFCBBBA2, 0xFFC9A25B),
            titre = FontId.DM_SERIF, corps = FontId.INTER,
            textures = listOf(TextureKind.WOOD, TextureKind.LINEN, TextureKind.PAPER),
            clauses = listOf(
                "il rend hommage aux produits du pays",
                "chaleureux comme une table de famille au Grand-Duché",
                "il raconte le terroir et la cuisine de chez nous",
                "authentique, comme une auberge luxembourgeoise",
                "il met à l'honneur les recettes de tradition",
            ),
        ),
        Ambiance(
            id = "famille", nom = "Familial",
            motsCles = mapOf(
                "famil*" to 3, "enfant*" to 2, "kids" to 2, "kinder*" to 2,
                "partage*" to 2, "simple" to 1, "joyeu*" to 2, "colore*" to 2,
                "gai" to 2, "gaie" to 2, "dimanche" to 1, "family" to 3,
                "fun" to 2, "copains" to 1, "bonne humeur" to 2,
            ),
            palette = pal(0xFFFFF6E9, 0xFFFFFFFF, 0xFF33261B, 0xFF6E5B4B, 0xFFE07A2E),
            titre = FontId.DM_SERIF, corps = FontId.INTER_SEMIBOLD,
            textures = listOf(TextureKind.TERRAZZO, TextureKind.PAPER, TextureKind.BOKEH),
            transition = TransitionType.SLIDE,
            clauses = listOf(
                "il met tout le monde de bonne humeur",
                "coloré juste ce qu'il faut pour les petits et les grands",
                "joyeux et accueillant pour toute la famille",
                "simple et souriant, il parle à tout le monde",
                "il donne envie de partager une bonne table",
            ),
        ),
        Ambiance(
            id = "nuit", nom = "Soirée",
            motsCles = mapOf(
                "nuit" to 3, "soir*" to 2, "nocturne" to 3, "tard" to 1,
                "late" to 2, "night*" to 3, "abend*" to 2, "minuit" to 2,
                "diner" to 1, "dinner" to 1, "tamis*" to 2, "bougie*" to 2,
                "romanti*" to 3, "romant*" to 3,
            ),
            palette = pal(0xFF0B0D14, 0xFF161925, 0xFFECEAF4, 0xFFA9A6BC, 0xFFD9B26F),
            titre = FontId.PLAYFAIR_ITALIC, corps = FontId.INTER,
            textures = listOf(TextureKind.BOKEH, TextureKind.VELVET, TextureKind.MARBLE),
            transition = TransitionType.ZOOM,
            clauses = listOf(
                "il prend tout son sens quand les lumières baissent",
                "élégant et calme, pour les dîners en tête-à-tête",
                "parfait pour le service du soir",
                "il crée une atmosphère tamisée et intime",
                "profond et lumineux à la fois, idéal à la nuit tombée",
            ),
        ),
        Ambiance(
            id = "mer", nom = "Bord de mer",
            motsCles = mapOf(
                "mer" to 2, "poisson*" to 3, "fruits de mer" to 4, "huitre*" to 3,
                "crustace*" to 3, "ocean*" to 3, "marin*" to 2, "plage" to 3,
                "port" to 2, "fisch*" to 3, "seafood" to 4, "fish*" to 3,
                "sea" to 2, "harbour" to 3, "harbor" to 3, "oyster*" to 3,
                "bord de mer" to 3, "moules" to 2, "meeresfrucht*" to 4,
            ),
            palette = pal(0xFFEAF2F5, 0xFFF7FBFC, 0xFF14303D, 0xFF4A6572, 0xFF1F6F8B),
            titre = FontId.INSTRUMENT_SERIF, corps = FontId.INTER,
            textures = listOf(TextureKind.WATERCOLOR, TextureKind.LINEN, TextureKind.PAPER),
            transition = TransitionType.SLIDE,
            clauses = listOf(
                "il évoque les terrasses face à la mer",
                "léger et iodé, comme un déjeuner sur le port",
                "il apporte l'air du large à votre carte",
                "frais comme la marée du matin",
                "parfait pour vos poissons et fruits de mer",
            ),
        ),
        Ambiance(
            id = "brunch", nom = "Brunch",
            motsCles = mapOf(
                "brunch*" to 4, "petit dejeuner" to 4, "petit dej" to 3,
                "breakfast" to 4, "fruhstuck*" to 4, "matin*" to 2, "morning*" to 2,
                "pancake*" to 3, "granola" to 3, "coffee shop" to 3, "barista" to 3,
                "torref*" to 2, "latte" to 2, "cafe de specialite" to 3,
                "specialty coffee" to 3, "oeufs" to 1,
            ),
            palette = pal(0xFFFFF4E0, 0xFFFFFBF2, 0xFF3A2A16, 0xFF6F5A3E, 0xFFE39B2D),
            titre = FontId.YELLOWTAIL, corps = FontId.INTER,
            textures = listOf(TextureKind.BOKEH, TextureKind.LINEN, TextureKind.WATERCOLOR),
            clauses = listOf(
                "il donne le sourire dès le matin",
                "doux et doré, comme une matinée qui commence bien",
                "lumineux comme un brunch au soleil",
                "il réveille l'écran comme un bon café",
                "parfait pour le petit-déjeuner et le brunch",
            ),
        ),
    )

    // Index by id, built once from TOUTES. associateBy keeps only the last entry for a repeated
    // id, so ids must stay unique for every ambiance to be reachable here. DEFAUT depends on this
    // map.
    val PAR_ID: Map<String, Ambiance> = TOUTES.associateBy { it.id }

    // Fallback used by classer when nothing scores. As a getter it repeats the lookup on each
    // access, but always returns the same instance held in TOUTES. getValue throws
    // NoSuchElementException if the "chaleureux" id is renamed or removed. The entry is also first
    // in TOUTES, so whenever it ties with another positive score it is ranked ahead of it.
    val DEFAUT: Ambiance
        get() = PAR_ID.getValue("chaleureux")

    /**
     * Score chaque ambiance contre une description.
     *
     * @return le score de chaque ambiance, indexé par [Ambiance.id], dans l'ordre de [TOUTES].
     */
    fun scores(description: String): Map<String, Int> {
        // Keyword matching runs on the normalised form. The thé check below works instead on the
        // raw description, only lowercased, so it sees the accent as typed, whatever normalisation
        // does to it.
        val texte = Texte.normaliser(description)
        // associate keeps the order of TOUTES, and toMutableMap copies it into a mutable map that
        // keeps the same order, so the result lists ids as documented and the bonus can be added
        // in place. A motif adds its weight at most once, because contient answers yes or no
        // however often the motif appears. Example: if the only motifs found are "bistro*" and
        // "ardoise", bistrot scores 3 + 3 = 6 and every other entry 0.
        val scores = TOUTES.associate { ambiance ->
            ambiance.id to ambiance.motsCles.entries.sumOf { (motif, poids) ->
                if (Texte.contient(texte, motif)) poids else 0
            }
        }.toMutableMap()
        // « thé » pris comme boisson chaude (pas le radical « thé » de « théâtre » ou « théâtrale »).
        val motifThe = Regex("(^|[^\\p{L}])th[ée]s?([^\\p{L}]|$)")
        // Both tests must pass. The regex wants th, then e or é, an optional s, and a non-letter
        // or the edge of the string on each side. It therefore matches "thé" and "thés" but not
        // "théâtral", because â is a letter. It also matches the English "the", which is why a
        // literal "thé" is required as well. "un thé glacé" passes both tests, "the tea room"
        // fails the second, and "théâtral" fails the first.
        if (motifThe.containsMatchIn(description.lowercase()) && description.lowercase().contains("thé")) {
            // Adds a fixed 3 to salon-the, once however many times the word appears. getValue
            // relies on the "salon-the" id existing in TOUTES. Example: a description whose only
            // signal is "thé" and where no motif is found gives salon-the 0 + 3 = 3, which puts it
            // first in classer.
            scores["salon-the"] = scores.getValue("salon-the") + 3
        }
        // One entry per ambiance, zero scores included, so callers can read any id with getValue
        // without a missing-key case.
        return scores
    }

    /**
     * Les ambiances classées par score décroissant. Toujours au moins une (le repli [DEFAUT]).
     */
    fun classer(description: String): List<Ambiance> {
        // Scores are computed once and reused by both the filter and the sort key, so
        // normalisation and matching are not repeated for each comparison.
        val scores = scores(description)
        // Only strictly positive scores are kept, so an ambiance that matched nothing is never
        // listed beside real matches. sortedByDescending is stable, so on a tie the entry that
        // comes earlier in TOUTES stays first. Example: chic 5, bistrot 5 and bar 2 give [chic,
        // bistrot, bar].
        val positives = TOUTES.filter { scores.getValue(it.id) > 0 }
            .sortedByDescending { scores.getValue(it.id) }
        // An empty list arises only when no ambiance scored above zero. Replacing it with DEFAUT
        // keeps the promise of at least one element, which choisir relies on: without it, first()
        // would throw NoSuchElementException.
        return positives.ifEmpty { listOf(DEFAUT) }
    }

    /**
     * L'ambiance choisie par les mots-clés : la mieux placée, ou [DEFAUT] sans aucun signal.
     *
     * @return jamais nul, et déterministe à description égale.
     */
    fun choisir(description: String): Ambiance = classer(description).first()
}
