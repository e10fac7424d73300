package pele.diagrams.common

import pele.js.JsRegExp

/**
 * Sticky flag: matches only at lastIndex. Group 1 captures the `{` of a block form; the one-line
 * form stops before a `%%` comment.
 */
private val RE_HEAD = JsRegExp("[\\t ]*accDescr(?:[\\t ]*:(?:[^\\n\\r]*?(?=%%)|[^\\n\\r]*)|\\s*({))", "y")

private fun scanner(): (String, Int, Int) -> Int {
    // Set once a `{` block has no closing `}`; later block heads then no longer match.
    var unclosed = false
    // Returns the end offset of the token, or -1 when nothing matches at `at`.
    return { src, at, _ ->
        RE_HEAD.lastIndex = at
        val m = RE_HEAD.exec(src)
        val end = if (m == null) -1 else RE_HEAD.lastIndex
        if (m == null) -1
        else if (m.get(1) == null) end
        else if (unclosed) -1
        else {
            // A block runs to the first `}` after the brace; nested braces are not counted.
            val close = src.indexOf('}', end)
            unclosed = close == -1
            // close is -1 when unclosed, so close + 1 is 0 and the block yields no match.
            if (close + 1 != 0) close + 1 else -1
        }
    }
}

/** Accessibility description token: `accDescr: text` on one line, or an `accDescr { … }` block
 *  that runs up to the closing `}`. */
fun accDescr(name: String = "ACC_DESCR"): TokenType =
    ACC_DESCR.copy(name = name, scanner = ::scanner)
