package lu.ixnotra.screenads.player.core

/**
 * Arithmétique de planage horaire pure, sans dépendance Android.
 *
 * Convention : le jour ISO "d'allumage" est celui où la tranche commence. Une
 * tranche qui traverse minuit (p. ex. ven 22:00 → sam 02:00) se termine donc le
 * jour suivant, qu'il soit listé dans `days` ou non.
 */
object TimeOfDay {

    /** "HH:mm" → minutes depuis minuit, ou null si invalide (24:xx, 25:00, etc.). */
    fun parseMinutes(s: String?): Int? {
        if (s == null) return null
        val m = Regex("^(\\d{1,2}):(\\d{2})$").matchEntire(s.trim()) ?: return null
        val h = m.groupValues[1].toInt()
        val min = m.groupValues[2].toInt()
        if (min > 59) return null
        // 24:00 maps to 1440 so a window can end at midnight. Any other hour above 23 is rejected.
        if (h == 24 && min == 0) return 1440
        if (h > 23) return null
        return h * 60 + min
    }

    /**
     * [minute] du jour ISO [isoDay] (1 = lundi … 7 = dimanche) tombe-t-elle dans la
     * fenêtre `[start, end)` ? `start == end` couvre la journée entière des jours
     * listés ; `start > end` traverse minuit et se prolonge sur le lendemain.
     */
    fun inWindow(days: Collection<Int>, start: Int, end: Int, isoDay: Int, minute: Int): Boolean = when {
        // Equal bounds mean the whole day. Without this check, they would fall into the overnight
        // branch.
        start == end -> days.contains(isoDay)
        start < end -> days.contains(isoDay) && minute >= start && minute < end      // même jour
        else ->                                                                       // traverse minuit
            (days.contains(isoDay) && minute >= start) ||
                (days.contains(previousIsoDay(isoDay)) && minute < end)
    }

    /** 1 = lundi … 7 = dimanche. Calendar : SUNDAY=1…SATURDAY=7. */
    fun isoFromCalendarDay(calendarDay: Int): Int = if (calendarDay == 1) 7 else calendarDay - 1

    /**
     * Monday wraps to Sunday, so a window starting Sunday night still covers Monday morning.
     */
    fun previousIsoDay(isoDay: Int): Int = if (isoDay == 1) 7 else isoDay - 1
}
