package pele.util

import pele.js.isJsWhitespace

// Character tests on a UTF-16 unit given as an Int, as `charCodeAt` returns it. Each is false for
// -1, the code `charCodeAt` gives out of range, so scans may run past the end without a bound.
// The receiver forms (`c.isSpace()`) carry an `…Code` JVM name so they do not clash with the plain
// ones.

/** JS `\s`: tab, line feed, vertical tab, form feed, carriage return, space and the Unicode spaces. */
fun isSpace(c: Int): Boolean = c in 0..0xFFFF && isJsWhitespace(c.toChar())

/**
 * Both forms share the range check: toChar keeps only the low 16 bits, so without it 0x10020 would
 * read as a space.
 */
@JvmName("isSpaceCode")
fun Int.isSpace(): Boolean = isSpace(this)

/** JS `\w`: `[A-Za-z0-9_]`. */
fun isWord(c: Int): Boolean = isLetter(c) || isDigit(c) || c == '_'.code

/**
 * ASCII only: a letter such as é is not a word character here.
 */
@JvmName("isWordCode")
fun Int.isWord(): Boolean = isWord(this)

/** `[0-9]`. */
fun isDigit(c: Int): Boolean = c in '0'.code..'9'.code

@JvmName("isDigitCode")
fun Int.isDigit(): Boolean = isDigit(this)

/** `[0-9A-Fa-f]`. */
fun isHex(c: Int): Boolean = isDigit(c) || c in 'A'.code..'F'.code || c in 'a'.code..'f'.code

/** [isHex] on a char. */
fun Char.isHex(): Boolean = isHex(code)

/** ASCII letters `[A-Za-z]`; other letters go through [isUnicodeLetter]. */
fun isLetter(c: Int): Boolean = c in 'A'.code..'Z'.code || c in 'a'.code..'z'.code

/** A line feed or a carriage return. */
fun isLineEnd(c: Int): Boolean = c == '\n'.code || c == '\r'.code

/** A space or a tab. */
fun isBlank(c: Int): Boolean = c == ' '.code || c == '\t'.code

/**
 * Narrower than isSpace: line ends, form feed and the Unicode spaces are not blanks.
 */
@JvmName("isBlankCode")
fun Int.isBlank(): Boolean = isBlank(this)
