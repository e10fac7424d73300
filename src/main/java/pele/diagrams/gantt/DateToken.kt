package pele.diagrams.gantt

/**
 * A lexical token extracted by [DateStringTokenizer].
 *
 * [tag] is a token category: a non-negative keyword type, or one of the
 * markers -1 (end), -2 (white space), -3 (symbol), -4 (number),
 * -5 (unknown) and -6 (invalid).
 * [length] is the number of characters the token consumed, [value] the
 * payload of numbers, symbols and keywords.
 */
internal class DateToken(val tag: Int, val length: Int, val value: Int) {
    val isInvalid get() = tag == -6
    val isNumber get() = tag == -4
    val isEndOfInput get() = tag == -1
    val isWhiteSpace get() = tag == -2
    val isKeyword get() = tag >= 0

    /** Whether this is a number token of exactly [n] digits. */
    fun isFixedLengthNumber(n: Int): Boolean = isNumber && length == n

    /** Whether this is the symbol `-` or `+`. */
    val isAsciiSign: Boolean get() = tag == -3 && (value == '-'.code || value == '+'.code)
    fun isSymbol(c: Char) =  (tag == -3) && (value == c.code)
    fun isKeywordType(type: Int) = tag == type
    fun isKeywordZ() = isKeywordType(2) && length == 1

    /**
     * The sign of a symbol token: +1 for `+`, -1 for `-`.
     * Only meaningful when [isAsciiSign] is true.
     */
    fun asciiSign(): Int = ','.code - value

    companion object {
        /** Returned at end of input. */
        val END: DateToken = DateToken(-1, 0, 0)

        /** Returned for unrecognized input. */
        val UNKNOWN: DateToken = DateToken(-5, 0, 0)

        /** Marks invalid input. */
        val INVALID: DateToken = DateToken(-6, 0, 0)
    }
}
