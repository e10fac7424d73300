package pele.diagrams.gantt

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import kotlin.math.abs
import kotlin.math.truncate

/*
 * The date algebra of the JavaScript `Date` object: times are epoch milliseconds (UTC) held in a
 * Double, days are whole days since 1970-01-01. Local time is the JVM's default time zone.
 */

private const val MS_PER_DAY = 8.64E7

/** The largest time a date may hold, in either direction: 100,000,000 days. */
private const val MAX_TIME = 8.64E15

/** Bounds of the year and month given to [makeDay], beyond which the day is NaN. */
private const val MAX_YEAR = 1_000_000.0
private const val MAX_MONTH = 10_000_000.0

/** `TimeClip`: NaN when not finite or beyond ±8.64e15 ms, else the integer part (never -0). */
internal fun timeClip(time: Double): Double {
    if (!time.isFinite() || abs(time) > MAX_TIME) return Double.NaN
    // Adding 0.0 turns -0.0 into 0.0, so truncate(-0.5) yields 0.0.
    return truncate(time) + 0.0
}

/** The offset of the default time zone, in ms, at the UTC instant [time]. */
private fun offsetAt(time: Double): Double {
    // Times past the clip range have no date anyway; the offset of the range end stands in.
    val instant = Instant.ofEpochMilli(time.coerceIn(-MAX_TIME, MAX_TIME).toLong())
    // Seconds to ms: a +01:00 zone gives 3,600,000.
    return ZoneId.systemDefault().rules.getOffset(instant).totalSeconds * 1000.0
}

/** `LocalTime(t)`: the local wall time of the UTC time [time]; NaN stays NaN. */
internal fun toLocal(time: Double): Double {
    if (time.isNaN()) return time
    return time + offsetAt(time)
}

/**
 * `UTC(t)`: the UTC time of the local wall time [time]; NaN stays NaN. A wall time skipped by a
 * daylight-saving gap, or repeated by an overlap, takes the offset in force before the change.
 */
internal fun toUtc(time: Double): Double {
    if (!time.isFinite()) return time
    // Clamping keeps the Long and the LocalDateTime in range for the offset lookup only; the
    // unclamped time is what gets shifted.
    val wall = time.coerceIn(-MAX_TIME - MS_PER_DAY, MAX_TIME + MS_PER_DAY).toLong()
    // floorDiv and floorMod keep the nanoseconds non-negative: -1 ms is second -1 plus 999,000,000
    // ns.
    val local = LocalDateTime.ofEpochSecond(Math.floorDiv(wall, 1000L), (Math.floorMod(wall, 1000L) * 1_000_000).toInt(), ZoneOffset.UTC)
    // For a gap the rules give the offset before the transition, and for an overlap the earlier
    // offset, which is also the one before it.
    return time - ZoneId.systemDefault().rules.getOffset(local).totalSeconds * 1000.0
}

/**
 * The civil date of a day count since 1970-01-01: `[year, month 1-12, day 1-31]` in the
 * proleptic Gregorian calendar.
 */
internal fun civilFromDays(days: Long): LongArray {
    // Counting from March 1st, year 0 (719,468 days before 1970-01-01) puts the leap day at the
    // end of the year. Day 0 gives era 4, doe 135080, yoe 369, doy 306, mp 10, and so 1970-01-01.
    val z = days + 719_468
    // Eras are 400-year cycles of 146097 days starting on March 1st, year 0.
    val era = Math.floorDiv(z, 146_097L)
    val doe = z - era * 146_097
    val yoe = (doe - doe / 1460 + doe / 36_524 - doe / 146_096) / 365
    val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
    val mp = (5 * doy + 2) / 153
    val day = doy - (153 * mp + 2) / 5 + 1
    val month = if (mp < 10) mp + 3 else mp - 9
    // January and February end the March-based year, so they belong to the next civil year.
    val year = yoe + era * 400 + if (month <= 2) 1 else 0
    return longArrayOf(year, month, day)
}

/** The day count since 1970-01-01 of a civil date ([month] 1-12). */
private fun daysFromCivil(year: Long, month: Long, day: Long): Long {
    val y = if (month <= 2) year - 1 else year
    val era = Math.floorDiv(y, 400L)
    val yoe = y - era * 400
    val doy = (153 * (if (month > 2) month - 3 else month + 9) + 2) / 5 + day - 1
    val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
    return era * 146_097 + doe - 719_468
}

/**
 * `MakeDay(year, month, date)`: the day number of [date] in the 0-based [month] of [year]. Months
 * past 11 or below 0 carry into the year, and days past the month's end run on into the next.
 */
internal fun makeDay(year: Double, month: Double, date: Double): Double {
    if (!year.isFinite() || !month.isFinite() || !date.isFinite()) return Double.NaN
    val y = truncate(year)
    val m = truncate(month)
    // The bounds keep the Long conversions and the day arithmetic clear of overflow.
    if (abs(y) > MAX_YEAR || abs(m) > MAX_MONTH) return Double.NaN
    val ym = y.toLong() + Math.floorDiv(m.toLong(), 12L)
    // floorMod keeps the month in 0..11: month 13 is February of the next year, month -1 is
    // December of the previous one.
    val mn = Math.floorMod(m.toLong(), 12L)
    // Day 1 is the month's first day, so date 0 is the last day of the month before: makeDay(2024,
    // 1, 0) is 2024-01-31.
    return daysFromCivil(ym, mn + 1, 1).toDouble() + truncate(date) - 1
}

/** `MakeTime(hour, min, sec, ms)`: the milliseconds into a day, from the integer parts. */
internal fun makeTime(hour: Double, min: Double, sec: Double, ms: Double): Double {
    if (!hour.isFinite() || !min.isFinite() || !sec.isFinite() || !ms.isFinite()) return Double.NaN
    return truncate(hour) * 3.6E6 + truncate(min) * 60_000.0 + truncate(sec) * 1000.0 + truncate(ms)
}

/** `MakeDate(day, time)`: the time of [time] ms into day number [day]; NaN when not finite. */
internal fun makeDate(day: Double, time: Double): Double {
    if (!day.isFinite() || !time.isFinite()) return Double.NaN
    val date = day * MS_PER_DAY + time
    // A finite day and time can still overflow to infinity here.
    return if (date.isFinite()) date else Double.NaN
}

/** The year rule of `new Date(y, m, …)` and `Date.UTC`: a whole year 0-99 means 1900-1999. */
internal fun fullYear(year: Double): Double {
    if (year.isNaN()) return year
    val whole = truncate(year)
    return if (whole in 0.0..99.0) 1900 + whole else year
}

/** `Date.UTC(year, month, day, hours, minutes, seconds, ms)`: epoch ms of a UTC civil time. */
internal fun dateUtc(year: Double, month: Double, day: Double, hours: Double, minutes: Double, seconds: Double, ms: Double): Double =
    timeClip(makeDate(makeDay(fullYear(year), month, day), makeTime(hours, minutes, seconds, ms)))
