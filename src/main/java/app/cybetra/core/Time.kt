/*
 * Turns ISO-8601 timestamp text into epoch milliseconds, and formats elapsed time as a short
 * label. The parser matches the text against `ISO`. It turns the date into a day count through
 * `daysFromCivil`, adds the time of day and the fraction, then subtracts the zone offset.
 */
package app.cybetra.core

/**
 * ISO-8601 timestamp → epoch millis, or null if the text doesn't match.
 */
fun parseIsoMillis(text: String?): Long? {
    val m = ISO.matchEntire(text?.trim() ?: return null) ?: return null
    val (y, mo, d, h, mi, s, frac, tz) = m.destructured
    // The fraction is padded or cut to three digits, so ".5" gives 500 ms and ".123456" gives 123.
    // A missing fraction pads to "000".
    val millis = frac.padEnd(3, '0').take(3).ifEmpty { "0" }
    val days = daysFromCivil(y.toInt(), mo.toInt(), d.toInt())
    val offset = if (tz.isEmpty() || tz == "Z") 0L else {
        val sign = if (tz[0] == '-') -1L else 1L
        // For "+05:30" this splits "05:30" into 5 and 30, which gives 19,800 s.
        val (oh, om) = tz.drop(1).split(":").map { it.toLong() }
        sign * (oh * 3_600L + om * 60L) * 1_000L
    }
    val secondsOfDay = h.toLong() * 3_600L + mi.toLong() * 60L + s.toLong()
    // Subtracting the offset turns local time into UTC, so 01:00+01:00 becomes 00:00Z.
    return (days * 86_400L + secondsOfDay) * 1_000L + millis.toLong() - offset
}

private val ISO = Regex(
    """(\d{4})-(\d{2})-(\d{2})T(\d{2}):(\d{2}):(\d{2})(?:\.(\d+))?(Z|[+-]\d{2}:\d{2})?""",
)

/** Days since the Unix epoch for a proleptic-Gregorian civil date. */
private fun daysFromCivil(year: Int, month: Int, day: Int): Long {
    // Counts January and February as the end of the year before, so the leap day falls last.
    val y = if (month <= 2) year - 1L else year.toLong()
    val era = (if (y >= 0) y else y - 399) / 400
    val yoe = y - era * 400
    val doy = (153 * ((month + 9) % 12) + 2) / 5 + day - 1
    val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
    // Check: 1970-01-01 gives era 4 and doe 135,080, and 584,388 + 135,080 − 719,468 = 0.
    return era * 146_097 + doe - 719_468
}

/** "now", "3m", "2h", "5d", "2w", "1y". */
fun relativeTime(thenMillis: Long, nowMillis: Long): String {
    // A future time clamps to 0 and shows "now".
    val seconds = ((nowMillis - thenMillis) / 1_000).coerceAtLeast(0)
    return when {
        seconds < 60 -> "now"
        seconds < 3_600 -> "${seconds / 60}m"
        seconds < 86_400 -> "${seconds / 3_600}h"
        seconds < 604_800 -> "${seconds / 86_400}d"
        // Week units run up to 365 days, so 30 days shows "4w".
        seconds < 31_536_000 -> "${seconds / 604_800}w"
        else -> "${seconds / 31_536_000}y"
    }
}
