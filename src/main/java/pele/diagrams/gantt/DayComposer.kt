package pele.diagrams.gantt

/**
 * Composes up to three date components (given in sequence or after a
 * named month) into year, zero-based month and day. A numeric date whose
 * first part is not a valid day, or an ISO date, is read as
 * year-month-day; otherwise as month-day-year.
 */
internal class DayComposer {
    val comp = IntArray(3)
    var index = 0
    /**
     * Int.MAX_VALUE means no month name was seen.
     */
    var namedMonth = Int.MAX_VALUE
    var isIsoDate = false

    val isEmpty: Boolean get() = index == 0

    /** Adds a date component; returns false when three have already been given. */
    fun add(n: Int): Boolean {
        if (index < 3) {
            comp[index++] = n
            return true
        }
        return false
    }

    /**
     * Writes the composed date into [out] (`[y, m0, d]`). Missing
     * components are filled with 1. Returns false when the month or day
     * is out of range.
     */
    fun write(out: DoubleArray): Boolean {
        if (index < 1) return false
        // Padding sets index to 3, so the index == 3 tests below are always true after this point.
        while (index < 3) comp[index++] = 1

        var year = 0
        val month: Int
        val day: Int
        if (namedMonth == Int.MAX_VALUE) {
            // Numeric date: month-day-year unless ISO or the first part
            // cannot be a day, in which case year-month-day.
            if (!isIsoDate && (index != 3 || isDay(comp[0]))) {
                month = comp[0]; day = comp[1]
                if (index == 3) year = comp[2]
            } else {
                year = comp[0]; month = comp[1]; day = comp[2]
            }
        } else {
            // Month given by name: day and year follow in either order.
            month = namedMonth
            if (index == 1) {
                day = comp[0]
            } else {
                // After a named month, a first number that cannot be a day is the year: "Jan 2020
                // 5" gives year 2020 and day 5.
                if (!isDay(comp[0])) {
                    year = comp[0]; day = comp[1]
                } else {
                    day = comp[0]; year = comp[1]
                }
            }
        }
        val fullYear = if (isIsoDate) year else when {
            // Two-digit years map to 1950..2049.
            between(year, 0, 49) -> year + 2000       // NOSONAR S109
            between(year, 50, 99) -> year + 1900  // NOSONAR S109
            else -> year
        }
        if (isMonth(month) && isDay(day)) {
            out[0] = fullYear.toDouble()
            // The stored month is zero-based, so March (3) is written as 2.
            out[1] = (month - 1).toDouble()
            out[2] = day.toDouble()
            return true
        }
        return false
    }
}
