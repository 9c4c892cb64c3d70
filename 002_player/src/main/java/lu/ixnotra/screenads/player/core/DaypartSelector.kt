package lu.ixnotra.screenads.player.core

/**
 * Choisit quelle boucle de slides jouer a un instant donne. Pur et deterministe
 * (heure/jour injectes).
 *
 *  1. on cherche la premiere programmation qui couvre l'instant et dont au moins un
 *     visuel existe -> sa boucle ;
 *  2. sinon `fallbackSlideIds` (boucle par defaut) ;
 *  3. si vide, par securite tous les visuels dans leur ordre (evite l'ecran noir).
 */
object DaypartSelector {

    /** @param isoDay 1=lundi..7=dimanche ; @param minuteOfDay minutes depuis minuit. */
    fun select(playlist: Playlist, isoDay: Int, minuteOfDay: Int): Selection {
        val existing = playlist.slides.map { it.id }.toSet()

        // List order is priority: the first matching daypart that has a usable slide wins.
        for (dp in playlist.dayparts) {
            // A daypart with an unparseable start or end is skipped, not treated as an error.
            val start = TimeOfDay.parseMinutes(dp.start) ?: continue
            val end = TimeOfDay.parseMinutes(dp.end) ?: continue
            if (TimeOfDay.inWindow(dp.days, start, end, isoDay, minuteOfDay)) {
                // Unknown slide ids are dropped. If none remain, the next daypart is tried.
                val ids = dp.slideIds.filter { it in existing }
                if (ids.isNotEmpty()) return Selection(dp.id, ids)
            }
        }

        val fallback = playlist.fallbackSlideIds.filter { it in existing }
        if (fallback.isNotEmpty()) return Selection(null, fallback)

        // This is empty only when the playlist has no slides.
        return Selection(null, playlist.slides.map { it.id }) // securite : tous les visuels
    }
}
