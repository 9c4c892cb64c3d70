package lu.ixnotra.screenads.domain

import java.time.LocalDateTime
import java.time.format.TextStyle
import java.util.Locale
import lu.ixnotra.screenads.data.AppData
import lu.ixnotra.screenads.data.DaypartModel
import lu.ixnotra.screenads.data.Screen

/**
 * Aides pures autour des heures des créneaux horaires et de l'horloge du player.
 */
object Dayparts {
    /** Heure en minutes depuis minuit, ou null si malformée. */
    fun minutes(hhmm: String): Int? {
        val p = hhmm.split(':')
        if (p.size != 2) return null
        val h = p[0].toIntOrNull() ?: return null
        val m = p[1].toIntOrNull() ?: return null
        if (h !in 0..24 || m !in 0..59) return null
        if (h == 24 && m != 0) return null
        return h * 60 + m
    }

    /** Minutes ramenées sur 24 h → libellé affichable. */
    fun format(minutes: Int): String {
        var t = minutes % 1440
        if (t < 0) t += 1440
        return "%02d:%02d".format(t / 60, t % 60)
    }

    /**
     * Créneau courant, ou null si :
     *  - aucun créneau ne couvre l'instant,
     *  - le jour n'est pas un jour d'ouverture.
     *
     * `openDays` = jours d'ouverture (1=lundi … 7=dimanche).
     * Pour un créneau qui passe minuit (end ≤ start), la partie après minuit
     * dépend des jours de la veille.
     */
    fun current(
        dayparts: List<DaypartModel>,
        openDays: List<Int>,
        now: LocalDateTime,
    ): DaypartModel? {
        val dow = now.dayOfWeek.value
        val mins = now.hour * 60 + now.minute
        return dayparts.firstOrNull { dp ->
            val s = minutes(dp.start) ?: return@firstOrNull false
            val e = minutes(dp.end) ?: return@firstOrNull false
            if (e > s) {
                dow in dp.days && dow in openDays && mins in s..<e
            } else {
                val prev = if (dow == 1) 7 else dow - 1
                (mins >= s && dow in dp.days && dow in openDays) ||
                    (mins < e && prev in dp.days && prev in openDays)
            }
        }
    }

    /** Plage courte d'un créneau (début puis fin). */
    fun shortRange(dp: DaypartModel): String = buildString {
        fun part(hhmm: String): String {
            val m = minutes(hhmm) ?: return hhmm
            val mm = m % 60; val h = m / 60
            return if (mm == 0) "$h" else h.toString() + "h" + "%02d".format(mm)
        }
        val e = part(dp.end); val s = part(dp.start)
        append(s).append("–").append(e)
        append(if (e.contains('h')) "" else "h")
    }

    /**
     * Libellé d'horloge : jour abrégé en majuscules, suivi de l'heure et des minutes.
     */
    fun clockLabel(now: LocalDateTime): String {
        val dow = now.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.FRENCH)
            .uppercase(Locale.FRENCH).trimEnd('.')
        return (dow + " %02d:%02d").format(now.hour, now.minute)
    }

    /**
     * Durée bouclée d'un créneau (en secondes) : somme des `effectiveDuration`
     * de ses pubs publiables.
     */
    fun loopSeconds(screen: Screen, daypartId: String, data: AppData): Int {
        val byId = data.slides.associateBy { it.id }
        val dishById = data.dishes.associateBy { it.id }
        val ids = screen.program[daypartId].orEmpty()
        val totalMs = ids.filter { id ->
            val s = byId[id] ?: return@filter false
            PlaylistBuilder.isPublishable(s, dishById)
        }.sumOf { PlaylistBuilder.effectiveDuration(byId.getValue(it), screen) }
        return (totalMs / 1000).toInt()
    }
}
