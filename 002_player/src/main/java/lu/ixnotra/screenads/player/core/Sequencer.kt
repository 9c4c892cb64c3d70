package lu.ixnotra.screenads.player.core

/**
 * Logique pure de sélection de la diapo suivante / précédente. Aucun état
 * persistant : on conserve seulement l'id courant côté lecteur et on le passe ici.
 */
object Sequencer {

    /**
     * Diapo suivante. Avec un id courant = dernier de la liste, revient au
     * premier (boucle). Si l'id courant n'est pas dans la liste, repart du début.
     */
    fun next(ids: List<String>, currentId: String?): String? {
        if (ids.isEmpty()) return null
        val idx = if (currentId == null) -1 else ids.indexOf(currentId)
        // A null or unknown current id gives idx -1, so playback restarts at index 0. Otherwise
        // the modulo wraps the last index back to 0.
        return ids[if (idx < 0) 0 else (idx + 1) % ids.size]
    }

    /**
     * Diapo précédente. Avec un id courant = premier de la liste, va au dernier
     * (boucle). Si l'id courant n'est pas dans la liste, prend le dernier.
     */
    fun previous(ids: List<String>, currentId: String?): String? {
        if (ids.isEmpty()) return null
        val idx = if (currentId == null) -1 else ids.indexOf(currentId)
        if (idx < 0) return ids.last()
        // Adding ids.size keeps the index non-negative. For example, idx 0 in a list of 3 gives (0
        // - 1 + 3) % 3 = 2.
        return ids[(idx - 1 + ids.size) % ids.size]
    }
}
