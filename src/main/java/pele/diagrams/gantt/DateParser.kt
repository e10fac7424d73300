package pele.diagrams.gantt

/*
 * `Date.parse`: the ISO date-time form first, then the legacy free-form dates
 * ("Jan 8 2024 10:00 GMT+0100", "1/8/2024", "8 January 2024 10:00 pm").
 */

/** Whether [x] lies in [lo]..[hi]. */
internal fun between(x: Int, lo: Int, hi: Int): Boolean = x in lo..hi

internal fun isMonth(x: Int): Boolean = between(x, 1, 12)

internal fun isDay(x: Int): Boolean = between(x, 1, 31)

internal fun isHour(x: Int): Boolean = between(x, 0, 23)

internal fun isHour12(x: Int): Boolean = between(x, 0, 12)

internal fun isMinute(x: Int): Boolean = between(x, 0, 59)

internal fun isSecond(x: Int): Boolean = between(x, 0, 59)

internal fun isMillisecond(x: Int): Boolean = between(x, 0, 999)

/** The number reader keeps at most this many significant digits. */
private const val MAX_SIGNIFICANT_DIGITS = 9

/** Largest time a date may hold, and the same widened by ten days for the local-offset step. */
private const val MAX_TIME = 8.64E15
private const val MAX_LOCAL_TIME = MAX_TIME + 8.64E8

/**
 * The milliseconds of a fraction token: its first three significant digits, placed by the
 * token's digit count, so ".5" is 500 and ".0123" is 12.
 */
private fun readMilliseconds(token: DateToken): Int {
    var number = token.value
    var length = token.length
    if (length < 3) {
        // Fewer than three digits: the first digit moves to the hundreds.
        if (length == 1) number *= 100 else if (length == 2) number *= 10
    } else if (length > 3) {
        // The token's value holds at most nine significant digits, so the length is capped to
        // match.
        if (length > MAX_SIGNIFICANT_DIGITS) length = MAX_SIGNIFICANT_DIGITS
        var factor = 1
        while (length > 3) {
            factor *= 10
            length--
        }
        // ".123456" has value 123456 and length 6, so it is divided by 1000, giving 123.
        number /= factor
    }
    return number
}

/**
 * Reads the ISO form `[+-yyyyyy|yyyy][-MM[-DD]][THH:mm[:ss[.sss]][Z|+-hh:mm|+-hhmm]]`. Returns
 * [DateToken.END] when the whole text was read, [DateToken.INVALID] when the time part is broken,
 * or else the first token it could not use, which the legacy reader takes over.
 */
private fun readIso(scanner: DateStringTokenizer, day: DayComposer, time: TimeComposer, tz: TimeZoneComposer): DateToken {
    // Mandatory year: six digits with a sign, or four digits.
    if (scanner.peek().isAsciiSign) {
        // The sign token is handed on, so the legacy reader sees it when the year is not ISO.
        val signToken = scanner.next()
        // The six digits are left unread, so the legacy reader sees them after the sign.
        if (!scanner.peek().isFixedLengthNumber(6)) return signToken
        val sign = signToken.asciiSign()
        val year = scanner.next().value
        // Year -000000 is not a year.
        if (sign < 0 && year == 0) return signToken
        day.add(sign * year)
    } else if (scanner.peek().isFixedLengthNumber(4)) {
        day.add(scanner.next().value)
    } else {
        // The token that is not a year is consumed and returned, and the legacy reader starts from
        // it.
        return scanner.next()
    }
    if (scanner.skipSymbol('-')) {
        // Year (and month) stay recorded in `day` when a later part fails, and the legacy reader
        // continues with them.
        if (!scanner.peek().isFixedLengthNumber(2) || !isMonth(scanner.peek().value)) return scanner.next()
        day.add(scanner.next().value)
        if (scanner.skipSymbol('-')) {
            if (!scanner.peek().isFixedLengthNumber(2) || !isDay(scanner.peek().value)) return scanner.next()
            day.add(scanner.next().value)
        }
    }
    if (!scanner.peek().isKeywordType(3)) {
        if (!scanner.peek().isEndOfInput) return scanner.next()
    } else {
        // The time part: 'T' HH ':' mm [':' ss ['.' fraction]] [zone]
        scanner.next()
        // Type 3 was the time separator; hour 24 passes here and is limited by the checks below.
        if (!scanner.peek().isFixedLengthNumber(2) || !between(scanner.peek().value, 0, 24)) return DateToken.INVALID
        // Hour 24 is allowed only when everything after it is zero.
        val hourIs24 = scanner.peek().value == 24
        time.add(scanner.next().value)
        if (!scanner.skipSymbol(':')) return DateToken.INVALID
        if (!scanner.peek().isFixedLengthNumber(2) || !isMinute(scanner.peek().value) ||
            (hourIs24 && scanner.peek().value > 0)
        ) {
            return DateToken.INVALID
        }
        time.add(scanner.next().value)
        if (scanner.skipSymbol(':')) {
            if (!scanner.peek().isFixedLengthNumber(2) || !isSecond(scanner.peek().value) ||
                (hourIs24 && scanner.peek().value > 0)
            ) {
                return DateToken.INVALID
            }
            time.add(scanner.next().value)
            if (scanner.skipSymbol('.')) {
                if (!scanner.peek().isNumber || (hourIs24 && scanner.peek().value > 0)) return DateToken.INVALID
                // Any number of fraction digits is accepted.
                time.add(readMilliseconds(scanner.next()))
            }
        }
        if (scanner.peek().isKeywordZ()) {
            scanner.next()
            tz.set(0)
        } else if (scanner.peek().isSymbol('+') || scanner.peek().isSymbol('-')) {
            // A sign token's value is its character code.
            tz.sign = if (scanner.next().value == '+'.code) 1 else -1
            if (scanner.peek().isFixedLengthNumber(4)) {
                // The hhmm form without a colon.
                val hourMinute = scanner.next().value
                // "+0530" is hour 5, minute 30.
                val hour = hourMinute / 100
                val minute = hourMinute % 100
                if (!isHour(hour) || !isMinute(minute)) return DateToken.INVALID
                tz.hour = hour
                tz.minute = minute
            } else {
                if (!scanner.peek().isFixedLengthNumber(2) || !isHour(scanner.peek().value)) return DateToken.INVALID
                tz.hour = scanner.next().value
                if (!scanner.skipSymbol(':')) return DateToken.INVALID
                if (!scanner.peek().isFixedLengthNumber(2) || !isMinute(scanner.peek().value)) return DateToken.INVALID
                tz.minute = scanner.next().value
            }
        }
        // Anything after the zone makes the whole text invalid instead of handing it to the legacy
        // reader.
        if (!scanner.peek().isEndOfInput) return DateToken.INVALID
    }
    // A date-only form without a zone is UTC; a date-time form without one is local time.
    if (tz.isEmpty() && time.isEmpty) tz.set(0)
    day.isIsoDate = true
    return DateToken.END
}

/**
 * Reads [text] into [out] (`[year, month0, day, hour, minute, second, ms]`). Returns the zone
 * offset in seconds, NaN when the text names no zone, or null when the text is not a date.
 */
private fun readDate(text: String, out: DoubleArray): Double? {
    val scanner = DateStringTokenizer(InputReader(text))
    val tz = TimeZoneComposer()
    val time = TimeComposer()
    val day = DayComposer()
    val unhandled = readIso(scanner, day, time, tz)
    if (unhandled.isInvalid) return null
    var hasReadNumber = !day.isEmpty
    // Whatever the ISO reader left is read by the legacy rules.
    var token = unhandled
    while (!token.isEndOfInput) {
        if (token.isNumber) {
            hasReadNumber = true
            val n = token.value
            if (scanner.skipSymbol(':')) {
                if (scanner.skipSymbol(':')) {
                    // "n::" is an hour with zero minutes.
                    if (!time.isEmpty) return null
                    time.add(n)
                    time.add(0)
                } else {
                    if (!time.add(n)) return null
                    if (scanner.peek().isSymbol('.')) scanner.next()
                }
            } else if (scanner.skipSymbol('.') && time.isExpecting(n)) {
                time.add(n)
                if (!scanner.peek().isNumber) return null
                val ms = readMilliseconds(scanner.next())
                if (ms < 0) return null
                time.addFinal(ms)
            } else if (tz.isExpecting(n)) {
                // A colon offset leaves tz.minute at Int.MAX_VALUE until this number supplies the
                // minutes.
                tz.minute = n
            } else if (time.isExpecting(n)) {
                time.addFinal(n)
                // The time must end at the end, a space, a Z or a sign.
                val peek = scanner.peek()
                if (!peek.isEndOfInput && !peek.isWhiteSpace && !peek.isKeywordZ() && !peek.isAsciiSign) return null
            } else {
                if (!day.add(n)) return null
                // A dash after a day part is skipped, so "8-1-2024" reads like "8 1 2024".
                scanner.skipSymbol('-')
            }
        } else if (token.isKeyword) {
            if (token.isKeywordType(4) && !time.isEmpty) {
                // An am/pm word counts only after some time has been read.
                time.hourOffset = token.value
            } else if (token.isKeywordType(1)) {
                day.namedMonth = token.value
                scanner.skipSymbol('-')
            } else if (token.isKeywordType(2) && hasReadNumber) {
                tz.set(token.value)
            } else {
                // Other words may only come before the first number, and apart from it.
                if (hasReadNumber) return null
                if (scanner.peek().isNumber) return null
            }
        } else if (token.isAsciiSign && (tz.isUTC() || !time.isEmpty)) {
            // A zone offset, after a zone name or a time: "+1", "+01", "+01:00", "+0100".
            tz.sign = token.asciiSign()
            var n = 0
            var length = 0
            if (scanner.peek().isNumber) {
                val number = scanner.next()
                length = number.length
                n = number.value
            }
            hasReadNumber = true
            if (scanner.peek().isSymbol(':')) {
                tz.hour = n
                tz.minute = Int.MAX_VALUE
            } else if (length == 1 || length == 2) {
                tz.hour = n
                tz.minute = 0
            } else if (length == 3 || length == 4) {
                tz.hour = n / 100
                tz.minute = n % 100
            } else {
                // No digits and no colon, or five or more digits, is not an offset.
                return null
            }
        } else if ((token.isAsciiSign || token.isSymbol(')')) && hasReadNumber) {
            // A stray sign or parenthesis after a number is not a date.
            return null
        }
        // Anything else, white space included, is skipped.
        token = scanner.next()
    }
    // Out-of-range or incomplete day and time parts are rejected here.
    if (!day.write(out) || !time.write(out)) return null
    return tz.write()
}

/**
 * `Date.parse(text)`: the epoch milliseconds of [text], NaN when it is not a date. A text without
 * a zone is local time, except an ISO date without a time, which is UTC.
 */
internal fun parseDate(text: String): Double {
    val out = DoubleArray(7)
    val offset = readDate(text, out) ?: return Double.NaN
    var date = makeDate(makeDay(out[0], out[1], out[2]), makeTime(out[3], out[4], out[5], out[6]))
    if (offset.isNaN()) {
        // Checked before toUtc, with ten days of slack, because the local offset still moves the
        // time.
        if (date < -MAX_LOCAL_TIME || date > MAX_LOCAL_TIME) return Double.NaN
        date = toUtc(date)
    } else {
        // The offset is in seconds: 10:00 at +01:00 becomes 09:00 UTC.
        date -= offset * 1000.0
        if (date < -MAX_TIME || date > MAX_TIME) return Double.NaN
    }
    // The final clip returns NaN for anything that ended out of range.
    return timeClip(date)
}
