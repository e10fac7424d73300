/*
 * Splits quadrant chart source into parallel lists of token types, texts and start offsets, using
 * a state machine. State 0 matches keywords, points, strings, words and single characters. Nested
 * states for titles, descriptions, strings, class names and coordinates are entered with push and
 * left with pop, which restores the saved state. A dead end adds one error token and stops;
 * otherwise a closing token for states 0 to 5 and then an end-of-input token follow.
 */
package pele.diagrams.quadrant

import pele.diagrams.common.wordAt
import pele.js.charCodeAt
import pele.js.jsSlice
import pele.util.isDigit
import pele.util.isLetter
import pele.util.isLineEnd
import pele.util.isSpace
import pele.util.isWord

// Token emitted where a line-scoped state ends, indexed by the lexer state.
private val AT_END = intArrayOf(41, 4, 6, 8, 9, 19)

/**
 * Token type for each ASCII character that is a token by itself; zero means none, so the lexer
 * stops there. Space, tab, vertical tab and form feed share one type.
 */
@Suppress("MagicNumber")
private val SINGLE = IntArray(128).also { a ->
    listOf(
        ":" to 27, "+" to 28, "," to 29, "=" to 30, "*" to 31, "#" to 32, "_" to 33,
        "." to 34, "&" to 35, "-" to 36, " \t\u000b\u000c" to 38, ";" to 39, "!\$%'`?\\/" to 40,
    ).forEach { (chars, type) -> for (ch in chars) a[ch.code] = type }
}

/** Splits a quadrant chart source into [Tokens]; an unlexable position ends the list with an error token. */
@Suppress("CyclomaticComplexMethod", "NestedBlockDepth")
fun tokenize(src: String): Tokens {
    val n = src.length
    val types = ArrayList<Int>()
    val texts = ArrayList<String>()
    val starts = ArrayList<Int>()
    val stack = ArrayList<Int>()
    var state = 0
    var p = 0
    // Memoised space, dash and whitespace runs, so rescans from the same position stay linear.
    var spaceFrom = 0
    var spaceTo = 0
    var dashFrom = 0
    var dashTo = 0
    var wsFrom = 0
    var wsTo = 0
    var gapFrom = 0
    var gapTo = 0

    // Appends one token and moves p to its end, so every emit also advances the scan.
    fun emit(type: Int, s: Int, e: Int) {
        types.add(type); texts.add(src.jsSlice(s, e)); starts.add(s); p = e
    }
    fun push(s: Int) {
        stack.add(state); state = s
    }
    fun pop() {
        if (stack.size > 0) state = stack.removeAt(stack.size - 1)
    }
    fun lineEnd(q: Int): Int {
        val e = src.indexOf('\n', q)
        return if (e == -1) n else e
    }
    fun spaces(q0: Int): Int {
        var q = q0
        while (src.charCodeAt(q) == 32) q++
        return q
    }
    // Skips whitespace, stopping at the end of the source.
    fun run(q0: Int): Int {
        var q = q0
        while (q < n && isSpace(src.charCodeAt(q))) q++
        return q
    }
    // A coordinate: `1`, or `0` optionally followed by one separator and digits; `-1` when neither.
    fun coordinate(q: Int): Int {
        val c = src.charCodeAt(q)
        if (c == 49) return q + 1
        if (c != 48) return -1
        var e = q + 1
        // A separator counts only if it is not a line end and a digit follows it. So `0.25`
        // returns q + 4, `0,` returns q + 1, and `1.5` returns q + 1.
        if (e < n && !isLineEnd(src.charCodeAt(e)) && isDigit(src.charCodeAt(e + 1))) {
            e += 2
            while (isDigit(src.charCodeAt(e))) e++
        }
        return e
    }

    // Each branch either continues after advancing p or changing state, or breaks out of the loop,
    // leaving p at the failure offset.
    while (p < n) {
        val c = src.charCodeAt(p)
        val d = src.charCodeAt(p + 1)
        when (state) {
            1, 2, 3 -> {                                  // title / accTitle / accDescr line
                // The rest of the line becomes one token typed by AT_END. After plain title, its
                // text keeps the leading spaces, since p stops right after the keyword.
                emit(AT_END[state], p, lineEnd(p)); pop(); continue
            }
            4 -> {                                        // accDescr block {...}
                // The closing brace is consumed without a token. With no brace, the text runs to
                // the end while state 4 stays active, so an empty end token of the same type
                // follows it.
                if (c == 125) {
                    p++; pop(); continue
                }
                val e = src.indexOf('}', p)
                emit(9, p, if (e == -1) n else e); continue
            }
            5 -> {                                        // "..."
                if (c == 34) {
                    p++; pop(); continue
                }
                val e = src.indexOf('"', p)
                emit(19, p, if (e == -1) n else e); continue
            }
            6 -> {                                        // "`...`"
                // Only a backtick followed by a quote closes the string. A lone backtick or quote
                // stops the lexer.
                if (c == 96 && d == 34) {
                    p += 2; pop(); continue
                }
                if (c == 96 || c == 34) break
                var e = p + 1
                while (e < n && src.charCodeAt(e) != 96 && src.charCodeAt(e) != 34) e++
                emit(18, p, e); continue
            }
            7 -> {                                        // class name after `:::`
                if (isWord(c)) {
                    var e = p + 1
                    while (isWord(src.charCodeAt(e))) e++
                    emit(20, p, e); pop(); continue
                }
                break
            }
            8 -> {                                        // inside a point `[x, y]`
                // Trace of `[0.3, 0.7]`: 0.3 is emitted and 9 is pushed over 8. State 9 takes the
                // comma and sets 10 in place. State 10 emits 0.7 and pops back to 8, which finds
                // `]`, skips trailing spaces and pops.
                val e = coordinate(p)
                if (e != -1) {                            // x coordinate
                    emit(22, p, e); push(9); continue
                }
                val k = run(p)                            // `]` ends the point, whitespace skipped
                if (src.charCodeAt(k) != 93) break
                p = spaces(k + 1); pop(); continue
            }
            9 -> {                                        // after x: `,` continues
                val k = run(p)
                if (src.charCodeAt(k) != 44) break
                p = run(k + 1); state = 10; continue
            }
            10 -> {                                       // y coordinate
                val e = coordinate(p)
                if (e == -1) break
                emit(23, p, e); pop(); continue
            }
            else -> {
                if (c == 37 && d == 37) {                 // `%%…` swallows the rest of the line
                    p = lineEnd(p + 2); continue
                }
                when (c) {
                    10, 13 -> {
                        // Consecutive \n and \r characters become a single token.
                        var e = p + 1
                        while (src.charCodeAt(e) == 10 || src.charCodeAt(e) == 13) e++
                        emit(2, p, e); continue
                    }
                }
                // Setting bit 0x20 folds ASCII upper-case letters, so the first-character checks
                // accept either case.
                val lower = c or 0x20
                if (lower == 116 && wordAt(src, p, "title") && !isWord(src.charCodeAt(p + 5))) {
                    emit(3, p, p + 5); push(1); continue
                }
                // Both `descr` and `title` have five letters, so p + 8 is just past the keyword. A
                // colon opens a line-scoped state whose token includes the whitespace after it. A
                // brace, allowed only after accDescr, enters state 4 without a token.
                if (lower == 97 && wordAt(src, p, "acc")) {
                    val descr = wordAt(src, p + 3, "descr")
                    if (descr || wordAt(src, p + 3, "title")) {
                        val k = run(p + 8)
                        val after = src.charCodeAt(k)
                        if (after == 58) {
                            emit(if (descr) 7 else 5, p, run(k + 1))
                            push(if (descr) 3 else 2); continue
                        }
                        if (after == 123 && descr) {
                            p = run(k + 1); push(4); continue
                        }
                    }
                }
                var j = p
                // The keyword tokens below start at p, so leading spaces join them. When no
                // keyword follows, the spaces are emitted singly, and the cached run end lets each
                // later position reuse spaceTo instead of rescanning.
                if (c == 32) {                            // spaces before an axis or quadrant keyword
                    if (p < spaceFrom || p >= spaceTo) {
                        spaceFrom = p; spaceTo = spaces(p)
                    }
                    j = spaceTo
                }
                val d2 = src.charCodeAt(j)
                val dl = d2 or 0x20
                var ax = false
                when {
                    dl == 120 && wordAt(src, j, "x-axis") -> { ax = true; emit(10, p, spaces(j + 6)) }
                    dl == 121 && wordAt(src, j, "y-axis") -> { ax = true; emit(11, p, spaces(j + 6)) }
                    // Two or more dashes followed by `>` form one arrow token, including the
                    // trailing spaces. A single `->` falls through, and `-` becomes a
                    // one-character token.
                    d2 == 45 -> {
                        if (j < dashFrom || j >= dashTo) {
                            dashFrom = j; dashTo = j
                            while (src.charCodeAt(dashTo) == 45) dashTo++
                        }
                        if (dashTo - j >= 2 && src.charCodeAt(dashTo) == 62) {
                            ax = true; emit(12, p, spaces(dashTo + 1))
                        }
                    }
                }
                if (ax) continue
                // `quadrant-1` to `quadrant-4`, and `quadrantChart`.
                if (dl == 113 && wordAt(src, j, "quadrant")) {
                    // Here q is the digit's code, so `quadrant-3` gives type 13 + 51 - 49 = 15.
                    // Digits outside 1 to 4 fall through.
                    val q = src.charCodeAt(j + 9)
                    if (src.charCodeAt(j + 8) == 45 && q in 49..52) {
                        emit(13 + q - 49, p, spaces(j + 10)); continue
                    }
                    if (wordAt(src, j + 8, "chart")) {
                        emit(24, p, spaces(j + 13)); continue
                    }
                }
                if (lower == 99 && wordAt(src, p, "classdef") && !isWord(src.charCodeAt(p + 8))) {
                    emit(17, p, p + 8); continue
                }
                if (c == 34) {                            // `"` opens a string, "` a markdown string
                    if (d == 96) {
                        p += 2; push(6)
                    } else {
                        p++; push(5)
                    }
                    continue
                }
                if (c == 58 && d == 58 && src.charCodeAt(p + 2) == 58) {   // `:::`
                    p += 3; push(7); continue
                }
                // The point opener token spans from p through the whitespace after `[`, for
                // example ` : [ `. The ws and gap caches keep repeated tries over one whitespace
                // run linear.
                if (c == 58 || isSpace(c)) {              // point: optional whitespace, `:`, whitespace, `[`
                    var k = p
                    if (c != 58) {
                        if (p < wsFrom || p >= wsTo) {
                            wsFrom = p; wsTo = run(p)
                        }
                        k = wsTo
                    }
                    if (src.charCodeAt(k) == 58) {
                        if (k + 1 < gapFrom || k + 1 >= gapTo) {
                            gapFrom = k + 1; gapTo = run(k + 1)
                        }
                        if (src.charCodeAt(gapTo) == 91) {
                            emit(21, p, run(gapTo + 1)); push(8); continue
                        }
                    }
                }
                if (isLetter(c)) {
                    var e = p + 1
                    while (isLetter(src.charCodeAt(e))) e++
                    emit(25, p, e); continue
                }
                if (c >= 128) {
                    var e = p + 1
                    while (src.charCodeAt(e) >= 128) e++
                    emit(26, p, e); continue
                }
                if (isDigit(c)) {
                    var e = p + 1
                    while (isDigit(src.charCodeAt(e))) e++
                    emit(37, p, e); continue
                }
                val t = SINGLE[c]
                if (t != 0) {
                    emit(t, p, p + 1); continue
                }
                break
            }
        }
        break                                             // dead end
    }
    // The error token replaces the closing tokens, so the list ends with type 1 at the offset
    // where scanning stopped.
    if (p < n) {                                          // error token at the failure position
        types.add(1)
        texts.add("")
        starts.add(p)
        return Tokens(types, texts, starts)
    }
    // For example, a source ending in `title` is left in state 1 and gets type 4 here, with empty
    // text at n.
    if (state < AT_END.size) {
        types.add(AT_END[state]); texts.add(""); starts.add(n)
    }
    types.add(0)                                          // end of input
    texts.add("")
    starts.add(n)
    return Tokens(types, texts, starts)
}
