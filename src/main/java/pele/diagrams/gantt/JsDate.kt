package pele.diagrams.gantt

import kotlin.math.floor
import kotlin.math.truncate

/**
 * Emulation of the JavaScript `Date` object: an epoch-millisecond [time] counter with local-time
 * getters and setters.
 */

class JsDate private constructor(time: Double, @Suppress("UNUSED_PARAMETER") tag: Unit) {
    private var clipped: Double = time

    /**
     * A NaN value marks an invalid date, and every getter then returns NaN. Every write goes
     * through [timeClip], as `date.setTime(ms)` does.
     */
    internal var time: Double
        get() = clipped
        set(value) {
            clipped = timeClip(value)
        }

    constructor(ms: Double) : this(timeClip(ms), Unit)

    constructor(date: JsDate) : this(date.time, Unit)

    constructor(text: String) : this(parseDate(text), Unit)

    /** `date.getTime()` */
    fun getTime(): Double = time

    private fun localTime(): Double = toLocal(time)

    /**
     * Uses floor so negative times still give a positive time of day, e.g. -1 ms gives 86399999.
     */
    private fun withinDay(local: Double): Double = local - floor(local / 8.64E7) * 8.64E7

    private fun civil(): LongArray? {
        val local = localTime()
        if (local.isNaN()) return null
        // The returned array holds the year, the month as 1-12, and the day of the month. That is
        // why callers subtract 1 to get JavaScript's 0-11 month.
        return civilFromDays(floor(local / 8.64E7).toLong())
    }

    /** `date.getFullYear()` — local time */
    fun getFullYear(): Double = civil()?.get(0)?.toDouble() ?: Double.NaN

    /** `date.getMonth()` — 0-11, local time */
    fun getMonth(): Double = civil()?.let { (it[1] - 1).toDouble() } ?: Double.NaN

    /** `date.getDate()` — 1-31, local time */
    fun getDate(): Double = civil()?.get(2)?.toDouble() ?: Double.NaN

    /** `date.getDay()` — 0 (Sunday) - 6, local time */
    fun getDay(): Double {
        val local = localTime()
        if (local.isNaN()) return local
        // Epoch day 0 (1970-01-01) was a Thursday, hence the +4. floorMod keeps days before 1970
        // in the 0-6 range.
        return Math.floorMod(floor(local / 8.64E7).toLong() + 4, 7L).toDouble()
    }

    /** `date.getHours()` — local time */
    fun getHours(): Double {
        val local = localTime()
        return if (local.isNaN()) local else floor(withinDay(local) / 3.6E6)
    }

    /** `date.getMinutes()` — local time */
    fun getMinutes(): Double {
        val local = localTime()
        return if (local.isNaN()) local else floor(withinDay(local) / 60000.0) % 60
    }

    /** `date.getSeconds()` — local time */
    fun getSeconds(): Double {
        val local = localTime()
        return if (local.isNaN()) local else floor(withinDay(local) / 1000.0) % 60
    }

    /** `date.getMilliseconds()` — local time */
    fun getMilliseconds(): Double {
        val local = localTime()
        return if (local.isNaN()) local else withinDay(local) % 1000.0
    }

    /** `date.getUTCSeconds()` */
    fun getUTCSeconds(): Double {
        // Works from the UTC time directly and does not apply the local offset.
        return if (time.isNaN()) time else floor((time - floor(time / 8.64E7) * 8.64E7) / 1000.0) % 60
    }

    /** `date.getTimezoneOffset()` — minutes between UTC and local time, `NaN` for invalid dates. */
    fun getTimezoneOffset(): Double {
        if (time.isNaN()) return time
        // This is UTC minus local time, so zones east of UTC come out negative, e.g. UTC+2 gives
        // -120.
        val offsetMinutes = truncate((time - localTime()) / 60000.0)
        // Adding 0.0 turns -0.0 into 0.0, so a zero offset never shows as negative.
        return offsetMinutes + 0.0 // normalize -0
    }

    /** `date.setTime(ms)` */
    fun setTime(ms: Double): Double {
        time = timeClip(ms)
        return time
    }

    /** `date.setDate(day)` — edits the local civil day, returns the new epoch ms. */
    fun setDate(date: Double): Double {
        val local = localTime()
        if (local.isNaN()) return Double.NaN
        val c = civilFromDays(floor(local / 8.64E7).toLong())
        // Keeps the local time of day and changes only the civil day before converting back to
        // UTC.
        return setTime(toUtc(makeDate(makeDay(c[0].toDouble(), (c[1] - 1).toDouble(), date), withinDay(local))))
    }

    /** `date.setMonth(month[, date])` — edits the local civil month, returns the new epoch ms. */
    fun setMonth(month: Double, date: Double? = null): Double {
        val local = localTime()
        if (local.isNaN()) return Double.NaN
        val c = civilFromDays(floor(local / 8.64E7).toLong())
        val day = date ?: c[2].toDouble()
        return setTime(toUtc(makeDate(makeDay(c[0].toDouble(), month, day), withinDay(local))))
    }

    /** `date.setFullYear(year[, month[, date]])` — edits the local civil date, returns the new epoch ms. */
    fun setFullYear(year: Double, month: Double? = null, date: Double? = null): Double {
        // An invalid date is treated as local time 0, so setting the year can make the date valid
        // again.
        val local = if (time.isNaN()) 0.0 else localTime()
        val c = civilFromDays(floor(local / 8.64E7).toLong())
        val m = month ?: (c[1] - 1).toDouble()
        val d = date ?: c[2].toDouble()
        return setTime(toUtc(makeDate(makeDay(year, m, d), withinDay(local))))
    }

    /** `date.setHours(hours[, minutes[, seconds[, ms]]])` — edits the local time of day, returns the new epoch ms. */
    fun setHours(hours: Double, minutes: Double? = null, seconds: Double? = null, ms: Double? = null): Double {
        val local = localTime()
        if (local.isNaN()) return Double.NaN
        val day = floor(local / 8.64E7)
        val inDay = withinDay(local)
        // Any omitted minutes, seconds or milliseconds keep their current local values.
        val m = minutes ?: (floor(inDay / 60000.0) % 60)
        val s = seconds ?: (floor(inDay / 1000.0) % 60)
        val l = ms ?: (inDay % 1000.0)
        return setTime(toUtc(makeDate(day, makeTime(hours, m, s, l))))
    }

    companion object {
        /**
         * `new Date(y, m[, d[, h[, min[, s[, ms]]]]])` — the local-time date constructor.
         * `y` is mapped via [fullYear] and the local civil fields are converted to UTC epoch ms.
         */
        fun local(
            year: Double,
            month: Double,
            date: Double = 1.0,
            hours: Double = 0.0,
            minutes: Double = 0.0,
            seconds: Double = 0.0,
            ms: Double = 0.0,
        ): JsDate {
            val civil = makeDate(makeDay(fullYear(year), month, date), makeTime(hours, minutes, seconds, ms))
            // The local civil fields are converted to UTC first, and the clipped result may be
            // NaN.
            return JsDate(timeClip(toUtc(civil)))
        }

        /** `Date.parse(text)` */
        fun parse(text: String): Double = parseDate(text)
    }
}

/** `date.getDate()` / `date.setDate(day)` as a property. */
internal var JsDate.date: Double
    get() = getDate()
    set(value) {
        setDate(value)
    }

/** `date.getDay()` — 0 (Sunday) - 6, local time. */
internal val JsDate.day: Double get() = getDay()

/** `date.getMonth()` — 0-11, local time. */
internal val JsDate.month: Double get() = getMonth()

/** `date.getFullYear()` — local time. */
internal val JsDate.fullYear: Double get() = getFullYear()

/** `date.getHours()` — local time. */
internal val JsDate.hours: Double get() = getHours()

/** `date.getMinutes()` — local time. */
internal val JsDate.minutes: Double get() = getMinutes()

/** `date.getSeconds()` — local time. */
internal val JsDate.seconds: Double get() = getSeconds()

/** `date.getMilliseconds()` — local time. */
internal val JsDate.milliseconds: Double get() = getMilliseconds()

/** `date.getTimezoneOffset()` — minutes between UTC and local time. */
internal val JsDate.timezoneOffset: Double get() = getTimezoneOffset()
