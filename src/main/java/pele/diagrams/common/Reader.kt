package pele.diagrams.common

import pele.js.jsSlice
import pele.js.jsTrim
import pele.syntaxError

/** The token cursor a hand-written grammar consumer reads through. */
class Reader(val tokens: Tokens, val types: List<TokenType>, val diagram: String) {
    /** Index of the current token. */
    var i: Int = 0

    val kinds: List<Int> = tokens.kinds

    /**
     * Past the last token this yields UNDEFINED_KIND, so reading ahead needs no bounds check.
     */
    val kind: Int get() = kinds.getOrElse(i) { UNDEFINED_KIND }

    /** The text of token [index] (default the current one). */
    fun text(index: Int = i): String = jsSlice(tokens.src, tokens.starts[index], tokens.ends[index])

    /** Consume the current token and return its text. */
    fun take(): String = text(i++)

    /** Consume the current token if it is of [kind]; report whether it was. */
    fun accept(kind: Int): Boolean {
        if (this.kind != kind) return false
        i++
        return true
    }

    /** Consume the current token, which must be of [kind], returning its text. */
    fun expect(kind: Int): String {
        // types is indexed by kind to name the expected token.
        if (this.kind != kind) fail("token of type '${types[kind].name}'")
        return take()
    }

    /** Reject the input at the current token, naming what was [expected] and what was found. */
    fun fail(expected: String): Nothing {
        // kind -1 marks the end of input
        val found = if (kind == -1) "end of input" else "`${text()}`"
        val src = tokens.src
        val starts = tokens.starts
        val ends = tokens.ends
        var at = starts[i]
        // At the end of input, point at the end of the last non-blank token.
        if (kind == -1) {
            var j = i
            // Skip tokens whose text is only whitespace, so an error after trailing blank lines
            // points just past the last visible text.
            while (j > 0 && jsTrim(jsSlice(src, starts[j - 1], ends[j - 1])).isEmpty()) j--
            if (j > 0) at = ends[j - 1]
        }
        throw syntaxError(diagram, src, at, "Expecting $expected but found $found.")
    }

    companion object {
        /** The kind reported for a position past the last token. */
        const val UNDEFINED_KIND = Int.MIN_VALUE
    }
}
