/*
 * Turns mindmap or kanban outline text into typed tokens, then walks those tokens to add nodes and
 * decorations to an OutlineDb. tokenize runs a character-level state machine that fills parallel
 * lists of token type, text and start offset. parseOutline reads those lists by index, one
 * statement at a time: optional indentation, then a node, an icon, a class or a blank line. The
 * first unexpected token raises syntaxError, naming what was expected. Kanban differs in its
 * keyword, in ending ids at '@', and in "@{ ... }" shape-data blocks.
 */
package pele.diagrams.common

import kotlin.math.max
import pele.js.JsRegExp
import pele.js.charCodeAt
import pele.js.jsReplace
import pele.js.jsSlice
import pele.syntaxError
import pele.util.isWord

// Shared scanner and parser for the outline dialects: mindmap and kanban.

private val RE_SPACE = JsRegExp("\\s+", "y")
/**
 * Every pattern but RE_BR is sticky, so a test through at() matches only at the exact lastIndex it
 * is given, and on success lastIndex becomes the match end.
 */
private val RE_LINE = JsRegExp(".+", "y")
private val RE_ID = JsRegExp("[^(\\[\\n){}]+", "y")
private val RE_ID_KANBAN = JsRegExp("[^(\\[\\n){}@]+", "y")
private val RE_DESCR = JsRegExp("[^)\\](}]+", "y")
private val RE_MD = JsRegExp("[^`\"]+", "y")
private val RE_DATA = JsRegExp("[^}^\"]+", "y")
/**
 * Global, for use with jsReplace: each line break plus the whitespace after it becomes one <br/>
 * inside quoted shape-data strings.
 */
private val RE_BR = JsRegExp("\\n\\s*", "g")

/**
 * The expected-token text for the three statement terminators, the same types isStop accepts.
 */
private const val STOP = "'SPACELINE', 'NL', 'EOF'"

/** Whether [word] (lower case) appears at [p] in [src], ignoring ASCII case. */
private fun letters(src: String, p: Int, word: String): Boolean {
    for (k in 0 until word.length) {
        // OR-ing 0x20 folds an ASCII capital onto its lower-case letter, so "MindMap" matches
        // "mindmap"; word must therefore be lower case.
        if ((charCodeAt(src, p + k) or 0x20) != word[k].code) return false
    }
    return true
}

/**
 * Lex [src] into parallel [ScanTokens]. The mindmap and kanban grammars are the same outline syntax
 * with two keywords. States: INITIAL=0 CLASS=1 ICON=2 DESCR=3 STR=4 MD_STR=5 SHAPE=6 SHAPE_STR=7.
 */
fun tokenize(src: String, kanban: Boolean): ScanTokens {
    val N = src.length
    val keyword = if (kanban) "kanban" else "mindmap"
    val reId = if (kanban) RE_ID_KANBAN else RE_ID

    val out = ScanTokens()
    val types = out.types
    val texts = out.texts
    val starts = out.starts
    var state = 0
    var p = 0
    // Caches the offset of the next newline so a whitespace run does not rescan; it is refreshed
    // only once p has moved past it.
    var nextBreak = -1

    // put records a token starting at the current p and moves p to end; emit takes the token text
    // from the source; at returns a sticky match end or -1; upTo returns the next offset of ch, or
    // N if there is none.
    fun put(type: Int, text: String, end: Int) { types.add(type); texts.add(text); starts.add(p); p = end }
    fun emit(type: Int, end: Int, nextState: Int) { put(type, jsSlice(src, p, end), end); state = nextState }
    fun at(re: JsRegExp, from: Int): Int { re.lastIndex = from; return if (re.test(src)) re.lastIndex else -1 }
    fun upTo(ch: Char): Int { val q = src.indexOf(ch, max(p, 0)); return if (q == -1) N else q }

    while (p < N) {
        val c = charCodeAt(src, p)
        val d = charCodeAt(src, p + 1)
        if (state == 0) {
            // w is the end of any whitespace run at p; printable ASCII skips the regex, and w == p
            // means no leading whitespace.
            val w = if (c > 0x20 && c < 0xa0) p else max(at(RE_SPACE, p), p)
            // The empty token marks the block's start, so the collected shape data begins after
            // the brace.
            if (kanban && c == 0x40 && d == 0x7b) { put(13, "", p + 2); state = 6; continue } // @{
            if (charCodeAt(src, w) == 0x25 && charCodeAt(src, w + 1) == 0x25) {
                // RE_LINE stops before the newline, so the comment token leaves it for the next
                // rule.
                emit(2, at(RE_LINE, w), 0); continue                  // SPACELINE: a %% comment line
            }
            if (w > p) {
                // leading whitespace: indentation of the current line, blank lines, or a line break
                if (nextBreak < p) nextBreak = upTo('\n')
                // The run ends before the next newline, so it is indentation: "  a" gives
                // SPACELIST "  ", whose length later becomes the node level.
                if (nextBreak >= w) { emit(6, w, 0); continue }       // SPACELIST
                // A run spanning several newlines becomes one SPACELINE through the last newline:
                // "\n\n  a" yields SPACELINE "\n\n", then SPACELIST "  ".
                val e = if (w - 1 < 0) -1 else src.lastIndexOf('\n', w - 1); if (e > p) { emit(2, e + 1, 0); continue }
                // A run with one newline emits only that newline as NL; the spaces after it are
                // lexed next as indentation.
                emit(3, p + 1, 0); continue                           // NL
            }
            // The keyword counts only if no word character follows, so "mindmaps" lexes as a node
            // id.
            if (letters(src, p, keyword) && !isWord(charCodeAt(src, p + keyword.length))) {
                emit(5, p + keyword.length, 0); continue              // MINDMAP / KANBAN
            }
            // ":::" switches to class state without emitting a token for the marker.
            if (c == 0x3a && d == 0x3a && charCodeAt(src, p + 2) == 0x3a) { p += 3; state = 1; continue } // :::
            if (c == 0x3a && d == 0x3a && letters(src, p + 2, "icon") && charCodeAt(src, p + 6) == 0x28) {
                p += 7; state = 2; continue                           // ::icon(
            }
            // Two-character openers are tested before single ones so "((" is not split into two
            // "(" tokens.
            if ((c == 0x2d && d == 0x29) || (c == 0x28 && (d == 0x2d || d == 0x28)) || ((c == 0x29 || c == 0x7b) && d == c)) {
                emit(9, p + 2, 3); continue                           // NODE_DSTART (doubled-char)
            }
            if (c == 0x29 || c == 0x28 || c == 0x5b) { emit(9, p + 1, 3); continue } // NODE_DSTART
            // Otherwise a run of id characters; kanban ids also end at '@' so "@{" can follow.
            // When nothing matches, the loop breaks and an INVALID token is emitted.
            val idEnd = at(reId, p); if (idEnd != -1) { emit(10, idEnd, 0); continue }   // NODE_ID
        } else when (state) {
            3 -> { // node description
                when {
                    // A quote opens a plain string (state 4), a quote followed by a backtick opens
                    // a markdown string (state 5); the quote characters produce no token.
                    c == 0x22 -> { state = if (d == 0x60) 5 else 4; p += if (d == 0x60) 2 else 1 } // " or "`
                    c == 0x29 || c == 0x28 -> emit(12, if (d == c || (c == 0x28 && d == 0x2d)) p + 2 else p + 1, 0) // NODE_DEND
                    c == 0x5d -> emit(12, p + 1, 0)                                              // ]
                    (c == 0x7d && d == 0x7d) || (c == 0x2d && d == 0x29) -> emit(12, p + 2, 0)   // }} or -)
                    else -> { val re = if (c == 0x7d) RE_LINE else RE_DESCR; emit(11, at(re, p), 3) } // NODE_DESCR
                }
                // Every description branch has consumed input, so the loop restarts without
                // reaching the break.
                continue
            }
            // The text up to the next quote, or to end of input, is one NODE_DESCR; the closing
            // quote returns to description state.
            4 -> { if (c == 0x22) { p += 1; state = 3 } else emit(11, upTo('"'), 4); continue }
            // RE_MD stops at any backtick or quote, so one that is not part of the closing pair
            // matches nothing, falls through to the break and ends lexing.
            5 -> { if (c == 0x60 && d == 0x22) { p += 2; state = 3; continue } else { val e = at(RE_MD, p); if (e != -1) { emit(11, e, 5); continue } } }
            1 -> {
                // The rest of the line is the CLASS text; the newline after it is consumed with no
                // token.
                val e = at(RE_LINE, p); if (e != -1) { emit(8, e, 0); continue }  // CLASS
                if (c == 0x0a) { p += 1; state = 0; continue }
            }
            2 -> {
                // ')' closes the icon; before that, everything up to the next ')' is one ICON
                // token.
                if (c == 0x29) { p += 1; state = 0; continue }
                emit(7, upTo(')'), 2); continue                        // ICON
            }
            6 -> { // shape data
                when (c) {
                    // The opening quote is kept as its own SHAPE_DATA token, so quotes survive in
                    // the concatenated shape data.
                    0x22 -> { emit(13, p + 1, 7); continue }
                    0x7d -> { p += 1; state = 0; continue }
                    else -> { val e = at(RE_DATA, p); if (e != -1) { emit(13, e, 6); continue } }
                }
            }
            else -> { // state 7: string inside shape data
                // The closing quote is also kept, and control returns to unquoted shape data.
                if (c == 0x22) { emit(13, p + 1, 6); continue }
                val e = upTo('"')
                put(13, jsReplace(jsSlice(src, p, e), RE_BR, "<br/>"), e); continue
            }
        }
        // Leaving with p < N makes the code after the loop record an INVALID token at the
        // offending offset.
        break // no rule matched
    }
    // On success an EOF follows only if lexing ended in state 0; a type-0 token at N always
    // terminates the list.
    if (p < N) put(1, "", p) else { if (state == 0) put(4, "", N); put(0, "", N) }
    return out
}

/**
 * Indexed by token type; slot 5 is replaced by tokenName with the diagram keyword.
 */
private val NAMES = listOf("1", "INVALID", "SPACELINE", "NL", "EOF", "", "SPACELIST", "ICON", "CLASS",
    "NODE_DSTART", "NODE_ID", "NODE_DESCR", "NODE_DEND", "SHAPE_DATA")

/** Token types that may begin a statement after a line break. */
private val START = IntArray(14).also { a -> listOf(2, 6, 7, 8, 9, 10).forEach { t -> a[t] = 1 } }

/**
 * Types past the table yield "undefined".
 */
fun tokenName(type: Int, kanban: Boolean): String =
    if (type == 5) (if (kanban) "KANBAN" else "MINDMAP") else NAMES.getOrElse(type) { "undefined" }

private fun isStop(type: Int) = type == 2 || type == 3 || type == 4 // SPACELINE, NL, EOF
/**
 * Look-ahead past the last token yields -1 rather than throwing.
 */
private fun typeAt(types: List<Int>, k: Int) = types.getOrElse(k) { -1 }
/** Maps a node's opening and closing delimiters to its shape type. */
fun getType(start: String, end: String) = when (start) {
    "[" -> NODE_TYPE.RECT; "(" -> if (end == ")") NODE_TYPE.ROUNDED_RECT else NODE_TYPE.CLOUD; ")" -> NODE_TYPE.CLOUD; "((" -> NODE_TYPE.CIRCLE; "))" -> NODE_TYPE.BANG; "{{" -> NODE_TYPE.HEXAGON; else -> NODE_TYPE.DEFAULT
}

private fun fail(i: Int, diagram: String, src: String, starts: List<Int>, kanban: Boolean, types: List<Int>, expected: String): Nothing {
    val t = typeAt(types, i)
    // An INVALID token is reported with an empty message; any other token gets an "Expecting ...
    // got ..." message.
    if (t == 1) throw syntaxError(diagram, src, starts[i], "", true)
    throw syntaxError(diagram, src, starts[i], "Expecting $expected, got '${tokenName(t, kanban)}'")
}

/** Parse the outline diagram in [src], adding its nodes and decorations to [db]. */
fun parseOutline(src: String, db: OutlineDb, kanban: Boolean) {
    val diagram = if (kanban) "kanban" else "mindmap"
    val tokens = tokenize(src, kanban)
    val types = tokens.types; val texts = tokens.texts; val starts = tokens.starts
    val data = if (kanban) ", 'SHAPE_DATA'" else ""
    var i = 0
    val keyword = "'" + tokenName(5, kanban) + "'"
    // optional blank lines, then the diagram keyword
    if (typeAt(types, i) == 2) {
        // A leading SPACELINE may be followed by any mix of SPACELINE and NL before the keyword.
        i++
        while (typeAt(types, i) == 2 || typeAt(types, i) == 3) i++
        if (typeAt(types, i) != 5) fail(i, diagram, src, starts, kanban, types, "'SPACELINE', 'NL', $keyword")
    } else if (typeAt(types, i) != 5) fail(i, diagram, src, starts, kanban, types, "'SPACELINE', $keyword")
    i++
    var first = "'SPACELINE', 'NL', 'SPACELIST', 'ICON', 'CLASS', 'NODE_DSTART', 'NODE_ID'"
    // An NL right after the keyword is consumed here, so the first statement's expected list no
    // longer offers NL.
    if (typeAt(types, i) == 3) {
        i++
        first = "'SPACELINE', 'SPACELIST', 'ICON', 'CLASS', 'NODE_DSTART', 'NODE_ID'"
    }
    do {
        var t = typeAt(types, i)
        var level = 0
        val indented = t == 6
        // The level is the indentation length in characters: "    a" gives level 4, and a tab
        // counts as one.
        if (indented) { level = texts[i++].length; t = typeAt(types, i) }
        if (t == 10 || t == 9) { // NODE_ID? (NODE_DSTART NODE_DESCR NODE_DEND)? SHAPE_DATA*
            var id: String? = null; var descr: String? = null; var type = NODE_TYPE.DEFAULT
            if (t == 10) id = texts[i++]
            if (typeAt(types, i) == 9) {
                val start = texts[i++]
                if (typeAt(types, i) != 11) fail(i, diagram, src, starts, kanban, types, "'NODE_DESCR'")
                descr = texts[i++]
                if (typeAt(types, i) != 12) fail(i, diagram, src, starts, kanban, types, "'NODE_DEND'")
                val end = texts[i++]
                if (!isStop(typeAt(types, i)) && typeAt(types, i) != 13) {
                    fail(i, diagram, src, starts, kanban, types, "$STOP$data")
                }
                type = db.getType(start, end)
            } else {
                if (!isStop(typeAt(types, i)) && typeAt(types, i) != 13) {
                    fail(i, diagram, src, starts, kanban, types, "'SPACELINE', 'NL', 'EOF', 'NODE_DSTART'$data")
                }
                // t is 10 on this path, so id is set; a bare "root" becomes a node whose id and
                // text are both "root".
                descr = id!!
            }
            if (typeAt(types, i) == 13) { // @{ ... }
                var shapeData = texts[i++]
                // Consecutive pieces join: @{ label: "a" } lexes as "", " label: ", a quote, "a",
                // a quote, " ", giving ` label: "a" `.
                while (typeAt(types, i) == 13) shapeData += texts[i++]
                if (!isStop(typeAt(types, i))) fail(i, diagram, src, starts, kanban, types, "$STOP$data")
                // Delimiter-only nodes such as "[Text]" take their description as their id.
                db.addNode(level, id ?: descr, descr, type, shapeData)
            } else db.addNode(level, id ?: descr, descr, type)
        } else if (t == 7 || t == 8) { // ICON or CLASS decorates the last node
            val text = texts[i++]
            if (!isStop(typeAt(types, i))) fail(i, diagram, src, starts, kanban, types, STOP)
            // ICON text is the first Decoration argument, CLASS text the second.
            db.decorateNode(if (t == 7) Decoration(text) else Decoration(null, text))
        } else if (indented) {
            if (!isStop(t)) {
                fail(i, diagram, src, starts, kanban, types,
                    "'SPACELINE', 'NL', 'EOF', 'ICON', 'CLASS', 'NODE_DSTART', 'NODE_ID'")
            }
        } else {
            // Any other statement must be a SPACELINE followed by a terminator.
            if (t != 2) fail(i, diagram, src, starts, kanban, types, first)
            i++
            if (!isStop(typeAt(types, i))) fail(i, diagram, src, starts, kanban, types, STOP)
        }
        // Steps past the terminator that ended the statement, then skips NL and EOF; the type-0
        // sentinel ends the parse normally.
        i++
        while (typeAt(types, i) == 3 || typeAt(types, i) == 4) i++
        if (typeAt(types, i) == 0) return
    } while (START.getOrElse(typeAt(types, i)) { -1 } != 0)
    fail(i, diagram, src, starts, kanban, types,
        "'SPACELINE', 'NL', 'EOF', 'SPACELIST', 'ICON', 'CLASS', 'NODE_DSTART', 'NODE_ID'")
}
