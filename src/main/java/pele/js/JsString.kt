package pele.js

import kotlin.math.max
import kotlin.math.min

// JavaScript String methods over UTF-16 units. Each is offered both as an extension (`s.jsTrim()`)
// and as a plain function (`jsTrim(s)`); the plain forms carry an `…Of` JVM name so the two do not
// clash.

/** JS WhiteSpace or LineTerminator: what `trim` strips and `\s` matches. */
fun isJsWhitespace(c: Char): Boolean = when (c) {
    '\t', '\n', '\u000B', '\u000C', '\r', ' ', '\u00A0', '\u1680', '\u2028', '\u2029', '\u202F', '\u205F',
    '\u3000', '\uFEFF' -> true
    else -> c in '\u2000'..'\u200A'
}

/** A relative index as `slice` reads it: negative counts from the end, then clamped to 0..[len]. */
private fun relative(i: Int, len: Int): Int = if (i < 0) max(0, len + i) else min(i, len)

/** `String.prototype.slice`: negative indices count from the end; `start >= end` gives "". */
fun String.jsSlice(start: Int, end: Int = length): String {
    val from = relative(start, length)
    val to = relative(end, length)
    return if (from >= to) "" else substring(from, to)
}

@JvmName("jsSliceOf")
fun jsSlice(s: String, start: Int, end: Int = s.length): String = s.jsSlice(start, end)

/** `String.prototype.substring`: both ends clamped to 0..length, swapped when start > end. */
fun String.jsSubstring(start: Int, end: Int = length): String {
    val a = start.coerceIn(0, length)
    val b = end.coerceIn(0, length)
    return if (a <= b) substring(a, b) else substring(b, a)
}

@JvmName("jsSubstringOf")
fun jsSubstring(s: String, start: Int, end: Int = s.length): String = s.jsSubstring(start, end)

/** `String.prototype.trim` with the JS whitespace set (see [isJsWhitespace]). */
fun String.jsTrim(): String = trim(::isJsWhitespace)

@JvmName("jsTrimOf")
fun jsTrim(s: String): String = s.jsTrim()

/** `String.prototype.trimStart`. */
fun String.jsTrimStart(): String = trimStart(::isJsWhitespace)

@JvmName("jsTrimStartOf")
fun jsTrimStart(s: String): String = s.jsTrimStart()

/** `String.prototype.trimEnd`. */
fun String.jsTrimEnd(): String = trimEnd(::isJsWhitespace)

@JvmName("jsTrimEndOf")
fun jsTrimEnd(s: String): String = s.jsTrimEnd()

/**
 * `String.prototype.charCodeAt`, except that an index out of range (negative or past the end)
 * gives -1 instead of NaN, a code no character predicate accepts and no comparison matches.
 */
fun String.charCodeAt(i: Int): Int = if (i < 0 || i >= length) -1 else this[i].code

@JvmName("charCodeAtOf")
fun charCodeAt(s: String, i: Int): Int = s.charCodeAt(i)

/** `String.prototype.codePointAt`: a surrogate pair gives its code point; -1 out of range. */
fun jsCodePointAt(s: String, i: Int): Int {
    if (i < 0 || i >= s.length) return -1
    val c = s[i]
    if (c.isHighSurrogate() && i + 1 < s.length && s[i + 1].isLowSurrogate()) return Character.toCodePoint(c, s[i + 1])
    return c.code
}

/** `String.prototype.at`: a negative index counts from the end; out of range gives null. */
fun at(s: String, index: Int): String? {
    val i = if (index < 0) s.length + index else index
    return if (i < 0 || i >= s.length) null else s[i].toString()
}

/** `String.fromCharCode` for one code: the low 16 bits give one UTF-16 unit. */
fun fromCharCode(code: Int): String = (code and 0xFFFF).toChar().toString()

/** `String.fromCharCode` for several codes, each cut to 16 bits. */
fun fromCharCode(codes: IntArray): String {
    val out = CharArray(codes.size)
    for (k in codes.indices) out[k] = (codes[k] and 0xFFFF).toChar()
    return String(out)
}

/** `String.fromCodePoint`: code points above U+FFFF become surrogate pairs; an invalid one throws. */
fun fromCodePoint(codes: IntArray): String {
    val sb = StringBuilder(codes.size)
    for (cp in codes) {
        if (cp < 0 || cp > 0x10FFFF) throw IllegalArgumentException("Invalid code point $cp")
        sb.appendCodePoint(cp)
    }
    return sb.toString()
}

/** `Array.from(s)`: one string per code point; a lone surrogate is an element of its own. */
fun String.toCodePointStrings(): List<String> {
    val out = ArrayList<String>(length)
    var i = 0
    while (i < length) {
        val n = if (this[i].isHighSurrogate() && i + 1 < length && this[i + 1].isLowSurrogate()) 2 else 1
        out.add(substring(i, i + n))
        i += n
    }
    return out
}

@JvmName("toCodePointStringsOf")
fun toCodePointStrings(s: String): List<String> = s.toCodePointStrings()

/**
 * `String.prototype.split` with a string separator: "" splits into UTF-16 units (none for an empty
 * string), and an empty input gives `[""]` for any other separator.
 */
fun String.jsSplit(separator: String): List<String> {
    if (separator.isEmpty()) return map { it.toString() }
    val out = ArrayList<String>()
    var last = 0
    while (true) {
        val k = indexOf(separator, last)
        if (k < 0) break
        out.add(substring(last, k))
        last = k + separator.length
    }
    out.add(substring(last))
    return out
}

@JvmName("jsSplitOf")
fun jsSplit(s: String, separator: String): List<String> = s.jsSplit(separator)

/**
 * `String.prototype.replace` with a string pattern: only the first occurrence is replaced, and
 * `$` patterns in [replacement] are expanded as for a match without groups.
 */
fun String.jsReplace(pattern: String, replacement: String): String {
    val k = indexOf(pattern)
    if (k < 0) return this
    val with = if (replacement.contains('$')) expandReplacement(replacement, this, k, listOf(pattern)) else replacement
    return substring(0, k) + with + substring(k + pattern.length)
}

@JvmName("jsReplaceOf")
fun jsReplace(s: String, pattern: String, replacement: String): String = s.jsReplace(pattern, replacement)

/**
 * `String.prototype.replaceAll` with a string pattern: every occurrence, found left to right
 * without overlap (an empty pattern matches before each unit and at the end).
 */
fun String.jsReplaceAll(pattern: String, replacement: String): String {
    val step = max(1, pattern.length)
    var k = indexOf(pattern)
    if (k < 0) return this
    val dollar = replacement.contains('$')
    val sb = StringBuilder(length)
    var last = 0
    while (k >= 0) {
        sb.append(this, last, k)
        sb.append(if (dollar) expandReplacement(replacement, this, k, listOf(pattern)) else replacement)
        last = k + pattern.length
        k = if (k + step > length) -1 else indexOf(pattern, k + step)
    }
    sb.append(this, last, length)
    return sb.toString()
}

@JvmName("jsReplaceAllOf")
fun jsReplaceAll(s: String, pattern: String, replacement: String): String = s.jsReplaceAll(pattern, replacement)

/** `String.prototype.padStart`: [fill] repeated and cut to reach [length]; no change if long enough. */
fun String.jsPadStart(length: Int, fill: String = " "): String {
    if (length <= this.length || fill.isEmpty()) return this
    val need = length - this.length
    val sb = StringBuilder(length)
    while (sb.length < need) sb.append(fill)
    sb.setLength(need)
    return sb.append(this).toString()
}
