package pele.diagrams.radar

import pele.diagrams.common.ACC_DESCR
import pele.diagrams.common.ACC_TITLE
import pele.diagrams.common.DIRECTIVE
import pele.diagrams.common.NEWLINE
import pele.diagrams.common.Reader
import pele.diagrams.common.SINGLE_LINE_COMMENT
import pele.diagrams.common.STRING
import pele.diagrams.common.TokenType
import pele.diagrams.common.Tokens
import pele.diagrams.common.WHITESPACE
import pele.diagrams.common.YAML
import pele.diagrams.common.accDescrValue
import pele.diagrams.common.accTitleValue
import pele.diagrams.common.keyword
import pele.diagrams.common.stringValue
import pele.diagrams.common.titleBefore
import pele.diagrams.common.titleValue
import pele.diagrams.common.tokenize
import pele.js.JsRegExp
import pele.js.charCodeAt
import pele.js.jsNumber

// Per-thread lexer memo used by the token rules, reset by lexRadar.
private val lexState: ThreadLocal<LexState> = ThreadLocal.withInitial { LexState() }

private val RE_ACC_DESCR: JsRegExp = ACC_DESCR.pattern as JsRegExp
private val RE_BLOCK: JsRegExp = JsRegExp("[\\t ]*accDescr\\s*{", "y")

private val ID: TokenType = TokenType("ID", JsRegExp("[\\w]([-\\w]*\\w)?", "y"))

private val RE_NAME_REST: JsRegExp = JsRegExp("[-\\w]*\\w", "y")

/** `word` declares a fixed keyword that an ID may not swallow. */
private fun word(text: String): TokenType =
    TokenType(text, text, longer = listOf(ID))

/** `mark` declares an anonymous punctuation mark token, named by its text. */
private fun mark(text: String): TokenType =
    TokenType(text, text)

/**
 * The radar token rules, in match order. A token's kind is its index in
 * this list.
 */
internal val RADAR_TOKENS: List<TokenType> = listOf(
    // keywords
    mark("radar-beta:"),
    keyword("radar-beta").copy(longer = listOf(ID)),
    word("showLegend"),
    word("graticule"),
    word("curve"),
    word("ticks"),
    word("axis"),
    word("max"),
    word("min"),
    // punctuation
    mark(":"),
    mark(","),
    mark("["),
    mark("]"),
    mark("{"),
    mark("}"),
    // option values
    TokenType("GRATICULE", JsRegExp("circle|polygon", "y"), match = optionValue(JsRegExp("circle|polygon", "y"), 3)),
    TokenType("BOOLEAN", JsRegExp("true|false", "y"), match = optionValue(JsRegExp("true|false", "y"), 2)),
    // accessibility and title rules
    ACC_DESCR.copy(match = ::matchAccDescr),
    ACC_TITLE,
    titleBefore("[-\\w]*\\w"),
    TokenType("NUMBER", JsRegExp("(?:[0-9]+\\.[0-9]+(?!\\.))|(?:0|[1-9][0-9]*(?!\\.))", "y"),
        match = ::matchNumber),
    STRING,
    ID,
    NEWLINE,
    WHITESPACE,
    YAML,
    DIRECTIVE,
    SINGLE_LINE_COMMENT
)

/** The end of the maximal decimal-digit run at `at`. */
private fun digits(src: String, at: Int): Int {
    var end: Int = at
    while (src.charCodeAt(end) in 48..57) end++
    return end
}

/**
 * NUMBER: a decimal `digits.digits` not followed by another dot, or an
 * integer without a leading zero (a lone `0` matches by itself) that is not
 * followed by a dot. Returns the match end, or -1 on a miss. `prev` is unused.
 */
private fun matchNumber(src: String, at: Int, prev: Int): Int {
    // Memoize the digit run so repeated probes inside the same run don't
    // rescan it.
    val s: LexState = lexState.get()
    // The memo is reused only while `at` falls inside the last digit run; any probe outside it
    // rescans from `at`.
    if (at < s.runFrom || at >= s.runEnd) {
        s.runFrom = at
        s.runEnd = digits(src, at)
    }
    val e: Int = s.runEnd
    if (e == at) return -1 // no leading digits
    val hasDot: Boolean = src.charCodeAt(e) == 46
    if (hasDot) {
        val end2: Int = digits(src, e + 1) // digits after the dot
        val cnt: Int = end2 - e - 1
        // Accept digits.digits only when no second dot follows, so "1.5.2" never lexes as 1.5.
        if (cnt > 0 && src.charCodeAt(end2) != 46) return end2 // digits . digits, no second dot
        // For "12.34.5" the fraction 34 is followed by a dot, so the match backs off to "12.3" and
        // ends before the last fraction digit.
        if (cnt > 1) return end2 - 1 // digits . digits . : back off one position
    }
    // A leading zero never starts a longer number, so "007" lexes as three separate 0 tokens.
    if (src.charCodeAt(at) == 48) return at + 1 // a leading `0` matches alone
    if (!hasDot) return e // digits-only, longest
    // digits then a dot with no usable fraction: drop the last digit.
    return if (e - 1 > at) e - 1 else -1
}

/**
 * ACC_DESCR, except that a block `accDescr {` with no `}` anywhere after it
 * is a miss. The index of the last `}` is memoized per lex.
 */
private fun matchAccDescr(src: String, at: Int, prev: Int): Int {
    val s: LexState = lexState.get()
    var inline: Boolean = true
    RE_BLOCK.lastIndex = at
    if (RE_BLOCK.test(src)) {
        // -2 marks the brace index as not yet computed; -1 from lastIndexOf means there is no `}`
        // at all, so every block misses.
        if (s.lastBrace == -2) s.lastBrace = src.lastIndexOf('}')
        // The block must be closed by a later `}`.
        inline = RE_BLOCK.lastIndex <= s.lastBrace
    }
    if (!inline) return -1
    RE_ACC_DESCR.lastIndex = at
    return if (RE_ACC_DESCR.test(src)) RE_ACC_DESCR.lastIndex else -1
}

/**
 * An option value keyword. Right after its own option keyword (the previous
 * token's kind is `option`) it always matches; elsewhere it matches only
 * when no further name characters follow, so it does not cut an ID short.
 * Returns the match end, or -1 on a miss.
 */
private fun optionValue(pattern: JsRegExp, option: Int): (String, Int, Int) -> Int =
    { src, at, prev ->
        pattern.lastIndex = at
        if (!pattern.test(src)) -1 else {
            val end: Int = pattern.lastIndex
            // Here `option` is the token kind of the option keyword, so GRATICULE right after kind
            // 3 and BOOLEAN right after kind 2 always match.
            if (prev == option) end else {
                RE_NAME_REST.lastIndex = end
                // Outside that position, "circle" inside "circles" stays part of an ID.
                if (RE_NAME_REST.test(src)) -1 else end
            }
        }
    }

/** Resets the lexer memo, then tokenizes `src`. */
internal fun lexRadar(src: String): Tokens {
    // The memo is per thread, so it is reset on every lex, or run bounds and brace indices would
    // leak between sources.
    val s: LexState = lexState.get()
    s.runFrom = 0
    s.runEnd = 0
    s.lastBrace = -2
    return tokenize(src, RADAR_TOKENS, "radar")
}

// Token kinds below are indices into RADAR_TOKENS; -1 is the end of input.
fun parseRadar(src: String): RadarAst {
    val r: Reader = Reader(lexRadar(src), RADAR_TOKENS, "radar")
    val ast: RadarAst = RadarAst()
    // Kind 23 is NEWLINE.
    val skipNewlines: () -> Unit = { while (r.kind == 23) r.i++ }
    val endOfStatement: () -> Unit = {
        if (r.kind != -1) {
            if (r.kind != 23) r.fail("a line break or the end of input")
            skipNewlines()
        }
    }
    // An optional bracketed, quoted axis/curve label.
    val label: () -> String? = {
        if (!r.accept(11)) null else {
            val text: String = stringValue(r.expect(21))
            r.expect(12)
            text
        }
    }
    // One entry: `named` is whether entries are `name: value` pairs.
    val entry: (Boolean) -> EntryAst = { named: Boolean ->
        if (!named) EntryAst(value = jsNumber(r.expect(20))) else {
            val axis: String = r.expect(22)
            // The colon between an axis name and its value is optional.
            r.accept(9)
            EntryAst(axis, jsNumber(r.expect(20)))
        }
    }
    val curve: () -> CurveAst = {
        val name: String = r.expect(22)
        val lbl: String? = label()
        val c: CurveAst = CurveAst(name)
        if (lbl != null) c.label = lbl
        r.expect(13)
        skipNewlines()
        // The first entry decides whether all entries are named.
        if (r.kind != 20 && r.kind != 22) r.fail("a number or an axis name")
        val named: Boolean = r.kind == 22
        c.entries.add(entry(named))
        while (r.accept(10)) {
            // Line breaks may follow a comma inside the braces, so entries can span lines.
            skipNewlines()
            c.entries.add(entry(named))
        }
        skipNewlines()
        r.expect(14)
        c
    }
    val axisNode: () -> AxisAst = {
        val n: AxisAst = AxisAst(r.expect(22))
        val lbl: String? = label()
        if (lbl != null) n.label = lbl
        n
    }
    val optionNode: () -> OptionAst = {
        val kind: Int = r.kind
        val name: String = r.take()
        val value: Any = when (kind) {
            // Kinds 2 and 3 are showLegend and graticule; ticks, max and min take a NUMBER.
            2 -> r.expect(16) == "true" // showLegend
            3 -> r.expect(15) // graticule
            else -> jsNumber(r.expect(20))
        }
        OptionAst(name, value)
    }
    // Kinds 2, 3, 5, 7 and 8 are showLegend, graticule, ticks, max and min.
    val isOption: () -> Boolean = {
        r.kind == 2 || r.kind == 5 || r.kind == 7 ||
            r.kind == 8 || r.kind == 3
    }

    skipNewlines()
    // Kind 0 is the combined "radar-beta:" mark; otherwise the bare keyword (kind 1) must come
    // first, with an optional colon after it.
    if (!r.accept(0)) {
        r.expect(1)
        r.accept(9) // optional colon
    }
    skipNewlines()
    while (r.kind != -1) {
        when (r.kind) {
            // Kinds 19, 18 and 17 are title, accTitle and accDescr; each must end its line.
            19 -> {
                ast.title = titleValue(r.take())
                endOfStatement()
            }
            18 -> {
                ast.accTitle = accTitleValue(r.take())
                endOfStatement()
            }
            17 -> {
                ast.accDescr = accDescrValue(r.take())
                endOfStatement()
            }
            6 -> {
                // Axis and curve lists share one keyword across commas, as in `axis a, b, c`.
                r.i++
                do { ast.axes.add(axisNode()) } while (r.accept(10))
            }
            4 -> {
                r.i++
                do { ast.curves.add(curve()) } while (r.accept(10))
            }
            23 -> r.i++
            else -> {
                if (!isOption()) r.fail("an axis, a curve, an option, a title, or a line break")
                ast.options.add(optionNode())
                while (r.accept(10)) {
                    if (!isOption()) r.fail("an option")
                    ast.options.add(optionNode())
                }
            }
        }
    }
    return ast
}
