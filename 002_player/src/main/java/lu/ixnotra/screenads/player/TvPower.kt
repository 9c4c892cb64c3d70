/*
 * Programs a TV's hardware power-on and power-off times through a vendor timer manager reached
 * only by reflection, and reports the outcome as a Result that carries a readable message. apply
 * wraps applyInternal so that any unexpected exception becomes a failed Result. applyInternal
 * fetches the singleton, dumps its method list once, syncs the RTC, then either disables both
 * timers or computes the next on and off instants from the PowerSchedule. setTimer walks candidate
 * names and their overloads, buildArgs maps each signature to arguments, and fillTimeObject builds
 * a time object when a signature needs one.
 */
package lu.ixnotra.screenads.player

import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.Calendar
import java.util.Locale

import lu.ixnotra.screenads.player.core.PowerLogic
import lu.ixnotra.screenads.player.core.PowerSchedule
import lu.ixnotra.screenads.player.core.TimeOfDay

/**
 * Programmation de l'allumage / extinction matériels via l'API MStar
 * `TvTimerManager` :
 *
 *  - `setOnTimer` / `setOffTimer` (ou `setTvOnTimer` / `setTvOffTimer`),
 *  - `setOnTimerEnable(bool)` / `setOffTimerEnable(bool)`,
 *  - `setRTCTimeBySystemTime()`.
 *
 * API **non publique**, appelée par réflexion. Les noms de méthodes et les
 * types d'arguments varient : [describe] liste exactement ce qui existe sur
 * l'appareil ; [apply] essaie les variantes connues et journalise le résultat.
 * Une minuterie n'est tenue pour programmée que si l'appel réussit sans
 * renvoyer false.
 */
object TvPower {

    /**
     * Looked up with Class.forName; when the class is absent, manager returns null and describe
     * returns its unavailable message.
     */
    private const val CLASS = "com.mstar.android.tv.TvTimerManager"
    /**
     * Set before the dump is written, so later calls to applyInternal skip the method listing.
     */
    @Volatile private var logged = false

    /**
     * Invokes the static getInstance with a null receiver; any reflection failure yields null
     * instead of throwing.
     */
    private fun manager(): Any? = runCatching {
        Class.forName(CLASS).getMethod("getInstance").invoke(null)
    }.getOrNull()

    /** Liste les méthodes publiques de TvTimerManager — diagnostic. */
    fun describe(): String = runCatching {
        val cls = Class.forName(CLASS)
        // Keeping only methods declared by the class itself drops inherited ones such as toString,
        // and sorting by name keeps the listing stable.
        cls.methods.filter { it.declaringClass == cls }.sortedBy { it.name }
            .joinToString("\n") { m ->
                val params = m.parameterTypes.joinToString { it.name }
                "${m.returnType.simpleName} ${m.name}($params)"
            }
    }.getOrElse { "TvTimerManager indisponible : ${it.javaClass.simpleName}" }

    /**
     * Applique la programmation matérielle ; tout échec est signalé dans le
     * résultat renvoyé.
     */
    fun apply(p: PowerSchedule): Result = runCatching { applyInternal(p) }
        .getOrElse {
            FileLog.e("TvTimerManager : échec inattendu", it)
            Result(false, "Erreur MStar : ${it.javaClass.simpleName} — écran noir pendant les heures d'extinction")
        }

    private fun applyInternal(p: PowerSchedule): Result {
        // The manager is fetched before the one-time dump, and the dump runs even when the manager
        // is null, so the log also shows why the API is missing.
        val t = manager()
        if (!logged) {
            logged = true
            FileLog.i("TvTimerManager — méthodes disponibles :\n${describe()}")
        }
        if (t == null) return Result(false, "API MStar absente : écran noir pendant les heures d'extinction")

        // Its result is ignored; it runs before both branches so the hardware clock matches system
        // time before timers are cleared or set.
        invokeNoArg(t, "setRTCTimeBySystemTime")

        // || short-circuits, so setTvOnTimerEnable is only tried when setOnTimerEnable is missing,
        // fails or returns false.
        if (!p.enabled) {
            // Désactive les deux minuteries.
            val onDisabled = invokeBool(t, "setOnTimerEnable", false) ||
                invokeBool(t, "setTvOnTimerEnable", false)
            val offDisabled = invokeBool(t, "setOffTimerEnable", false)
            FileLog.i("TvTimerManager : minuteries désactivées (on=$onDisabled, off=$offDisabled)")
            // Both disables must confirm; otherwise applied is false and the message only says
            // scheduling is off.
            val applied = onDisabled && offDisabled
            return Result(applied, if (applied) "Minuteries matérielles désactivées" else "Programmation désactivée")
        }

        val now = Calendar.getInstance()
        val iso = TimeOfDay.isoFromCalendarDay(now.get(Calendar.DAY_OF_WEEK))
        // Minutes since midnight, e.g. 14:37 gives 14*60+37 = 877.
        val minutesOfDay = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        // The last argument selects power-on (true) or power-off (false); a null from either means
        // no usable next event, so nothing is programmed.
        val minutesUntilOn = PowerLogic.minutesUntilNext(p, iso, minutesOfDay, true)
        val minutesUntilOff = PowerLogic.minutesUntilNext(p, iso, minutesOfDay, false)
        if (minutesUntilOn == null || minutesUntilOff == null) {
            return Result(false, "Horaires d'allumage/extinction incohérents")
        }
        // Clones so that now stays unchanged for offTime. E.g. 14:37:42 plus 503 minutes gives
        // 23:00:42, then seconds are zeroed to 23:00; add rolls over days and months as needed.
        val onTime = (now.clone() as Calendar).apply {
            set(Calendar.SECOND, 0)
            add(Calendar.MINUTE, minutesUntilOn)
        }
        val offTime = (now.clone() as Calendar).apply {
            set(Calendar.SECOND, 0)
            add(Calendar.MINUTE, minutesUntilOff)
        }

        // Chaque minuterie n'est activée qu'une fois sa programmation acceptée.
        val offSet = setTimer(t, listOf("setOffTimer", "setTvOffTimer"), offTime)
        if (offSet) invokeBool(t, "setOffTimerEnable", true)
        val onSet = setTimer(t, listOf("setTvOnTimer", "setOnTimer"), onTime)
        // Both enable variants are called and their results are ignored; only the accepted time
        // counts.
        if (onSet) {
            invokeBool(t, "setOnTimerEnable", true)
            invokeBool(t, "setTvOnTimerEnable", true)
        }
        FileLog.i(
            "TvTimerManager : allumage ${fmt(onTime)} → $onSet, extinction ${fmt(offTime)} → $offSet",
        )
        // A single accepted timer stays programmed on the device, yet the Result still reports
        // failure.
        val applied = onSet && offSet
        val message = if (applied) {
            "Allumage ${fmt(onTime)}, extinction ${fmt(offTime)} programmés (MStar)"
        } else {
            "Minuterie MStar non confirmée : écran noir pendant les heures d'extinction"
        }
        return Result(applied, message)
    }

    /**
     * Locale.US keeps ASCII digits; Calendar months are zero-based, hence the +1.
     */
    private fun fmt(c: Calendar): String =
        String.format(
            Locale.US,
            "%04d-%02d-%02d %02d:%02d",
            c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
            c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
        )

    /**
     * Includes inherited public methods and every overload with that name.
     */
    private fun methods(t: Any, name: String) =
        t.javaClass.methods.filter { it.name == name }

    private fun invokeNoArg(t: Any, name: String): Boolean {
        // Only the zero-argument overload qualifies; if none exists, false is returned without
        // logging.
        val m = methods(t, name).firstOrNull { it.parameterTypes.isEmpty() } ?: return false
        // Reflection wraps the callee's exception in an InvocationTargetException, so its cause is
        // logged when present.
        return runCatching { m.invoke(t); true }
            .onFailure { FileLog.w("TvTimerManager.$name a échoué", it.cause ?: it) }
            .getOrDefault(false)
    }

    /** Appelle [name](Boolean) ; renvoie false si la méthode manque, échoue ou renvoie false. */
    private fun invokeBool(t: Any, name: String, value: Boolean): Boolean {
        val m = methods(t, name).firstOrNull { mm ->
            mm.parameterTypes.size == 1 &&
                (mm.parameterTypes[0] == Boolean::class.javaPrimitiveType ||
                    mm.parameterTypes[0] == Boolean::class.javaObjectType)
        } ?: return false
        // Anything other than Boolean false counts as success, including null from a void method.
        return runCatching { m.invoke(t, value) != false }
            .onFailure { FileLog.w("TvTimerManager.$name($value) a échoué", it.cause ?: it) }
            .getOrDefault(false)
    }

    /** Essaie les variantes de signature pour régler [at] sur [names]. */
    private fun setTimer(t: Any, names: List<String>, at: Calendar): Boolean {
        // Names are tried in list order, then overloads in reflection order; the first accepted
        // call stops the search.
        for (name in names) {
            for (m in methods(t, name)) {
                // Signatures that buildArgs cannot map are skipped without being invoked.
                val args = buildArgs(m, at) ?: continue
                val ok = runCatching {
                    val out = m.invoke(t, *args)
                    // Un retour false signale un refus ; on tente la variante suivante.
                    if (out == false) { FileLog.w("TvTimerManager.$name a renvoyé false"); false }
                    else { FileLog.i("TvTimerManager.$name(${m.parameterTypes.joinToString { it.simpleName }}) OK"); true }
                }.onFailure {
                    FileLog.w(
                        "TvTimerManager.$name(${m.parameterTypes.joinToString { it.simpleName }}) a échoué",
                        it.cause ?: it,
                    )
                }.getOrDefault(false)
                if (ok) return true
            }
        }
        return false
    }

    private fun buildArgs(m: Method, at: Calendar): Array<Any>? {
        val types = m.parameterTypes
        return when {
            // Objet temps : un seul paramètre de classe non primitive autre que String.
            types.size == 1 &&
                !types[0].isPrimitive &&
                types[0] != String::class.java -> {
                val obj = fillTimeObject(types[0], at) ?: return null
                arrayOf(obj)
            }
            // Seconds are always 0; e.g. 5 ints receive year, 1-based month, day, hour and minute,
            // while 2 ints receive only hour and minute. Any other count gives null.
            types.isNotEmpty() && types.all { it == Int::class.javaPrimitiveType } -> {
                val y = at.get(Calendar.YEAR); val mo = at.get(Calendar.MONTH) + 1
                val d = at.get(Calendar.DAY_OF_MONTH); val h = at.get(Calendar.HOUR_OF_DAY)
                val mi = at.get(Calendar.MINUTE)
                when (types.size) {
                    2 -> arrayOf(h, mi)
                    3 -> arrayOf(h, mi, 0)
                    5 -> arrayOf(y, mo, d, h, mi)
                    6 -> arrayOf(y, mo, d, h, mi, 0)
                    else -> null
                }
            }
            // Epoch milliseconds of at; only seconds were zeroed, so leftover milliseconds from
            // now remain.
            types.size == 1 && types[0] == Long::class.javaPrimitiveType ->
                arrayOf(at.timeInMillis)
            else -> null
        }
    }

    /**
     * Instancie l'objet temps vide et remplit ses champs entiers reconnus par
     * leur nom ; null si moins de deux champs ont été remplis.
     */
    private fun fillTimeObject(type: Class<*>, at: Calendar): Any? = runCatching {
        // A private no-argument constructor is accepted; this return leaves fillTimeObject itself
        // with null.
        val ctor = type.declaredConstructors.firstOrNull { it.parameterTypes.isEmpty() } ?: return null
        ctor.isAccessible = true
        val obj = ctor.newInstance()
        val fieldValues = mapOf(
            "year" to at.get(Calendar.YEAR), "month" to at.get(Calendar.MONTH) + 1,
            "day" to at.get(Calendar.DAY_OF_MONTH), "date" to at.get(Calendar.DAY_OF_MONTH),
            "monthday" to at.get(Calendar.DAY_OF_MONTH), "mday" to at.get(Calendar.DAY_OF_MONTH),
            "hour" to at.get(Calendar.HOUR_OF_DAY), "minute" to at.get(Calendar.MINUTE),
            "min" to at.get(Calendar.MINUTE), "second" to 0, "sec" to 0,
        )
        var filled = 0
        var cur: Class<*>? = type
        // Walks the superclass chain so inherited fields are filled too, stopping before Object.
        while (cur != null && cur != Any::class.java) {
            for (f in cur.declaredFields) {
                if (Modifier.isStatic(f.modifiers)) continue
                if (f.type != Int::class.javaPrimitiveType &&
                    f.type != Short::class.javaPrimitiveType &&
                    f.type != Byte::class.javaPrimitiveType) continue
                // Matching lowercases the field name, so fields named Hour or HOUR both get the
                // hour; unmatched names are skipped.
                val value = fieldValues[f.name.lowercase()] ?: continue
                f.isAccessible = true
                when (f.type) {
                    Int::class.javaPrimitiveType -> f.setInt(obj, value)
                    Short::class.javaPrimitiveType -> f.setShort(obj, value.toShort())
                    else -> f.setByte(obj, value.toByte())
                }
                filled++
            }
            cur = cur.superclass
        }
        // Requires at least two filled fields, so a type that shares just one name with the map is
        // rejected and the next overload is tried.
        if (filled >= 2) obj else null
    }.getOrElse {
        FileLog.w("Objet temps MStar ${type.name} non constructible", it)
        null
    }

    /**
     * applied is true only when the device confirmed every required call; message is a readable
     * summary in either case.
     */
    data class Result(val applied: Boolean, val message: String)
}
