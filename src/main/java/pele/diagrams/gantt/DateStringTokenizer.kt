package pele.diagrams.gantt

/** A keyword row from a word of up to three letters. */
private fun keyword(word: String, type: Int, value: Int) =
    Keyword(word.getOrNull(0)?.code ?: 0, word.getOrNull(1)?.code ?: 0, word.getOrNull(2)?.code ?: 0, type, value)

/**
 * The words a date string may contain: month names (type 1), time zone names with their offset in
 * hours (type 2), the ISO time separator `t` (type 3) and `am`/`pm` with their hour offset
 * (type 4).
 */
private val KEYWORDS: List<Keyword> =
    listOf("jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec")
        .mapIndexed { i, month -> keyword(month, 1, i + 1) } +
        listOf(
            keyword("am", 4, 0), keyword("pm", 4, 12),
            keyword("ut", 2, 0), keyword("utc", 2, 0), keyword("z", 2, 0), keyword("gmt", 2, 0),
            keyword("cdt", 2, -5), keyword("cst", 2, -6), keyword("edt", 2, -4), keyword("est", 2, -5),
            keyword("mdt", 2, -6), keyword("mst", 2, -7), keyword("pdt", 2, -7), keyword("pst", 2, -8),
            keyword("t", 3, 0),
        )

/** A number token of [length] characters with the value [n]. */
private fun number(n: Int, length: Int) = DateToken(-4, length, n)

/** A one-character symbol token. */
private fun symbol(c: Char) = DateToken(-3, 1, c.code)

/**
 * Tokenizer for free-text date expressions: pulls [DateToken]s from an
 * [InputReader] with one-token lookahead.
 *
 * Keywords are matched by their first three letters against [KEYWORDS];
 * a word longer than three letters only matches keywords of type 1.
 * Runs of white space are one token. Parenthesized text and any other
 * single character yield [DateToken.UNKNOWN].
 */
internal class DateStringTokenizer(private val input: InputReader) {
    /**
     * The lookahead token is scanned at construction, so peek works before the first call to next.
     */
    private var nextToken: DateToken = scan()

    /** Consumes and returns the current token, scanning the next one. */
    fun next(): DateToken {
        val token = nextToken
        nextToken = scan()
        return token
    }

    /** Returns the current token without consuming it. */
    fun peek(): DateToken = nextToken

    /**
     * Consumes the current token if it is the symbol [c]. Returns true
     * if a token was consumed.
     */
    fun skipSymbol(c: Char): Boolean {
        if (nextToken.isSymbol(c)) {
            nextToken = scan()
            return true
        }
        return false
    }

    /** Matches the first three code units of a word against [KEYWORDS]. */
    private fun lookup(pre: IntArray, len: Int): Keyword? =
        KEYWORDS.firstOrNull {
            // A word longer than three letters still matches on its first three letters, but only
            // against type 1 keywords; shorter words match any type.
            pre[0] == it.a && pre[1] == it.b && pre[2] == it.c && (len <= 3 || it.type == 1)
        }

    /** Scans and returns the next token (or [DateToken.END] at the end). */
    private fun scan(): DateToken {
        val pre = input.position()
        when {
            input.isEnd() -> return DateToken.END
            input.isAsciiDigit() -> {
                val n = input.readUnsignedNumeral()
                // The token length is the count of consumed characters, so leading zeros count,
                // for example "007" has length 3.
                return number(n, input.position() - pre)
            }
            input.skip(':') -> return symbol(':')
            input.skip('-') -> return symbol('-')
            input.skip('+') -> return symbol('+')
            input.skip('.') -> return symbol('.')
            input.skip(')') -> return symbol(')')
            // White space is excluded here so that characters at or above the alphabetic range
            // that are spaces fall through to the white-space branch.
            input.isAsciiAlphaOrAbove() && !input.isWhiteSpaceChar() -> {
                val buffer = IntArray(3)
                val length = input.readWord(buffer)
                val keyword = lookup(buffer, length)
                return DateToken(keyword?.type ?: 0, length, keyword?.value ?: 0)
            }
            // -2 marks a white-space token
            input.skipWhiteSpace() -> return DateToken(-2, input.position() - pre, 0)
            // Unmatched single characters are consumed so that scanning always advances and cannot
            // loop on the same position.
            input.skipParentheses() -> return DateToken.UNKNOWN
            else -> input.next()
        }
        return DateToken.UNKNOWN
    }
}
