/*
 * Parses quadrant-chart source into a QuadrantDb in one pass over the token arrays from tokenize.
 * Byte tables mark which token types may form label words, class ids and style values, or end a
 * statement. The parser skips leading line-ending tokens and requires a type-24 token. It then
 * reads one statement per pass, dispatching on its first token type to the matching db setter, and
 * requires an EOL-flagged token after each statement. Any mismatch throws through syntaxError at
 * the current token's offset.
 */
package pele.diagrams.quadrant

import pele.js.jsTrim
import pele.syntaxError

/** Builds a token-type flag table indexed by token type. */
private fun flags(vararg tkn: Int): ByteArray {
    // The table has 42 slots, so every type passed in must be below 42; types not passed read as
    // 0.
    val out = ByteArray(42)
    for (t in tkn) out[t] = 1
    return out
}

/** 1 if [t] is flagged in [array], 0 if not, -1 if [t] is out of range. */
private fun flag(array: ByteArray, t: Int): Int = if (t >= 0 && t < array.size) array[t].toInt() else -1

private val WORD = flags(
    40,
    35,
    37,
    25,
    29,
    28,
    30,
    31,
    34,
    32,
    33,
    26,
)

private val ID = flags(
    25,
    37,
    36,
    29,
    27,
    35,
    32,
    31,
    26,
)

/**
 * Type 29 is absent here, which lets styles() treat a 29 token as the separator between values
 * rather than part of one.
 */
private val STYLE = flags(
    25,
    37,
    27,
    38,
    32,
    36,
)

private val EOL = flags(2, 39, 41)

private const val TEXT_TOKENS =
    "'STR', 'MD_STR', 'ALPHA', 'NUM', 'UNICODE_TEXT', 'PUNCTUATION'"

internal fun parseQuadrant(src: String, db: QuadrantDb) {
    val tokens = tokenize(src)
    val types = tokens.types
    val texts = tokens.texts
    val starts = tokens.starts
    var i = 0

    // Returns -1 past either end, and flag() maps -1 to -1, so such a position counts as neither
    // flagged nor unflagged.
    fun typeAt(k: Int) = if (k >= 0 && k < types.size) types[k] else -1

    /** Throws a syntax error at the current token. */
    fun fail(expected: String): Nothing {
        // Type 1 gets the other syntaxError form, with an empty message and the trailing true;
        // every other type names both the expected and the actual token.
        val t = typeAt(i)
        if (t == 1)
            throw syntaxError("quadrantChart", src, starts[i], "", true)
        throw syntaxError("quadrantChart", src, starts[i], "Expecting $expected, got '${TOKEN_NAMES[t]}'")
    }

    fun expect(type: Int): String {
        if (typeAt(i) != type) fail("'${TOKEN_NAMES[type]}'")
        return texts[i++]
    }

    /** Whether a token of type [t] can start a text label. */
    fun isText(t: Int) =
        t == 19 || t == 18 || flag(WORD, t) == 1

    /** Consume a run of text-like tokens and join them. */
    fun text(): QuadrantText {
        // Only the first token decides the label type: type 18 makes it markdown. Types 38 and 36
        // may continue a label but cannot start one. Texts join with no separator, so texts "a"
        // and "b" give "ab".
        val t = typeAt(i)
        if (!isText(t)) fail(TEXT_TOKENS)
        var s = texts[i++]
        while (flag(WORD, typeAt(i)) == 1 || typeAt(i) == 38 || typeAt(i) == 36)
            s += texts[i++]
        return QuadrantText(s, if (t == 18) "markdown" else "text")
    }

    // Each value is a run of STYLE-flagged texts, joined and then jsTrim-ed, and single 29 tokens
    // separate the values. For example, texts "a", " ", "b", then a 29, then "c" give ["a b",
    // "c"]. The loop returns at the first value not followed by a 29.
    fun styles(): List<String> {
        val out = ArrayList<String>()
        while (true) {
            if (flag(STYLE, typeAt(i)) == 0) fail("'ALPHA', 'NUM', 'COLON', 'SPACE', 'BRKT', 'MINUS'")
            var v = texts[i++]
            while (flag(STYLE, typeAt(i)) == 1) v += texts[i++]
            out += v.jsTrim()
            if (typeAt(i) == 29) i++
            else return out
        }
    }

    // spaceLines* QUADRANT line*
    while (flag(EOL, typeAt(i)) == 1 || typeAt(i) == 38) i++
    expect(24)
    while (typeAt(i) != 0) {
        while (typeAt(i) == 38) i++
        when (val t = typeAt(i)) {
            3 -> {
                i++; db.setDiagramTitle(expect(4).jsTrim())
            }
            5 -> {
                i++; db.setAccTitleText(expect(6).jsTrim())
            }
            7 -> {
                i++; db.setAccDescriptionText(expect(8).jsTrim())
            }
            9 -> {
                db.setAccDescriptionText(texts[i++].jsTrim())
            }
            10, 11 -> {
                i++
                val left = text()
                var right: QuadrantText? = null
                if (typeAt(i) == 12) {
                    i++
                    if (isText(typeAt(i))) right = text()
                    else left.text += " ⟶ "          // an arrow without a right label stays on the left label
                }
                if (t == 10) {
                    db.setXAxisLeftText(left); if (right != null) db.setXAxisRightText(right)
                } else {
                    db.setYAxisBottomText(left); if (right != null) db.setYAxisTopText(right)
                }
            }
            13, 14, 15,
            16 -> {
                i++
                val txt = text()
                when (t) {
                    13 -> db.setQuadrant1Text(txt)
                    14 -> db.setQuadrant2Text(txt)
                    15 -> db.setQuadrant3Text(txt)
                    else -> db.setQuadrant4Text(txt)
                }
            }
            17 -> {
                i++
                expect(38)
                if (flag(ID, typeAt(i)) == 0) fail("'ALPHA', 'NUM', 'UNICODE_TEXT'")
                var id = texts[i++]
                while (flag(ID, typeAt(i)) == 1) id += texts[i++]
                expect(38)
                db.addClass(id, styles())
            }
            else -> {
                // EOL types are not text types, so an empty line falls through here and then
                // passes the end-of-statement check below.
                if (isText(t)) {
                    val txt = text()
                    // The class name is an empty string when no type-20 token is present; x and y
                    // stay raw text until the db converts them.
                    val cls = if (typeAt(i) == 20) texts[i++] else ""
                    expect(21)
                    val x = expect(22)
                    val y = expect(23)
                    val styles = if (flag(STYLE, typeAt(i)) == 1) styles() else emptyList()
                    db.addPoint(txt, cls, x, y, styles)
                }
            }
        }
        if (flag(EOL, typeAt(i)) == 0) fail("'NEWLINE', 'SEMI', 'EOF'")
        i++
    }
}
