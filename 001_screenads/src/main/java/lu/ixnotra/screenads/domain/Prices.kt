package lu.ixnotra.screenads.domain

import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * Euro price formatting and parsing.
 *
 * Amounts are stored and passed around as integer cents (Long) so there is no
 * floating-point rounding in money math.
 */
object Prices {

    /** `12,50 €` */
    fun format(cents: Long): String = "${formatShort(cents)}${NBSP}€"

    /** `12,50` */
    fun formatShort(cents: Long): String {
        val negative = cents < 0
        val abs = abs(cents)
        val euros = abs / 100
        // Pads the cents to two digits, so 5 cents gives "0,05" and 1205 gives "12,05".
        val cent = (abs % 100).toString().padStart(2, '0')
        // Thousands grouped by no-break spaces: 1 234 567,89
        val whole = euros.toString().reversed().chunked(3).joinToString(NBSP.toString()).reversed()
        // The sign is U+2212 MINUS SIGN, not a hyphen, so 'parse' does not handle this output as a
        // negative amount.
        return "${if (negative) "−" else ""}$whole,$cent"
    }

    /**
     * Best-effort parse of a human price string:
     * `"28,60 €"`, `"6,-"`, `"4,80"`, `"EUR 10,50"`.
     *
     * Returns null for anything ambiguous.
     */
    fun parse(raw: String?): Long? {
        if (raw == null) return null
        val s = raw
            .trim()
            .replace("€", "")
            .replace("EUR", "", ignoreCase = true)
            .replace("\u00A0", "").replace("\u202F", "").replace(" ", "")
            .replace("—", "").replace("–", "").replace("-", "") // "6,-" end marker
        if (s.isEmpty()) return null
        // Removing the dashes turns "6,-" into "6,". Dropping the trailing separator then makes it
        // "6", which parses as 600.
        val body = if (s.endsWith(",") || s.endsWith(".")) s.dropLast(1) else s
        // Anything left beyond one optional decimal part is not a price we understand.
        if (!body.matches(Regex("""\d+([.,]\d{1,2})?"""))) return null
        // The regex above allows at most one separator, so there are one or two parts. Either
        // comma or dot counts as the decimal mark.
        val parts = body.split(',', '.')
        val euros = parts[0].toLongOrNull() ?: return null
        // A single decimal digit means tenths: "4,8" gives 480 cents and "28,60" gives 2860.
        val cents = if (parts.size > 1) parts[1].padEnd(2, '0').toLong() else 0L
        return euros * 100 + cents
    }

    /**
     * Percentage a reduction badge announces: "-15%", "−20 %", "15%". Null when
     * the string isn't a percentage or the value is outside 1..90.
     */
    fun percentOf(badge: String?): Int? {
        // Only the first match counts, and the sign is ignored, so "-15%" and "15%" both give 15.
        val p = Regex("""[−-]?\s*(\d{1,2})\s*%""").find(badge ?: return null)
            ?.groupValues?.get(1)?.toIntOrNull()
        return p?.takeIf { it in 1..90 }
    }

    /** [cents] reduced by [percent]. */
    fun discounted(cents: Long, percent: Int): Long =
        (cents * (100 - percent) / 100.0).roundToLong()

    /** No-break space, keeps digit groups and the currency sign on one line. */
    const val NBSP = '\u00A0'
}
