/*
 * A one-character lookahead cursor over a string, where ch holds the current character code and
 * becomes 0 past the end. The scanning helpers test ch and advance with next(), consuming only
 * characters they accept.
 */
package pele.diagrams.gantt

import pele.js.isJsWhitespace

/** Tiny lookahead reader over the input buffer. */
internal class InputReader(private val buffer: String) {
    private var index = 0
    private var ch = 0

    /**
     * Loads the first character so ch is valid before any call, which leaves index one past the
     * current character.
     */
    init {
        next()
    }

    fun position(): Int = index

    fun next() {
        ch = if (index < buffer.length) buffer[index].code else 0
        index++
    }

    fun isAsciiDigit(): Boolean = ch in 48..57

    fun isAsciiAlphaOrAbove(): Boolean = ch >= 65

    /**
     * Excludes the line and paragraph separators U+2028 and U+2029.
     */
    fun isWhiteSpaceChar(): Boolean = isJsWhitespace(ch.toChar()) && ch !in 0x2028..0x2029

    fun isEnd(): Boolean = ch == 0

    fun readUnsignedNumeral(): Int {
        var n = 0
        var i = 0
        // Only the first nine significant digits count, so the value fits in an Int:
        // "0012345678901" gives 123456789 and still consumes every digit.
        while (ch == 48) next() // skip leading zeros
        while (isAsciiDigit()) {
            if (i < 9) {
                n = n * 10 + ch - 48
            } // prevent overflow, limit pos less than 10
            i++
            next()
        }
        return n
    }

    fun readWord(prefix: IntArray): Int {
        var len = 0
        while (isAsciiAlphaOrAbove() && !isWhiteSpaceChar()) {
            // Setting bit 32 lowercases ASCII letters, for example 'M' (77) becomes 'm' (109);
            // unused slots are zeroed afterwards.
            if (len < prefix.size) prefix[len] = ch or 32
            next()
            len++
        }
        for (i in len until prefix.size) prefix[i] = 0
        return len
    }

    fun skip(c: Char): Boolean {
        if (ch == c.code) {
            next()
            return true
        }
        return false
    }

    fun skipWhiteSpace(): Boolean {
        if (isWhiteSpaceChar()) {
            next()
            return true
        }
        return false
    }

    /**
     * Counts nested brackets up to the matching ')' or the end: "(a(b))c" stops on 'c'.
     */
    fun skipParentheses(): Boolean {
        if (ch != 40) return false
        var balance = 0
        do {
            when {
                ch == 41 -> balance-- // ')'
                ch == 40 -> balance++ // '('
            }
            next()
        } while (balance > 0 && ch != 0)
        return true
    }
}
