/*
 * Tokenizes the source and steps through the token codes with index i. The source may open with
 * blank or comment lines before the keyword. After that, each TEXT line, optionally indented by a
 * SPACELIST, is trimmed and passed to db.addNode. Any unexpected token throws a syntax error that
 * lists the tokens it expected.
 */
package pele.diagrams.ishikawa

import pele.js.jsSlice
import pele.js.jsTrim
import pele.syntaxError

private const val STOP = "'SPACELINE', 'NL', 'EOF'"

fun parseIshikawa(src: String, db: IshikawaDb) {
    val tk = tokenize(src)
    val t = tk.types; val s = tk.starts; val e = tk.ends
    var i = 0
    fun fail(expected: String): Nothing =
        throw syntaxError("ishikawa", src, s[i], "Expecting $expected, got '${TOKEN_NAMES[t[i]]}'")

    // Token codes index TOKEN_NAMES: 1 EOF, 2 SPACELINE, 3 NL, 4 ISHIKAWA, 5 SPACELIST, 6 TEXT
    if (t[i] == 2) {
        i++; while (t[i] == 2 || t[i] == 3) i++
        if (t[i] != 4) fail("'SPACELINE', 'NL', 'ISHIKAWA'")
    } else if (t[i] != 4) fail("'SPACELINE', 'ISHIKAWA'")
    i++; if (t[i] == 3) i++
    do {
        val type = t[i]
        when {
            type == 6 || (type == 5 && t[i + 1] == 6) -> {
                val idx = if (type == 6) i else i + 1
                i = idx + 1
                // A cause must be followed by a line break, a comment line or the end of input.
                if (t[i] != 2 && t[i] != 3 && t[i] != 1) fail(STOP)
                val cause = jsSlice(src, s[idx], e[idx])
                // The level is the indent width: "    cause" gives 4, and an unindented line gives
                // 0.
                db.addNode(if (type == 6) 0 else e[idx - 1] - s[idx - 1], jsTrim(cause))
            }
            (type == 2 || type == 5) -> {
                i++
                if (t[i] != 2 && t[i] != 3 && t[i] != 1)
                    fail(if (type == 5) "$STOP, 'TEXT'" else STOP)
            }
            else -> fail("'SPACELINE', 'SPACELIST', 'TEXT'")
        }
        // This skips NL and EOF, so the loop stops on the trailing code 0.
        i++; while (t[i] == 3 || t[i] == 1) i++
    } while (t[i] != 0) // EOS
}
