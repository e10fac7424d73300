/*
 * Splits the source into three parallel lists of token type, start offset and end offset. Each
 * token begins where the previous one ended. The lists close with EOF and then code 0, both at the
 * source length. A whitespace run becomes NL, SPACELINE or SPACELIST depending on where its line
 * breaks fall, and text at a token start becomes the keyword or a TEXT line.
 */
package pele.diagrams.ishikawa

import pele.js.charCodeAt
import pele.util.isSpace
import pele.util.isWord

val TOKEN_NAMES = listOf("\$end", "EOF", "SPACELINE", "NL", "ISHIKAWA", "SPACELIST", "TEXT")

// Length of a case-insensitive "ishikawa-beta" or "ishikawa" keyword at `at`, or 0.
private fun keyword(src: String, at: Int): Int {
    val word = "ishikawa-beta"
    var k = 0
    while (k < 13) {
        val c = src.charCodeAt(at + k)
        val w = word.charCodeAt(k)
        // Adding 32 maps an ASCII capital to its lowercase code, so "ISHIKAWA" also matches.
        if (c != w && !(c + 32 == w && c in 65..90)) break
        k++
    }
    // The long form needs a non-word character after it; otherwise a matched "ishikawa" prefix
    // with a non-word character at offset 8 gives 8.
    if (k == 13 && !src.charCodeAt(at + 13).isWord()) return 13
    if (k >= 8 && !src.charCodeAt(at + 8).isWord()) return 8
    return 0
}

fun tokenize(src: String): Tokens {
    val types = ArrayList<Int>()
    val starts = ArrayList<Int>()
    val ends = ArrayList<Int>()
    val n = src.length
    var i = 0
    while (i < n) {
        var j = i
        var lastBreak = -1
        while (j < n && src.charCodeAt(j).isSpace()) {
            if (src.charCodeAt(j) == 0x0A) lastBreak = j
            j++
        }
        val type: Int
        var end: Int
        when {
            src.charCodeAt(j) == 0x25 && src.charCodeAt(j + 1) == 0x25 -> {
                // "%%" comment up to the line break, lexed as SPACELINE
                type = 2; end = j + 2
                while (end < n) {
                    val c = src.charCodeAt(end)
                    if (c == 0x0A || c == 0x0D || c == 0x2028 || c == 0x2029) break
                    end++
                }
            }
            j == i -> {
                val length = keyword(src, i)
                if (length > 0) {
                    type = 4; end = i + length // ISHIKAWA
                } else {
                    type = 6 // TEXT
                    end = src.indexOf('\n', i).let { if (it == -1) n else it }
                }
            }
            // For "  \n  x" at 0, the last break is at 2, so SPACELINE covers [0,3); the indent
            // [3,5) then becomes a separate SPACELIST.
            lastBreak > i -> { type = 2; end = lastBreak + 1 } // SPACELINE
            lastBreak == i -> { type = 3; end = i + 1 } // NL
            else -> { type = 5; end = j } // SPACELIST
        }
        types.add(type); starts.add(i); ends.add(end)
        i = end
    }
    types.add(1); types.add(0)
    starts.add(n); starts.add(n)
    ends.add(n); ends.add(n)
    return Tokens(types, starts, ends)
}
