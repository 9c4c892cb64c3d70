/*
 * Turns playlist JSON into a validated Playlist and merges partial settings JSON into an existing
 * Settings, throwing ValidationException at the first broken rule. parse(String) only wraps the
 * JSONObject constructor and hands off to parse(JSONObject). That method checks the top-level
 * fields, then each slide (and through it each layer and animation), then the dayparts. Slides
 * must come first because their collected ids filter the daypart and fallback references. Error
 * messages carry a path such as slides[3].layers[0] that grows as parsing descends.
 */
package lu.ixnotra.screenads.player.core

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Validation des playlists et réglages JSON reçus par le player ; toute erreur lève une
 * ValidationException. Les types de calque inconnus sont ignorés silencieusement.
 */
object PlaylistParser {

    const val SUPPORTED_VERSION = 1
    const val MAX_SLIDES = 500
    const val MAX_LAYERS = 64

    fun parse(json: String): Playlist {
        val o = try {
            JSONObject(json)
        } catch (e: JSONException) {
            throw ValidationException("JSON invalide : ${e.message}")
        }
        return parse(o)
    }

    fun parse(o: JSONObject): Playlist {
        // A missing version counts as 1, so only an explicit different number is rejected.
        val version = o.optInt("version", 1)
        if (version != SUPPORTED_VERSION) {
            throw ValidationException("Version de playlist non prise en charge : $version")
        }

        val defaultDurationMs = o.optInt("defaultDurationMs", 10_000)
        if (defaultDurationMs <= 0) throw ValidationException("defaultDurationMs doit être > 0")

        val defaultTransition = o.optJSONObject("defaultTransition")
            ?.let { parseTransition(it, "defaultTransition") } ?: Transition()

        val slidesArr = o.optJSONArray("slides") ?: JSONArray()
        // The count is checked before any slide is parsed, so an oversized array fails without any
        // per-slide work.
        if (slidesArr.length() > MAX_SLIDES) throw ValidationException("Trop de diapos (max $MAX_SLIDES)")

        val slides = ArrayList<Slide>(slidesArr.length())
        val slideIds = mutableSetOf<String>()
        for (i in 0 until slidesArr.length()) {
            val so = slidesArr.optJSONObject(i)
                ?: throw ValidationException("slides[$i] n'est pas un objet")
            val slide = parseSlide(so, "slides[$i]")
            // Set.add returns false on a repeat, so a second slide with the same id aborts the
            // whole parse; the same set later filters daypart and fallback references.
            if (!slideIds.add(slide.id)) throw ValidationException("Identifiant de diapo en double : ${slide.id}")
            slides.add(slide)
        }

        val daypartsArr = o.optJSONArray("dayparts") ?: JSONArray()
        val dayparts = ArrayList<Daypart>(daypartsArr.length())
        for (i in 0 until daypartsArr.length()) {
            val dp = daypartsArr.optJSONObject(i)
                ?: throw ValidationException("dayparts[$i] n'est pas un objet")
            dayparts.add(parseDaypart(dp, "dayparts[$i]", slideIds))
        }

        // Les identifiants qui ne visent aucune diapo sont ignorés, pas fatals
        val fallbackSlideIds = stringList(o.optJSONArray("fallbackSlideIds"))
            .filter { it in slideIds }

        return Playlist(
            version = version,
            updatedAt = str(o, "updatedAt") ?: "",
            defaultDurationMs = defaultDurationMs,
            defaultTransition = defaultTransition,
            dayparts = dayparts,
            fallbackSlideIds = fallbackSlideIds,
            slides = slides,
        )
    }

    private fun parseTransition(o: JSONObject, path: String): Transition {
        val type = str(o, "type") ?: "fade"
        val durationMs = o.optInt("durationMs", 1_000)
        // Negative durations fail, while large ones are clamped below: 25000 becomes 10000.
        if (durationMs < 0) throw ValidationException("$path.durationMs doit être ≥ 0")
        // An unknown transition type falls back to fade instead of failing.
        return Transition(
            type = if (type in Transition.TYPES) type else "fade",
            durationMs = durationMs.coerceAtMost(10_000),
        )
    }

    private fun parseAnimation(o: JSONObject?, path: String): LayerAnimation {
        // A missing animation object yields LayerAnimation.NONE, not an error.
        if (o == null) return LayerAnimation.NONE
        val type = str(o, "type") ?: "none"
        val anim = LayerAnimation(
            type = if (type in LayerAnimation.TYPES) type else "none",
            delayMs = o.optInt("delayMs", 0),
            durationMs = o.optInt("durationMs", 0),
            index = o.optInt("index", 0),
            count = o.optInt("count", 1),
            periodMs = o.optInt("periodMs", 0),
        )
        if (anim.delayMs < 0 || anim.durationMs < 0 || anim.periodMs < 0) {
            throw ValidationException("$path : durées négatives interdites")
        }
        // For a cycle, index must name one of count positions: count 3 allows 0, 1 or 2, and count
        // 0 is rejected outright.
        if (anim.type == "cycle" && (anim.count < 1 || anim.index !in 0 until anim.count)) {
            throw ValidationException("$path : cycle exige 0 ≤ index < count")
        }
        return anim
    }

    private fun parseSlide(o: JSONObject, path: String): Slide {
        val id = str(o, "id")
        if (id.isNullOrBlank()) throw ValidationException("$path.id manquant")

        // Durée absente ou null => null
        val durationMs = if (o.isNull("durationMs")) null else o.optInt("durationMs", 0).also {
            // A non-numeric value falls back to 0 through optInt, so only an explicit negative
            // number fails here.
            if (it < 0) throw ValidationException("$path.durationMs doit être ≥ 0")
        }
        // Without its own transition the slide keeps null rather than a copy of defaultTransition.
        val transition = o.optJSONObject("transition")?.let { parseTransition(it, "$path.transition") }
        val background = str(o, "background") ?: "#000000"
        // The slide background defaults to black and must be accepted by Colors.parse.
        if (Colors.parse(background) == null) {
            throw ValidationException("$path.background : couleur invalide « $background »")
        }

        val layersArr = o.optJSONArray("layers") ?: JSONArray()
        if (layersArr.length() > MAX_LAYERS) throw ValidationException("$path : trop de calques (max $MAX_LAYERS)")
        val layers = ArrayList<Layer>()
        for (i in 0 until layersArr.length()) {
            val lo = layersArr.optJSONObject(i)
                ?: throw ValidationException("$path.layers[$i] n'est pas un objet")
            // Layers of unknown type come back null and are dropped, so the result can be shorter
            // than the array, although MAX_LAYERS still counts them.
            parseLayer(lo, "$path.layers[$i]")?.let { layers.add(it) }
        }

        return Slide(id, str(o, "name") ?: "", durationMs, transition, background, layers)
    }

    /** null = type inconnu ignoré. */
    private fun parseLayer(o: JSONObject, path: String): Layer? {
        // The type is required even though an unrecognised value is skipped rather than rejected.
        val type = str(o, "type") ?: throw ValidationException("$path.type manquant")
        if (type !in Layer.TYPES) return null

        // Width and height default to the canvas size; they must be positive, with width at most
        // 4320 and height at most 7680.
        val w = o.optInt("w", CANVAS_W)
        val h = o.optInt("h", CANVAS_H)
        if (w <= 0 || h <= 0 || w > 4320 || h > 7680) {
            throw ValidationException("$path : dimensions invalides ${w}x$h")
        }

        var asset: String? = null
        var text: String? = null
        when (type) {
            "image", "video" -> {
                // The hash is lowercased before the hex check, so an uppercase digest is accepted
                // and stored in lowercase.
                asset = str(o, "asset")?.lowercase()
                if (asset == null || !Sha256.isValidHex(asset)) {
                    throw ValidationException("$path.asset : SHA-256 invalide")
                }
            }
            "ticker" -> {
                text = str(o, "text")
                // Only null or empty text fails; whitespace-only text passes.
                if (text.isNullOrEmpty()) throw ValidationException("$path.text manquant pour le bandeau")
            }
        }

        val color = str(o, "color")
        val background = str(o, "background")
        // Colours are optional and are checked only when present.
        if (color != null && Colors.parse(color) == null) throw ValidationException("$path.color invalide")
        if (background != null && Colors.parse(background) == null) {
            throw ValidationException("$path.background invalide")
        }

        // Text size and scroll speed stay null when absent or null; otherwise they are clamped, so
        // a text size of 1000 becomes 600 and a speed of -5 becomes 0.
        return Layer(
            type = type,
            asset = asset,
            x = o.optInt("x", 0),
            y = o.optInt("y", 0),
            w = w,
            h = h,
            animation = parseAnimation(o.optJSONObject("animation"), "$path.animation"),
            mute = o.optBoolean("mute", true),
            text = text,
            color = color,
            background = background,
            textSizePx = if (o.isNull("textSizePx")) null else o.optInt("textSizePx", 44).coerceIn(8, 600),
            speedPxPerSec = if (o.isNull("speedPxPerSec")) null else o.optInt("speedPxPerSec", 120).coerceIn(0, 2000),
        )
    }

    private fun parseDaypart(o: JSONObject, path: String, slideIds: Set<String>): Daypart {
        val id = str(o, "id")
        if (id.isNullOrBlank()) throw ValidationException("$path.id manquant")
        // Both times must parse as HH:mm, but no order between start and end is enforced.
        val start = str(o, "start") ?: throw ValidationException("$path.start manquant")
        val end = str(o, "end") ?: throw ValidationException("$path.end manquant")
        if (TimeOfDay.parseMinutes(start) == null) throw ValidationException("$path.start : heure invalide « $start » (HH:mm)")
        if (TimeOfDay.parseMinutes(end) == null) throw ValidationException("$path.end : heure invalide « $end » (HH:mm)")

        // A missing days key means every day, while a present key holding anything but an array
        // fails inside intList.
        val days = if (o.has("days")) intList(o.optJSONArray("days"), "$path.days")
        else listOf(1, 2, 3, 4, 5, 6, 7)
        days.forEach { if (it !in 1..7) throw ValidationException("$path.days : jours ISO 1 (lundi) à 7 (dimanche)") }

        // Slide references that match no parsed slide are dropped silently, so a daypart can end
        // up with an empty list.
        return Daypart(
            id = id,
            name = str(o, "name") ?: "",
            days = days,
            start = start,
            end = end,
            slideIds = stringList(o.optJSONArray("slideIds")).filter { it in slideIds },
        )
    }

    // ── settings.json ─────────────────────────────────────────────────────────

    /** Fusion partielle : seuls les champs présents sont appliqués. */
    fun parseSettings(json: String, current: Settings): Settings {
        val o = try {
            JSONObject(json)
        } catch (e: JSONException) {
            throw ValidationException("JSON invalide : ${e.message}")
        }
        // The name changes only when the key exists; an explicit null clears it to an empty
        // string. The value is trimmed before the 80-character check.
        val name = if (o.has("name")) (str(o, "name") ?: "").trim() else current.name
        if (name.length > 80) throw ValidationException("Nom trop long (80 caractères max)")

        // A power object is merged field by field with current.power; without one the current
        // schedule is kept whole.
        val power = o.optJSONObject("power")?.let { p ->
            val on = str(p, "on") ?: current.power.on
            val off = str(p, "off") ?: current.power.off
            if (TimeOfDay.parseMinutes(on) == null) throw ValidationException("power.on : heure invalide « $on »")
            if (TimeOfDay.parseMinutes(off) == null) throw ValidationException("power.off : heure invalide « $off »")
            // Days, when given, replace the current list entirely rather than merging with it.
            val days = if (p.has("days")) intList(p.optJSONArray("days"), "power.days") else current.power.days
            days.forEach { if (it !in 1..7) throw ValidationException("power.days : jours ISO 1 à 7") }
            PowerSchedule(
                enabled = p.optBoolean("enabled", current.power.enabled),
                on = on,
                off = off,
                days = days,
            )
        } ?: current.power

        // The range check also covers a volume kept from current, so an out-of-range stored value
        // makes any merge fail.
        val volume = o.optInt("volume", current.volume)
        if (volume !in 0..100) throw ValidationException("volume : 0 à 100")

        return Settings(
            name = name,
            power = power,
            volume = volume,
            showClock = o.optBoolean("showClock", current.showClock),
        )
    }

    /**
     * Every field is written, so feeding this output back to parseSettings replaces all settings.
     */
    fun settingsToJson(s: Settings): JSONObject = JSONObject()
        .put("name", s.name)
        .put("power", JSONObject()
            .put("enabled", s.power.enabled)
            .put("on", s.power.on)
            .put("off", s.power.off)
            .put("days", JSONArray().apply { s.power.days.forEach { put(it) } }))
        .put("volume", s.volume)
        .put("showClock", s.showClock)

    // ── utilitaires JSON ──────────────────────────────────────────────────────

    /** Chaîne d'un champ scalaire ; null si absent/null ; chiffres acceptés comme texte. */
    fun str(o: JSONObject, key: String): String? =
        if (o.isNull(key)) null else o.opt(key)?.toString()

    /**
     * Null entries are skipped and the rest are stringified, so [1, null, "a"] yields ["1", "a"].
     */
    private fun stringList(a: JSONArray?): List<String> {
        if (a == null) return emptyList()
        return (0 until a.length()).mapNotNull { if (a.isNull(it)) null else a.opt(it).toString() }
    }

    private fun intList(a: JSONArray?, path: String): List<Int> {
        // Unlike stringList, a missing or non-array value is an error here.
        if (a == null) throw ValidationException("$path doit être une liste")
        // Numbers are truncated by toInt, so 2.9 becomes 2 and then passes a 1..7 check.
        return (0 until a.length()).map {
            when (val v = a.opt(it)) {
                is Number -> v.toInt()
                else -> throw ValidationException("$path[$it] doit être un entier")
            }
        }
    }
}
