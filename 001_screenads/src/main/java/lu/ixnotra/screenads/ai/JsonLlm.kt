package lu.ixnotra.screenads.ai

/**
 * Extraction simple de champs dans la sortie JSON d'un petit modèle. On
 * ne désérialise pas tout en objet : les champs sont repérés par
 * expression régulière, ce qui tolère un texte autour du JSON.
 */
object JsonLlm {
    /** Extrait la valeur textuelle d'un champ, ou null si absent. */
    fun champ(json: String, nom: String): String? {
        // nom is inserted into the pattern as is, so it must hold no regex metacharacters; escaped
        // quotes inside the value still match.
        val regex = Regex("\"$nom\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"")
        return regex.find(json)?.groupValues?.get(1)
            ?.replace("\\\"", "\"")?.replace("\\n", " ")?.trim()
    }

    /**
     * Extrait les éventuels objets JSON simples `{ ... }` (sans objet
     * imbriqué) contenus dans un bloc. Retourne chaque objet brut, à
     * re-parser champ par champ via [champ].
     */
    fun objets(json: String): List<String> {
        // Only innermost brace pairs match: for {"a":{"b":1}} the result is {"b":1} alone.
        val regex = Regex("\\{[^{}]*\\}")
        return regex.findAll(json).map { it.value }.toList()
    }
}
