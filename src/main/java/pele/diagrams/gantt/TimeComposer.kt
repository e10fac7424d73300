package pele.diagrams.gantt

/**
 * Assembles a time from up to four parsed components: hour, minute, second and millisecond.
 */
internal class TimeComposer {
    val comp = IntArray(4)
    var index = 0

    /** 12-hour offset for `am`/`pm`; [Int.MAX_VALUE] when none was given. */
    var hourOffset: Int = Int.MAX_VALUE

    val isEmpty: Boolean get() = index == 0

    fun isExpecting(n: Int): Boolean =
        (index == 1 && isMinute(n)) || (index == 2 && isSecond(n)) || (index == 3 && isMillisecond(n))

    /**
     * Holds at most four components; a fifth is refused with false and nothing changes.
     */
    fun add(n: Int): Boolean = if (index < 4) {
        comp[index++] = n
        true
    } else false

    fun addFinal(n: Int): Boolean {
        if (!add(n)) return false
        // Pads the missing lower components with zero and closes the composer, so isExpecting no
        // longer accepts anything.
        while (index < 4) comp[index++] = 0
        return true
    }

    /** Write `[_, _, _, hour, minute, second, ms]` into [out]; false if the time doesn't compose. */
    fun write(out: DoubleArray): Boolean {
        // Absent components count as zero, e.g. hour 9 alone composes to 09:00:00.000.
        while (index < 4) comp[index++] = 0
        var h = comp[0]
        var m = comp[1]
        var s = comp[2]
        val ms = comp[3]
        if (hourOffset != Int.MAX_VALUE) {
            // With am/pm the hour must be a 12-hour value; 12 maps to 0 before the offset, so 12am
            // is 0 and 12pm is the offset alone.
            if (!isHour12(h)) return false
            h %= 12
            h += hourOffset
        }
        // 24:00:00.000 is accepted as the only out-of-range hour.
        val ok = (isHour(h) && isMinute(m) && isSecond(s) && isMillisecond(ms)) ||
            (h == 24 && m == 0 && s == 0 && ms == 0)
        if (!ok) return false
        out[3] = h.toDouble()
        out[4] = m.toDouble()
        out[5] = s.toDouble()
        out[6] = ms.toDouble()
        return true
    }
}
