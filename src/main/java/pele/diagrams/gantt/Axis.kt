/*
 * Generates tick positions for a Gantt time axis and formats their labels. Each Calendar pairs a
 * floor function, which snaps a JsDate back to a unit boundary in place, with an offset function
 * that moves it forward n units. every() wraps a base calendar so that it steps several units at
 * once, and range() alternates offset and floor from start to stop. autoTicks chooses a calendar
 * from the AUTO table by the average time per tick, while intervalTicks parses a fixed interval
 * string. timeFormat walks a strftime-style specifier and passes each directive to directive(),
 * which reuses the same calendars to count days and weeks.
 */
package pele.diagrams.gantt

import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sqrt
import pele.js.JsRegExp
import pele.js.jsParseInt
import pele.js.jsSlice
import pele.js.jsStr
import pele.js.truthy

/* Gantt time axis: calendar intervals used to generate tick positions, and a
 * strftime-style formatter for the tick labels. */

private val WEEK_STARTS =
    listOf("sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday")

/**
 * Mutates the date in place, zeroing local hours, minutes, seconds and milliseconds.
 */
internal fun startOfDay(d: JsDate) {
    d.setHours(0.0, 0.0, 0.0, 0.0)
}

/**
 * Floor moves back (day + 7 - weekStart) % 7 days; with a Monday start (1), a Wednesday (3) goes
 * back 2 days. A null field sends every() to its week branch.
 */
private fun weekCalendar(weekStart: Double) = Calendar(
    floor = { d -> d.date -= (d.day + 7.0 - weekStart) % 7.0; startOfDay(d) },
    offset = { d, n -> d.date += 7.0 * n },
    field = null,
    cycle = Double.POSITIVE_INFINITY,
    ms = 7 * DAY,
)

/**
 * Subtracts the change in timezone offset so that a daylight-saving shift does not alter the
 * count; partial units are dropped.
 */
private fun span(start: JsDate, end: JsDate, unit: Double): Double {
    val tz = MINUTE * (end.timezoneOffset - start.timezoneOffset)
    return floor((end.time - start.time - tz) / unit)
}

/**
 * The result stays non-negative for positive b: -3 mod 7 is 4.
 */
private infix fun Double.mod(b: Double) = ((this % b) + b) % b

// Calendar stepping `step` units at a time; field-based units skip forward until the field is a multiple of step.
private fun every(unit: String, step: Double, weekStart: Double): Calendar {
    val base = if (unit == "week") weekCalendar(weekStart) else CALENDARS[unit]!!
    // A step of 1 or less uses the base calendar unchanged.
    if (step <= 1) return base
    return when (unit) {
        "millisecond" -> base.copy(
            floor = { d -> d.time = floor(d.time / step) * step },
            offset = { d, n -> d.time += n * step },
        )
        "year" -> base.copy(
            floor = { d -> d.setFullYear(floor(d.fullYear / step) * step); base.floor(d) },
            offset = { d, n -> d.setFullYear(d.fullYear + n * step) },
        )
        "week" -> {
            // The epoch is floored to a week start, so multi-week floors align to whole weeks
            // counted from it: with step 2, a date 5 weeks after the epoch steps back 5 mod 2 = 1
            // week.
            val epoch = JsDate(0.0).also { base.floor(it) }
            base.copy(
                floor = { d ->
                    base.floor(d)
                    base.offset(d, -(span(epoch, d, WEEK) mod step))
                },
                offset = { d, n -> base.offset(d, n * step) },
            )
        }
        else -> {
            // Only second, minute, hour, day and month reach here, and each of them has a field.
            // For day the field is date - 1, so step 2 keeps the 1st, 3rd, 5th and so on.
            val field = base.field!!
            val test = { d: JsDate -> field(d) % step == 0.0 }
            // Floor backs off 1 ms and re-floors until the test passes. Offset advances one base
            // unit at a time until the test passes, n times. The isFinite checks stop the loops on
            // an invalid date.
            base.copy(
                floor = { d -> base.floor(d); while (d.time.isFinite() && !test(d)) { d.time--; base.floor(d) } },
                offset = { d, n ->
                    var i = 0.0; while (i < n && d.time.isFinite()) { do { base.offset(d, 1.0) } while (d.time.isFinite() && !test(d)); i++ }
                },
            )
        }
    }
}

private fun range(calendar: Calendar, start: Double, stop: Double, limit: Double): List<Double>? {
    // Starting 1 ms early, then floor, offset and floor, yields the first boundary at or after
    // start.
    val d = JsDate(start - 1).also { calendar.floor(it); calendar.offset(it, 1.0); calendar.floor(it) }
    val out = mutableListOf<Double>()
    var previous = Double.NEGATIVE_INFINITY
    // Requiring the time to grow stops the loop when offset fails to advance.
    while (d.time <= stop && d.time > previous) {
        // More ticks than limit gives null instead of a partial list.
        if (out.size >= limit) return null
        previous = d.time; out.add(previous)
        calendar.offset(d, 1.0); calendar.floor(d)
    }
    return out
}

/**
 * Rounds to 1, 2, 5 or 10 times a power of ten; 37 gives power 1 and error 3.7 ≥ √10, so the
 * result is 50.
 */
private fun tickStep(start: Double, stop: Double, count: Double): Double {
    val step = (stop - start) / maxOf(0.0, count)
    val power = floor(log10(step))
    val error = step / 10.0.pow(power)
    val factor = when {
        error >= sqrt(50.0) -> 10
        error >= sqrt(10.0) -> 5
        error >= sqrt(2.0) -> 2
        else -> 1
    }
    return 10.0.pow(power) * factor
}

fun autoTicks(start: Double, stop: Double, count: Double): List<Double> {
    val target = (stop - start) / count
    // Index of the first AUTO entry longer than target, or AUTO.size if none is.
    val i = AUTO.indexOfFirst { !(it.ms <= target) }.let { if (it == -1) AUTO.size else it }
    val calendar = when {
        // Beyond the AUTO table, whole-year steps are chosen from the range measured in years.
        i == AUTO.size -> every("year", maxOf(1.0, tickStep(start / YEAR, stop / YEAR, count)), 0.0)
        i == 0 -> every("millisecond", maxOf(tickStep(start, stop, count), 1.0), 0.0)
        else -> {
            // Picks the neighbour closer by ratio: for a 40 s target, 40/30 ≈ 1.33 beats 60/40 =
            // 1.5, so 30 seconds.
            val pick = if (target / AUTO[i - 1].ms < AUTO[i].ms / target) AUTO[i - 1] else AUTO[i]
            every(pick.unit, pick.step, 0.0)
        }
    }
    // An over-limit range gives an empty list.
    return range(calendar, start, stop, 4 * count + 8) ?: emptyList()
}

fun intervalTicks(interval: String, weekday: String, start: Double, stop: Double, limit: Double): List<Double>? {
    val m = RE_INTERVAL.exec(interval) ?: return null
    // For "2week", step is 2 and the unit is week.
    val step = jsParseInt(m[1]!!, 10)
    // An unknown weekday gives index -1, which becomes 0 (Sunday).
    val calendar = every(m[2]!!, step, maxOf(0, WEEK_STARTS.indexOf(weekday)).toDouble())
    // Step is capped at the cycle because field-based stepping restarts each cycle: 90minute ticks
    // only at minute 0, once per hour.
    if ((stop - start) / (minOf(step, calendar.cycle) * calendar.ms) > limit) return null
    return range(calendar, start, stop, limit)
}

/**
 * The sign stays outside the padding: -5 at width 2 with "0" gives "-05".
 */
private fun pad(value: Double, fill: String, width: Int): String {
    val neg = value < 0
    val s = jsStr(if (neg) -value else value)
    val padded = if (s.length < width) fill.repeat(width - s.length) + s else s
    return if (neg) "-$padded" else padded
}

/**
 * Floors a copy, so the caller's date is unchanged.
 */
private fun floored(date: JsDate, calendar: Calendar) =
    JsDate(date.time).also(calendar.floor)

/**
 * Counts week boundaries since the week holding the last instant of the previous year, so days
 * before the first week start give 0.
 */
private fun weekOfYear(date: JsDate, weekStart: Double): Double {
    val week = weekCalendar(weekStart)
    val yearStart = floored(date, CALENDARS["year"]!!)
    return span(floored(JsDate(yearStart.time - 1), week), floored(date, week), WEEK)
}

// Thursday of the ISO week that contains date.
private fun isoThursday(date: JsDate): JsDate {
    val thursday = weekCalendar(4.0)
    // Monday to Wednesday lie before the week's Thursday; Sunday counts as after, since ISO weeks
    // start on Monday.
    val before = !(date.day >= 4.0) && date.day != 0.0
    val d = floored(if (before) JsDate(date.time - 1) else date, thursday)
    if (before) { thursday.offset(d, 1.0); thursday.floor(d) }
    return d
}

/**
 * Text between directives is copied literally; from marks where the pending literal text begins.
 */
fun timeFormat(specifier: String, date: JsDate): String {
    val out = StringBuilder()
    var from = 0; var i = 0
    while (i < specifier.length) {
        if (specifier[i] == '%') {
            out.append(specifier, from, i)
            var c = specifier.getOrNull(++i)?.toString() ?: ""
            // An optional flag after % sets the padding: "-" none, "_" space, "0" zero. With no
            // flag, %e pads with a space and all others with zero.
            val fill = PADS[c]?.also { c = specifier.getOrNull(++i)?.toString() ?: "" } ?: if (c == "e") " " else "0"
            out.append(directive(c, date, fill)); from = i + 1
        }
        i++
    }
    out.append(specifier.jsSlice(from))
    return out.toString()
}

/**
 * Unknown directive letters are output as they are.
 */
private fun directive(c: String, d: JsDate, p: String): String = when (c) {
    "a" -> WEEKDAYS[d.day.toInt()].jsSlice(0, 3)
    "A" -> WEEKDAYS[d.day.toInt()]
    "b" -> MONTHS[d.month.toInt()].jsSlice(0, 3)
    "B" -> MONTHS[d.month.toInt()]
    "c" -> timeFormat("%x, %X", d)
    "d", "e" -> pad(d.date, p, 2)
    "f" -> pad(d.milliseconds, p, 3) + "000"
    "g" -> pad(isoThursday(d).fullYear % 100, p, 2)
    "G" -> pad(isoThursday(d).fullYear % 10000, p, 4)
    "H" -> pad(d.hours, p, 2)
    "I" -> { val h = d.hours % 12.0; pad(if (truthy(h)) h else 12.0, p, 2) }
    "j" -> {
        val yearStart = floored(d, CALENDARS["year"]!!)
        // Day of year is 1 plus the whole days since January 1.
        pad(1 + span(yearStart, floored(d, CALENDARS["day"]!!), DAY), p, 3)
    }
    "L" -> pad(d.milliseconds, p, 3)
    "m" -> pad(d.month + 1, p, 2)
    "M" -> pad(d.minutes, p, 2)
    "p" -> if (d.hours >= 12) "PM" else "AM"
    "q" -> jsStr(1 + floor(d.month / 3.0))
    "Q" -> jsStr(d.time)
    "s" -> jsStr(floor(d.time / SECOND))
    "S" -> pad(d.seconds, p, 2)
    "u" -> jsStr(if (d.day == 0.0 || d.day.isNaN()) 7.0 else d.day)
    "U" -> pad(weekOfYear(d, 0.0), p, 2)
    "V" -> {
        val thursday = isoThursday(d)
        val yearStart = floored(thursday, CALENDARS["year"]!!)
        val first = floored(yearStart, weekCalendar(4.0))
        // Weeks are counted from the Thursday on or before January 1. When January 1 is itself a
        // Thursday, that week gives span 0, so 1 is added.
        pad(span(first, thursday, WEEK) + (if (yearStart.day == 4.0) 1 else 0), p, 2)
    }
    "w" -> jsStr(d.day)
    "W" -> pad(weekOfYear(d, 1.0), p, 2)
    "x" -> timeFormat("%-m/%-d/%Y", d)
    "X" -> timeFormat("%-I:%M:%S %p", d)
    "y" -> pad(d.fullYear % 100, p, 2)
    "Y" -> pad(d.fullYear % 10000, p, 4)
    "Z" -> {
        // timezoneOffset is in minutes behind UTC, so 300 prints "-0500".
        val off = d.timezoneOffset; val abs = kotlin.math.abs(off)
        (if (off > 0) "-" else "+") + pad(floor(abs / 60), "0", 2) + pad(abs % 60, "0", 2)
    }
    "%" -> "%"
    else -> c
}

// ---- constants / internals --------------------------------------------------

private const val SECOND = 1000.0
private const val MINUTE = 60.0 * SECOND
private const val HOUR = 60.0 * MINUTE
private const val DAY = 24.0 * HOUR
private const val WEEK = 7.0 * DAY
/**
 * MONTH and YEAR are fixed approximations used only for spacing estimates.
 */
private const val MONTH = 30.0 * DAY
private const val YEAR = 365.0 * DAY

/**
 * Arguments are floor, offset, field, cycle and ms. The second field reads UTC seconds.
 */
private val CALENDARS = mapOf(
    "millisecond" to Calendar({ }, { d, n -> d.time += n }, null, Double.POSITIVE_INFINITY, 1.0),
    "second" to Calendar(
        { d -> d.time -= d.milliseconds }, { d, n -> d.time += n * SECOND },
        { d -> d.getUTCSeconds() }, 60.0, SECOND),
    "minute" to Calendar(
        { d -> d.time -= d.milliseconds + d.seconds * SECOND }, { d, n -> d.time += n * MINUTE },
        { d -> d.minutes }, 60.0, MINUTE),
    "hour" to Calendar(
        { d -> d.time -= d.milliseconds + d.seconds * SECOND + d.minutes * MINUTE }, { d, n -> d.time += n * HOUR },
        { d -> d.hours }, 24.0, HOUR),
    "day" to Calendar(::startOfDay, { d, n -> d.date += n }, { d -> d.date - 1 }, 31.0, DAY),
    "month" to Calendar({ d -> d.date = 1.0; startOfDay(d) }, { d, n -> d.setMonth(d.month + n) }, { d -> d.month }, 12.0, MONTH),
    "year" to Calendar({ d -> d.setMonth(0.0, 1.0); startOfDay(d) }, { d, n -> d.setFullYear(d.fullYear + n) }, null, Double.POSITIVE_INFINITY, YEAR),
)

/**
 * Must stay sorted by ms, because autoTicks finds the first entry longer than its target.
 */
private val AUTO = listOf(
    Auto("second", 1.0, SECOND), Auto("second", 5.0, 5 * SECOND), Auto("second", 15.0, 15 * SECOND),
    Auto("second", 30.0, 30 * SECOND), Auto("minute", 1.0, MINUTE), Auto("minute", 5.0, 5 * MINUTE),
    Auto("minute", 15.0, 15 * MINUTE), Auto("minute", 30.0, 30 * MINUTE), Auto("hour", 1.0, HOUR),
    Auto("hour", 3.0, 3 * HOUR), Auto("hour", 6.0, 6 * HOUR), Auto("hour", 12.0, 12 * HOUR),
    Auto("day", 1.0, DAY), Auto("day", 2.0, 2 * DAY), Auto("week", 1.0, WEEK),
    Auto("month", 1.0, MONTH), Auto("month", 3.0, 3 * MONTH), Auto("year", 1.0, YEAR),
)

/**
 * Accepts a positive integer without leading zeros followed by a unit; year is not accepted.
 */
private val RE_INTERVAL = JsRegExp("^([1-9]\\d*)(millisecond|second|minute|hour|day|week|month)\$")

private val PADS = mapOf("-" to "", "_" to " ", "0" to "0")
