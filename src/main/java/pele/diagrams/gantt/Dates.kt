package pele.diagrams.gantt

import java.util.concurrent.atomic.AtomicReference
import pele.js.JsRegExp
import pele.js.jsMatch
import pele.js.jsMatchGlobal
import pele.js.jsNumber
import pele.js.jsReplace
import pele.js.jsRound
import pele.js.jsSlice
import pele.js.jsStr
import pele.js.truthy

// Date helpers for the gantt diagram, following JavaScript `Date` semantics in
// local time: formatting against a token template, calendar arithmetic, and
// strict parsing (the input must reproduce exactly when re-formatted).

// Name tables used by the format tokens and by the MMM/MMMM readers.
val MONTHS: List<String> = listOf(
    "January", "February", "March", "April", "May", "June",
    "July", "August", "September", "October", "November", "December",
)

val WEEKDAYS: List<String> = listOf(
    "Sunday", "Monday", "Tuesday", "Wednesday",
    "Thursday", "Friday", "Saturday",
)

private const val DAY = 86_400_000.0
private const val WEEK = 604_800_000.0

// The template `format` uses when none is given.
private const val DEFAULT_FORMAT = "YYYY-MM-DDTHH:mm:ssZ"

private val RE_ADVANCED = JsRegExp("\\[([^\\]]+)]|Q|wo|ww|w|WW|W|zzz|z|gggg|GGGG|Do|X|x|k{1,2}|S", "g")
private val RE_FORMAT = JsRegExp(
    "\\[([^\\]]+)]|YYYY|YY|M{1,4}|D{1,2}|d{1,4}|H{1,2}|h{1,2}|a|A|m{1,2}|s{1,2}|Z{1,2}|SSS",
    "g",
)
private val RE_TOKENS = JsRegExp(
    "(\\[[^[]*\\])|([-_:/.,()\\s]+)|(A|a|Q|YYYY|YY?|ww?|MM?M?M?|Do|DD?|hh?|HH?|mm?|ss?|S{1,3}|z|ZZ?)",
    "g",
)
private val RE_LITERAL = JsRegExp("\\[[^\\]]+]", "g")
private val RE_BRACKETS = JsRegExp("^\\[|\\]$", "g")
private val MATCH_1 = JsRegExp("\\d")
private val MATCH_2 = JsRegExp("\\d\\d")
private val MATCH_3 = JsRegExp("\\d{3}")
private val MATCH_4 = JsRegExp("\\d{4}")
private val MATCH_1_TO_2 = JsRegExp("\\d\\d?")
private val MATCH_SIGNED = JsRegExp("[+-]?\\d+")
private val MATCH_OFFSET = JsRegExp("[+-]\\d\\d:?(\\d\\d)?|Z")
private val MATCH_WORD = JsRegExp("\\d*[^-_:/,()\\s\\d]+")
private val RE_OFFSET_PARTS = JsRegExp("([+-]|\\d\\d)", "g")
private val RE_DIGIT_RUN = JsRegExp("\\d+")
private val RE_LOCALIZED = JsRegExp("[Ll]")

// Reads `Z`/`+hh:mm`/`-hhmm` into the offset field, in minutes with the sign
// turned around (east of UTC is negative).
private val readOffset = Reader { fields, input ->
    if (input == "Z") {
        fields.offset = 0.0
    } else {
        // For "+05:30" the parts are ["+", "05", "30"], giving 5 * 60 + 30 = 330 minutes, stored
        // as -330.
        val parts = jsMatchGlobal(input, RE_OFFSET_PARTS)!!
        val thirty = parts.getOrNull(2)?.let(::jsNumber)
        val minutes = jsNumber(parts[1]) * 60 + if (thirty != null && truthy(thirty)) thirty else 0.0
        // Writing 0.0 when the total is zero keeps a -0.0 from reaching the offset field.
        fields.offset = if (minutes == 0.0) 0.0 else if (parts[0] == "+") -minutes else minutes
    }
    true
}

private fun step(re: JsRegExp, read: Reader) = Step.Read(re, read)

// A `Reader` that writes one numeric component.
private fun field(set: (Fields, Double) -> Unit) = Reader { fields, input ->
    set(fields, jsNumber(input))
    true
}

// A `Reader` for month names (`MMM`/`MMMM`); names not in the list are rejected.
private fun monthName(names: List<String>) = Reader { fields, input ->
    val index = names.indexOf(input) + 1
    if (index < 1) false else {
        // Indexes run 1..12; December's 12 % 12 would be 0, so 12 is kept as it is.
        fields.month = (if (index % 12 != 0) index % 12 else index).toDouble()
        true
    }
}

// Parsers per format token. Each reader writes into the shared parse accumulator
// and returns false when it rejects the input.
private val READERS: Map<String, Step.Read> = mapOf(
    "A" to step(MATCH_WORD) { f, s -> f.afternoon = s == "PM"; true },
    "a" to step(MATCH_WORD) { f, s -> f.afternoon = s == "pm"; true },
    "Q" to step(MATCH_1) { f, s -> f.month = (jsNumber(s) - 1) * 3 + 1; true },
    "S" to step(MATCH_1) { f, s -> f.milliseconds = jsNumber(s) * 100; true },
    "SS" to step(MATCH_2) { f, s -> f.milliseconds = jsNumber(s) * 10; true },
    "SSS" to step(MATCH_3) { f, s -> f.milliseconds = jsNumber(s); true },
    "s" to step(MATCH_1_TO_2, field { f, v -> f.seconds = v }),
    "ss" to step(MATCH_1_TO_2, field { f, v -> f.seconds = v }),
    "m" to step(MATCH_1_TO_2, field { f, v -> f.minutes = v }),
    "mm" to step(MATCH_1_TO_2, field { f, v -> f.minutes = v }),
    "H" to step(MATCH_1_TO_2, field { f, v -> f.hours = v }),
    "h" to step(MATCH_1_TO_2, field { f, v -> f.hours = v }),
    "HH" to step(MATCH_1_TO_2, field { f, v -> f.hours = v }),
    "hh" to step(MATCH_1_TO_2, field { f, v -> f.hours = v }),
    "D" to step(MATCH_1_TO_2, field { f, v -> f.day = v }),
    "DD" to step(MATCH_2, field { f, v -> f.day = v }),
    "Do" to step(MATCH_WORD) { f, s ->
        val digits = jsMatch(s, RE_DIGIT_RUN)
        if (digits == null) false else {
            f.day = jsNumber(digits.get(0)!!)
            f.dayGiven = true
            // The leading digits are the fallback. An exact ordinal such as "22nd" then overrides
            // them with its own day number.
            for (i in 1..31) if (ordinalName(i) == s) f.day = i.toDouble()
            true
        }
    },
    "w" to step(MATCH_1_TO_2, field { f, v -> f.week = v }),
    "ww" to step(MATCH_2, field { f, v -> f.week = v }),
    "M" to step(MATCH_1_TO_2, field { f, v -> f.month = v }),
    "MM" to step(MATCH_2, field { f, v -> f.month = v }),
    "MMM" to step(MATCH_WORD, monthName(MONTHS.map { jsSlice(it, 0, 3) })),
    "MMMM" to step(MATCH_WORD, monthName(MONTHS)),
    "Y" to step(MATCH_SIGNED, field { f, v -> f.year = v }),
    "YY" to step(MATCH_2) { f, s -> f.year = jsNumber(s) + if (jsNumber(s) > 68) 1900.0 else 2000.0; true },
    "YYYY" to step(MATCH_4, field { f, v -> f.year = v }),
    "Z" to step(MATCH_OFFSET, readOffset),
    "ZZ" to step(MATCH_OFFSET, readOffset),
)

// Single-slot cache of the last compiled template.
private val compiled = AtomicReference<Compiled?>(null)

// A date is valid when its epoch time is not NaN.
fun isValid(date: JsDate) = !date.getTime().isNaN()

// Left-pad `m` with zeros to `length` characters.
private fun pad(m: Double, length: Int): String {
    val s = jsStr(m)
    return if (s.length >= length) s else "0".repeat(length - s.length) + s
}

private fun pad(m: Int, length: Int) = pad(m.toDouble(), length)

// `n` with its English ordinal suffix (`1st`, `2nd`, `11th`, ...).
private fun ordinalName(n: Int): String {
    val suffixes = listOf("th", "st", "nd", "rd")
    val v = n % 100
    val raw = jsStr(n)
    // The suffix is chosen by the last two digits. For 22, (22 - 20) % 10 = 2 gives "nd". For 11
    // the index is -9 and then 11, both out of range, so the result falls to "th". 24 also ends in
    // "th".
    return raw + (suffixes.getOrNull((v - 20) % 10) ?: suffixes.getOrNull(v) ?: suffixes[0])
}

// The UTC offset of `date` in minutes, rounded to 15-minute steps.
private fun utcOffset(date: JsDate): Double {
    // `getTimezoneOffset` is positive west of UTC, so the value is negated. The zero check turns
    // -0.0 into 0.0.
    val offset = -jsRound(date.getTimezoneOffset() / 15) * 15
    return if (offset == 0.0) 0.0 else offset
}

// The `Z` token: `+05:00` from the (rounded) timezone offset.
private fun zone(date: JsDate): String {
    val offset = utcOffset(date)
    val minutes = kotlin.math.abs(offset)
    val sign = if (offset >= 0) "+" else "-"
    // An offset of 330 minutes formats as "+05:30", and -90 as "-01:30".
    return sign + pad(kotlin.math.floor(minutes / 60), 2) + ":" + pad(minutes % 60, 2)
}

// Day of week with Monday = 1..Sunday = 7.
fun isoWeekday(date: JsDate) = date.getDay().let { if (truthy(it)) it else 7.0 }

// Add (or subtract, for negative `days`) calendar days through the date setter.
fun addDays(date: JsDate, days: Double): JsDate = JsDate(date).also { it.setDate(it.getDate() + days) }

// The number of days in `date`'s month: day 0 of the following month.
private fun daysInMonth(date: JsDate): Double {
    // Day 0 of the next month is the last day of this one, so February 2024 gives 29.
    val last = JsDate.local(date.getFullYear(), date.getMonth() + 1, 0.0)
    last.setHours(23.0, 59.0, 59.0, 999.0)
    return last.getDate()
}

// Pin the date to the 1st of the month, apply the month or year change, then
// clamp the day back to the original day or the new month's last day.
private fun setCalendar(date: JsDate, apply: (JsDate) -> Unit): JsDate {
    // Pinning to the 1st first keeps the month or year change from overflowing. Jan 31 plus one
    // month would otherwise land in March; here it becomes Feb 1, and the clamp then gives Feb 29
    // in 2024.
    val moved = JsDate(date)
    moved.setDate(1.0)
    apply(moved)
    moved.setDate(kotlin.math.min(date.getDate(), daysInMonth(moved)))
    return moved
}

// `M` and `y` clamp to month end; `d` and `w` move calendar days; `h`/`m`/`s`
// and any other unit (milliseconds) are linear.
fun add(date: JsDate, amount: Double, unit: String): JsDate = when (unit) {
    "M" -> setCalendar(date) { it.setMonth(date.getMonth() + amount) }
    "y" -> setCalendar(date) { it.setFullYear(date.getFullYear() + amount) }
    "d" -> addDays(date, jsRound(amount))
    "w" -> addDays(date, jsRound(7 * amount))
    "h" -> JsDate(date.getTime() + amount * 3_600_000)
    "m" -> JsDate(date.getTime() + amount * 60_000)
    "s" -> JsDate(date.getTime() + amount * 1_000)
    else -> JsDate(date.getTime() + amount)
}

// The Thursday of `date`'s ISO week.
private fun weekThursday(date: JsDate) = addDays(date, 4 - isoWeekday(date))

// The ISO week number of a local-time `date` (the `W` token).
private fun isoWeek(date: JsDate): Double {
    val thursday = weekThursday(date)
    val jan1 = JsDate.local(thursday.getFullYear(), 0.0, 1.0)
    val firstThursday = addDays(jan1, 4 - isoWeekday(jan1) + if (isoWeekday(jan1) > 4) 7 else 0)
    // The two timezone offsets are subtracted so that a daylight-saving change between the two
    // Thursdays does not push the week count off by an hour.
    val diff = thursday.getTime() - firstThursday.getTime() - (utcOffset(firstThursday) - utcOffset(thursday)) * 60_000
    val weeks = diff / WEEK
    return (if (weeks < 0) (kotlin.math.ceil(weeks)).let { if (truthy(it)) it else 0.0 }
    else kotlin.math.floor(weeks)) + 1
}

// Formats `date` with the token `template`. Returns null when the template uses
// a week, week-year or zone-name token that is not supported.
fun format(date: JsDate, template: String): String? {
    if (!isValid(date)) return "Invalid Date"
    val str = if (template.isNotEmpty()) template else DEFAULT_FORMAT
    if (str == "YYYY-MM-DD") return isoDate(date)
    var skipped = false
    val advanced = jsReplace(str, RE_ADVANCED) { m ->
        when (val token = m.value) {
            "Q" -> jsStr(kotlin.math.ceil((date.getMonth() + 1) / 3))
            "Do" -> "[" + ordinalName(date.getDate().toInt()) + "]"
            "k" -> jsStr(if (truthy(date.getHours())) date.getHours() else 24.0)
            "X" -> jsStr(kotlin.math.floor(date.getTime() / 1000))
            "x" -> jsStr(date.getTime())
            "W" -> jsStr(isoWeek(date))
            "WW" -> pad(isoWeek(date), 2)
            "kk" -> pad(if (truthy(date.getHours())) date.getHours() else 24.0, 2)
            "GGGG" -> jsStr(weekThursday(date).getFullYear())
            "w", "wo", "ww", "z", "zzz", "gggg" -> {
                skipped = true
                token
            }
            else -> token
        }
    }
    // Tokens the first pass does not expand make the whole result null rather than a
    // half-formatted string.
    if (skipped) return null
    val h = date.getHours()
    return jsReplace(advanced, RE_FORMAT) { m ->
        val bracket = m.get(1)
        if (bracket != null && bracket.isNotEmpty()) bracket else when (m.value) {
            "A" -> if (h < 12) "AM" else "PM"
            "a" -> if (h < 12) "am" else "pm"
            "D" -> jsStr(date.getDate())
            "DD" -> pad(date.getDate(), 2)
            "d" -> jsStr(date.getDay())
            "dd" -> jsSlice(WEEKDAYS[date.getDay().toInt()], 0, 2)
            "ddd" -> jsSlice(WEEKDAYS[date.getDay().toInt()], 0, 3)
            "dddd" -> WEEKDAYS[date.getDay().toInt()]
            "H" -> jsStr(h)
            "HH" -> pad(h, 2)
            "M" -> jsStr(date.getMonth() + 1)
            "MM" -> pad(date.getMonth() + 1, 2)
            "MMM" -> jsSlice(MONTHS[date.getMonth().toInt()], 0, 3)
            "MMMM" -> MONTHS[date.getMonth().toInt()]
            "YY" -> jsSlice(jsStr(date.getFullYear()), -2)
            "YYYY" -> pad(date.getFullYear(), 4)
            "h" -> jsStr(if (truthy(h % 12)) h % 12 else 12.0)
            "hh" -> pad(if (truthy(h % 12)) h % 12 else 12.0, 2)
            "m" -> jsStr(date.getMinutes())
            "mm" -> pad(date.getMinutes(), 2)
            "s" -> jsStr(date.getSeconds())
            "ss" -> pad(date.getSeconds(), 2)
            "SSS" -> pad(date.getMilliseconds(), 3)
            "Z" -> zone(date)
            else -> jsReplace(zone(date), ":", "")
        }
    }
}

// The `YYYY-MM-DD` form of `date`; years outside 1000..9999 are zero-padded.
fun isoDate(date: JsDate): String {
    val year = date.getFullYear()
    val month = date.getMonth() + 1
    val day = date.getDate()
    // A year such as 2024 is printed as it is, and year 5 becomes "0005".
    return (if (year >= 1000 && year <= 9999) jsStr(year) else pad(year, 4)) +
        (if (month < 10) "-0" else "-") + jsStr(month) +
        (if (day < 10) "-0" else "-") + jsStr(day)
}

private fun compile(template: String): List<Step>? {
    val cached = compiled.get()
    // The cache holds a single template. A different template replaces it, and the steps are
    // recomputed.
    if (cached != null && template == cached.format) return cached.steps
    val steps = compileSteps(template)
    compiled.set(Compiled(template, steps))
    return steps
}

// Splits `template` into reader and literal steps; null for localized (`L`)
// templates or when nothing matches.
private fun compileSteps(template: String): List<Step>? {
    // Bracketed literals are removed before the check, so "[L]" is not taken as a localized token.
    if (RE_LOCALIZED.test(jsReplace(template, RE_LITERAL, ""))) return null
    val tokens = jsMatchGlobal(template, RE_TOKENS) ?: return null
    return tokens.map { token -> READERS[token] ?: Step.Literal(jsReplace(token!!, RE_BRACKETS, "")) }
}

// Parses `input` against `template` without checking that it round-trips.
// `x` and `X` read milliseconds and seconds since the epoch; missing fields are
// taken from `now`.
private fun loose(input: String, template: String, now: JsDate): JsDate? {
    if (template == "x" || template == "X") {
        // With "X", "1700" gives 1 700 000 ms.
        return JsDate((if (template == "X") 1000 else 1) * jsNumber(input))
    }
    val steps = compile(template) ?: return null
    val f = Fields()
    var rest = input
    var start = 0
    for (step in steps) {
        if (step is Step.Literal) {
            start += step.text.length
            continue
        }
        step as Step.Read
        // Readers are not anchored, so a match may start later in the slice. `start` counts only
        // literal characters, because matched reader text is cut out of `rest` instead of being
        // stepped over.
        val match = step.re.exec(jsSlice(rest, start)) ?: return null
        if (!step.read.read(f, match.get(0)!!)) return null
        // Only the first occurrence of the matched text is removed. That is the one the reader
        // just read, unless the same text appears earlier after `start`.
        rest = jsReplace(rest, match.get(0)!!, "")
    }
    val afternoon = f.afternoon
    val fHours = f.hours
    if (afternoon != null && fHours != null) {
        // 12 PM stays 12, and 12 AM becomes 0.
        if (afternoon) {
            if (fHours < 12) f.hours = fHours + 12
        } else if (fHours == 12.0) {
            f.hours = 0.0
        }
    }
    val fDay = f.day
    val fYear = f.year
    val fMonth = f.month
    val yearTruthy = fYear != null && truthy(fYear)
    val monthTruthy = fMonth != null && truthy(fMonth)
    // With no day read, today's date is used only when neither year nor month was read. Otherwise
    // the day is the 1st.
    val day = if (f.dayGiven != true && (fDay == null || !truthy(fDay))) {
        if (!yearTruthy && !monthTruthy) now.getDate() else 1.0
    } else {
        fDay!!
    }
    val year = if (yearTruthy) fYear!! else now.getFullYear()
    var month = 0.0
    // A year read without a month means January. With no year, the month read is used, or else the
    // current month.
    if (!yearTruthy || monthTruthy) {
        month = if ((fMonth ?: Double.NaN) > 0.0) fMonth!! - 1 else now.getMonth()
    }
    val hours = f.hours?.takeIf { truthy(it) } ?: 0.0
    val minutes = f.minutes?.takeIf { truthy(it) } ?: 0.0
    val seconds = f.seconds?.takeIf { truthy(it) } ?: 0.0
    val ms = f.milliseconds?.takeIf { truthy(it) } ?: 0.0
    val offset = f.offset
    if (offset != null) {
        // The offset is in minutes with the sign reversed, so adding it moves the UTC instant. For
        // "+05:30" that subtracts 5.5 hours.
        return JsDate(dateUtc(year, month, day, hours, minutes, seconds, ms + offset * 60000))
    }
    val week = f.week
    // A week number cannot be placed on a date here, so the input is rejected.
    if (week != null && truthy(week)) return null
    return JsDate.local(year, month, day, hours, minutes, seconds, ms)
}

// Parses `input` and accepts it only when formatting the result with `template`
// gives `input` back.
fun parseStrict(input: String, template: String, now: JsDate): JsDate? {
    val parsed = loose(input, template, now)
    // The round-trip rejects values the date setters quietly normalise. For example, "2024-02-30"
    // would become Mar 1.
    return if (parsed != null && isValid(parsed) && format(parsed, template) == input) parsed else null
}
