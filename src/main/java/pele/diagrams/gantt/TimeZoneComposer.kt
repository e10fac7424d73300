package pele.diagrams.gantt

/**
 * Composes a time zone offset from a sign, an hour and a minute.
 */
internal class TimeZoneComposer {
    /**
     * Int.MAX_VALUE means unset; the setter folds any assigned value to -1 or 1.
     */
    var sign: Int = Int.MAX_VALUE
        set(s) {
            field = if (s < 0) -1 else 1
        }
    var hour: Int = Int.MAX_VALUE
    var minute: Int = Int.MAX_VALUE

    fun set(offsetInHours: Int) {
        sign = if (offsetInHours < 0) -1 else 1
        // Keeps hour non-negative, e.g. -5 gives sign -1 and hour 5.
        hour = offsetInHours * sign
        minute = 0
    }

    /**
     * A minute is accepted only after an hour and before any minute.
     */
    fun isExpecting(n: Int): Boolean =
        hour != Int.MAX_VALUE && minute == Int.MAX_VALUE && isMinute(n)

    fun isUTC(): Boolean = hour == 0 && minute == 0

    fun isEmpty(): Boolean = hour == Int.MAX_VALUE

    /** The signed offset in seconds; NaN without a sign, null if the magnitude exceeds Int.MAX_VALUE. */
    fun write(): Double? {
        if (sign == Int.MAX_VALUE) return Double.NaN
        if (hour == Int.MAX_VALUE) hour = 0
        if (minute == Int.MAX_VALUE) minute = 0
        // Unsigned 32-bit arithmetic, wrapping on overflow.
        val seconds = (hour.toUInt() * 3600u + minute.toUInt() * 60u).toLong()
        if (seconds > Int.MAX_VALUE) return null
        return (if (sign < 0) -seconds else seconds).toDouble()
    }
}
