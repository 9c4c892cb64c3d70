package lu.ixnotra.screenads.player.core

/** Logique pure du planning veille/allumé. */
object PowerLogic {

    /** Hors de la fenêtre « allumé » => en veille. Planning invalide/désactivé => jamais. */
    fun isOff(p: PowerSchedule, isoDay: Int, minute: Int): Boolean {
        if (!p.enabled) return false
        val on = TimeOfDay.parseMinutes(p.on) ?: return false
        val off = TimeOfDay.parseMinutes(p.off) ?: return false
        return !TimeOfDay.inWindow(p.days, on, off, isoDay, minute)
    }

    /** Minutes jusqu'à la prochaine transition veille/allumé (cherchée sur neuf jours). */
    fun minutesUntilNext(p: PowerSchedule, isoDay: Int, minute: Int, wantOn: Boolean): Int? {
        val on = TimeOfDay.parseMinutes(p.on) ?: return null
        val off = TimeOfDay.parseMinutes(p.off) ?: return null
        // When on equals off there is no transition to wait for.
        if (on == off) return null
        for (offset in 0..8) { // une semaine + marge
            // Wraps past Sunday. For example, isoDay 6 with offset 3 gives day 2.
            val day = ((isoDay - 1 + offset) % 7) + 1
            val target = if (wantOn) on else off
            // L'extinction d'une fenêtre qui passe minuit tombe le lendemain du jour « on »
            val dayOfTarget = if (wantOn || off >= on) day else TimeOfDay.previousIsoDay(day)
            if (dayOfTarget !in p.days) continue
            // Strictly positive, so a transition at the current minute counts the next occurrence.
            val candidate = offset * 1440 + target - minute
            if (candidate > 0) return candidate
        }
        return null
    }
}
