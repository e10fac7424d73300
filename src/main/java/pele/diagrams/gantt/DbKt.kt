@file:JvmName("DbKt")

package pele.diagrams.gantt

import pele.js.JsRegExp
import pele.js.jsParseFloat
import pele.js.jsSplitStrings
import pele.js.jsTrim

/** Matches a date format made only of numeric tokens and separators. */
internal val RE_NUMERIC_FORMAT: JsRegExp = JsRegExp("""^[YMDHhmsSZXx\-/.:, T]*$""")

/** Matches a task-local tag token (`active`, `done`, `crit`, `milestone`, `vert`). */
internal val RE_TAG: JsRegExp = JsRegExp("""^\s*(active|done|crit|milestone|vert)\s*$""")

/** Matches an `after <ids>` dependency. */
internal val RE_AFTER: JsRegExp = JsRegExp("""^after\s+([\d\w- ]+)""")

/** Matches an `until <ids>` dependency. */
internal val RE_UNTIL: JsRegExp = JsRegExp("""^until\s+([\d\w- ]+)""")

/** Matches a string of digits only. */
internal val RE_DIGITS: JsRegExp = JsRegExp("""^\d+$""")

/** Matches leading white space. */
internal val RE_LEADING: JsRegExp = JsRegExp("""^\s+""", "g")

/** Matches a line break followed by indentation. */
internal val RE_INDENT: JsRegExp = JsRegExp("""\n\s+""", "g")

/** Lowercased weekday names. */
internal val DAY_NAMES: Set<String> = WEEKDAYS.map { it.lowercase() }.toSet()

/**
 * Parses a duration of the form `12.5ms`, `3s`, `2h`, `1.5d`, `4w`, or
 * `1.2M` (case-sensitive: capital M is months, lowercase m is minutes).
 *
 * @param str the duration string, leading/trailing whitespace ignored
 * @return value and unit (one of `ms`, `s`, `m`, `h`, `d`, `w`, `y`, `M`),
 *   or value NaN and unit `"ms"` when [str] is not a duration
 */
fun parseDuration(str: String): Pair<Double, String> {
    val match = RE_DURATION.exec(str.jsTrim())
    // Both groups always participate in a match, so the non-null assertions hold whenever the
    // expression matched.
    return if (match != null) jsParseFloat(match[1]!!) to match[2]!! else Double.NaN to "ms"
}
/**
 * "ms" is tried only after the single letters fail to reach the end, so "5ms" parses as
 * milliseconds rather than failing on m.
 */
private val RE_DURATION = JsRegExp("""^(\d+(?:\.\d+)?)([Mdhmswy]|ms)$""")

/**
 * Adds the lowercased space- or comma-separated tokens of [txt] to
 * [existing], dropping empties and duplicates.
 */
internal fun mergeTokens(existing: List<String>, txt: String): List<String> =
    (existing + txt.lowercase().jsSplitStrings(RE_TOKEN_SPLIT).filter { it != "" }).distinct()

/** Splits on runs of spaces or commas. */
private val RE_TOKEN_SPLIT = JsRegExp("""[\s,]+""")

/** Epoch milliseconds for a possibly-absent [JsDate], NaN when absent. */
internal fun timeOf(date: JsDate?): Double = date?.getTime() ?: Double.NaN

private const val DATED_STEP = 200

private const val DAY_STEP = 400

private const val FORMAT_STEP = 400

private const val WORK_LIMIT = 400_000_000.0

/** Returns [now] when it is finite, otherwise the current system time. */
fun clock(now: Double? = null): Double {
    // A null, NaN or infinite value falls back to the system clock.
    val given = now ?: Double.NaN
    return if (given.isFinite()) given else System.currentTimeMillis().toDouble()
}
