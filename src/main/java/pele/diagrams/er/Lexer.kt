/*
 * Splits ER diagram source into tokens with a hand-written state machine. tokenize scans the text
 * once, keeping a cursor p and a state number, and each loop pass hands the current character code
 * to the handler for that state. A handler recognises one token, records it through emit and moves
 * p past it, or just advances p over skipped whitespace; some handlers also switch state, e.g. '{'
 * enters the attribute block and '}' leaves it. The class table and sticky regexes above are
 * read-only lookups shared by every call, while the direction and tilde caches are local to one
 * call and move forward with p.
 */
package pele.diagrams.er

import pele.js.JsRegExp
import pele.js.charCodeAt
import pele.js.jsSlice
import pele.util.isDigit
import pele.util.isSpace
import pele.util.isWord

// Character class bitmasks for ASCII characters.
private const val TEXT = 1
/**
 * Each flag marks which token runs a character may continue: TEXT for plain names in state 0,
 * STYLE_TEXT for style and classDef values, ATTR_START and ATTR_REST for the first and later
 * characters of an attribute word.
 */
private const val STYLE_TEXT = 2
private const val ATTR_START = 4
private const val ATTR_REST = 8

/**
 * Letters, digits and '_' get TEXT, STYLE_TEXT and ATTR_REST, and letters, '_' and '*' may also
 * start an attribute. The later loops add punctuation: '-' and '*' join all three run classes, '.'
 * joins TEXT and ATTR_REST but not STYLE_TEXT, and brackets, parentheses and commas only continue
 * attributes.
 */
private val CLASS: IntArray = IntArray(128).apply {
    for (c in 0 until 128) {
        val alnum = c in 48..57 || c in 65..90 || c in 97..122 || c == 95
        val attrStart = c in 65..90 || c in 97..122 || c == 95 || c == 42
        if (alnum) this[c] = this[c] or TEXT or STYLE_TEXT or ATTR_REST
        if (attrStart) this[c] = this[c] or ATTR_START
    }
    for (ch in "-*") this[ch.code] = this[ch.code] or TEXT or STYLE_TEXT
    this['.'.code] = this['.'.code] or TEXT or ATTR_REST
    for (ch in "-*") this[ch.code] = this[ch.code] or ATTR_REST
    for (ch in "[](),") this[ch.code] = this[ch.code] or ATTR_REST
}

/**
 * Codes outside ASCII get no flags here; callers test c >= 128 separately where such characters
 * should continue a run.
 */
private fun classOf(c: Int): Int = if (c in 0..127) CLASS[c] else 0
/**
 * Unlike classOf, this counts non-ASCII codes as attribute characters for either kind, but only
 * from 0xC0 upward plus the one listed code.
 */
private fun isAttr(c: Int, kind: Int): Boolean = when (c) {
    in 0..127 -> (CLASS[c] and kind) != 0
    else -> c >= 0xC0 || c == 0xB5
}

/**
 * The y flag makes each regex match only at the lastIndex set by at(), so these test for a
 * statement starting exactly at p.
 */
private val RE_ACC_TITLE = JsRegExp("accTitle\\s*:\\s*", "iy")
private val RE_ACC_DESCR = JsRegExp("accDescr\\s*:\\s*", "iy")
private val RE_ACC_DESCR_ML = JsRegExp("accDescr\\s*\\{\\s*", "iy")
/**
 * Index i becomes token type 18 + i in dirHint, so list order fixes each direction's type. The
 * leading .* lets a match begin at p even when the word appears later on the line, and the token
 * then covers everything from p to the line end.
 */
private val RE_DIRECTION = listOf(
    JsRegExp(".*direction\\s+TB[^\\n]*", "iy"),
    JsRegExp(".*direction\\s+BT[^\\n]*", "iy"),
    JsRegExp(".*direction\\s+RL[^\\n]*", "iy"),
    JsRegExp(".*direction\\s+LR[^\\n]*", "iy"),
)
/**
 * Global search used only to locate the next direction word; after a hit its lastIndex is the
 * word's end, hence the minus 9 in dirHint.
 */
private val RE_DIR_WORD = JsRegExp("direction", "gi")

/**
 * Finds the first line terminator at or after a position; nextLineEnd reports the terminator's own
 * index.
 */
private val RE_LINE_END = JsRegExp("[\\n\\r\u2028\u2029]", "g")

/**
 * Tokenise ER diagram source into parallel lists of token types, token texts
 * and start offsets.
 */
internal fun tokenize(src: String): Tokens {
    val n = src.length
    // The three lists stay index-aligned: entry i of each describes one token, and texts[i] is the
    // source slice starting at starts[i].
    val types = ArrayList<Int>()
    val texts = ArrayList<String>()
    val starts = ArrayList<Int>()

    // Selects the handler in the main loop: 0 top level, 1 attribute block, 2 backtick text in a
    // block, 3 and 4 one accessibility line, 5 multi-line accDescr body, 6 style or classDef line.
    var state = 0
    var p = 0

    // Cached position of the next "direction" word, and the line end up to
    // which no direction statement matched.
    var dirNext = -2
    var dirFailed = 0
    var lineEnd = -1

    // Cached positions for generic `~T~` attribute types: next tilde, end of the
    // current line and its last tilde, next whitespace after p.
    var tildeNext = -2
    var tildeLine = -1
    var tildeLast = -1
    var wsNext = -1

    // Every token passes through here, so p lands on the token's end offset; code that skips text
    // without a token moves p itself.
    fun emit(type: Int, s: Int, e: Int) {
        types.add(type)
        texts.add(jsSlice(src, s, e))
        starts.add(s)
        p = e
    }

    // Returns the end offset of a match starting at q, or -1; lastIndex is reset on each call
    // because the regexes are shared.
    fun at(re: JsRegExp, q: Int): Int {
        re.lastIndex = q
        return if (re.test(src)) re.lastIndex else -1
    }

    // Case-insensitive match of a lower-case keyword at p.
    fun kw(word: String): Boolean {
        for (i in word.indices) {
            val k = word[i].code
            val c = charCodeAt(src, p + i)
            // A character matches when it equals the keyword's code or, for a lower-case keyword
            // letter, when setting bit 32 gives that letter, so 'ERDiagram' matches 'erdiagram';
            // spaces and parentheses must match exactly.
            if (c != k && !(k in 97..122 && (c or 32) == k)) return false
        }
        return true
    }
    // Keyword match followed by a non-word character.
    fun kwb(word: String): Boolean = kw(word) && !isWord(charCodeAt(src, p + word.length))
    // Lower-cases only A–Z so the result can be compared with lower-case codes.
    fun low(q: Int): Int = charCodeAt(src, q).let { if (it in 65..90) it + 32 else it }

    fun nextLineEnd(from: Int): Int {
        RE_LINE_END.lastIndex = from
        // Returns n when the last line has no terminator, so callers always get an end bound.
        return if (RE_LINE_END.test(src)) RE_LINE_END.lastIndex - 1 else n
    }

    fun digits(from: Int): Int {
        var q = from
        while (isDigit(charCodeAt(src, q))) q++
        return q
    }

    // `direction XX` statement; cheap checks skip the regexes on lines without one.
    fun dirHint(): Boolean {
        // dirHint runs before nearly every top-level token, so the four regexes are tried only
        // when the next direction word lies on the current line and that line has not already
        // failed.
        if (dirNext == -1) return false
        if (dirNext < p) { RE_DIR_WORD.lastIndex = p; dirNext = if (RE_DIR_WORD.test(src)) RE_DIR_WORD.lastIndex - 9 else -1 }
        if (dirNext == -1 || p < dirFailed) return false

        if (lineEnd < p) lineEnd = nextLineEnd(p)
        if (dirNext >= lineEnd) return false
        for (i in RE_DIRECTION.indices) {
            val e = at(RE_DIRECTION[i], p)
            if (e >= 0) { emit(18 + i, p, e); return true }
        }
        // Later tokens on the same line then return at the p < dirFailed check without rerunning
        // the regexes.
        dirFailed = lineEnd; return false
    }

    // state 0 — initial
    fun initial(c: Int) {
        var e: Int
        // accTitle / accDescr statements.
        if ((c == 97 || c == 65) && kw("acc")) {
            e = at(RE_ACC_TITLE, p)
            if (e >= 0) { state = 3; emit(11, p, e); return }
            e = at(RE_ACC_DESCR, p)
            if (e >= 0) { state = 4; emit(13, p, e); return }
            e = at(RE_ACC_DESCR_ML, p)
            if (e >= 0) { state = 5; p = e; return }
        }
        if (dirHint()) return

        when (c) {
            // Spaces, tabs and carriage returns are dropped without a token; only line feed runs
            // become type 4 tokens, so '\n\r\n' yields two of them.
            32, 9, 13 -> {
                e = p + 1
                var d = charCodeAt(src, e)
                while (d == 32 || d == 9 || d == 13) { e++; d = charCodeAt(src, e) }
                p = e
            }
            10 -> {
                e = p + 1
                while (charCodeAt(src, e) == 10) e++
                emit(4, p, e)
            }
            else -> when (c) {
                44 -> emit(25, p, p + 1)
                35 -> emit(30, p, p + 1)
                123 -> { state = 1; emit(7, p, p + 1) }
                91 -> emit(9, p, p + 1)
                93 -> emit(10, p, p + 1)
                34 -> {
                    // Without a closing quote only the quote itself is emitted, as type 45, the
                    // type also used for unrecognised characters.
                    val close = src.indexOf('"', p + 1)
                    if (close == -1) { emit(45, p, p + 1); return }
                    // Empty quotes start with txt false, so "" becomes type 44 like a quote
                    // holding a forbidden character.
                    var txt = close > p + 1
                    // A quoted name may not contain control characters, `%` or backslashes.
                    var q = p + 1
                    while (txt && q < close) {
                        when (charCodeAt(src, q)) {
                            8, 10, 11, 13, 37, 92 -> txt = false
                        }
                        q++
                    }
                    emit(if (txt) 31 else 44, p, close + 1)
                }
                58 -> {
                    if (charCodeAt(src, p + 1) == 58 && charCodeAt(src, p + 2) == 58) {
                        emit(6, p, p + 3)
                    } else emit(5, p, p + 1)
                }
                else -> when {
                    isDigit(c) -> {
                        val d = charCodeAt(src, p + 1)
                        // '1+' and '0+' become two-character tokens of types 39 and 38 before any
                        // digit run is read.
                        if (d == 43 && (c == 49 || c == 48)) {
                            emit(if (c == 49) 39 else 38, p, p + 2); return
                        }
                        val q = digits(p + 1)
                        // decimal number
                        if (charCodeAt(src, q) == 46 && isDigit(charCodeAt(src, q + 1))) {
                            // Checked before the '1' cases, so '1.5' is type 32, while '1..' falls
                            // through to them.
                            emit(32, p, digits(q + 2)); return
                        }
                        // A lone '1' is classified by what follows: '1 Customer', '1--' and '1..'
                        // give type 40 for the '1' alone, '1 }' gives 33, and a following word
                        // character falls through, so '12' is type 29.
                        if (c == 49) {
                            when {
                                // `1` before a name, a quote or a relationship line reads as "one".
                                isSpace(d) -> {
                                    var r = p + 2
                                    while (isSpace(charCodeAt(src, r))) r++
                                    val f = charCodeAt(src, r)
                                    if (isWord(f) || f == 34 || f == 39) { emit(40, p, p + 1); return }
                                }
                                d == 45 || d == 46 -> {
                                    val f = charCodeAt(src, p + 2)
                                    if (f == 45 || f == 46) { emit(40, p, p + 1); return }
                                }
                            }
                            if (!isWord(d)) { emit(33, p, p + 1); return }
                        }
                        emit(29, p, q)
                    }
                    // '}o' and '|o' count only when the 'o' is not followed by a word character,
                    // and share types 38 and 37 with 'zero or more' and 'zero or one'.
                    c == 125 && low(p + 1) == 111 && !isWord(charCodeAt(src, p + 2)) -> emit(38, p, p + 2)
                    c == 124 && low(p + 1) == 111 && !isWord(charCodeAt(src, p + 2)) -> emit(37, p, p + 2)
                    // '--' shares type 43 with the word 'to'; '-.', '..' and '.-' share type 42
                    // with 'optionally to'.
                    c == 45 && charCodeAt(src, p + 1) == 45 -> emit(43, p, p + 2)
                    c == 45 && charCodeAt(src, p + 1) == 46 -> emit(42, p, p + 2)
                    c == 46 && (charCodeAt(src, p + 1) == 46 || charCodeAt(src, p + 1) == 45) -> emit(42, p, p + 2)
                    // '}|' and '|{' share type 39 with 'one or more', and '||' shares 40 with
                    // 'one' and 'only one'.
                    c == 125 && charCodeAt(src, p + 1) == 124 -> emit(39, p, p + 2)
                    c == 124 && charCodeAt(src, p + 1) == 124 -> emit(40, p, p + 2)
                    c == 124 && charCodeAt(src, p + 1) == 123 -> emit(39, p, p + 2)
                    else -> {
                        val lc = if (c in 65..90) c + 32 else c
                        when {
                            // Longer phrases come before their prefixes because kwb('many') also
                            // accepts the start of 'many(0)' and kwb('one') the start of 'one or
                            // zero', since '(' and a space are non-word characters.
                            lc == 109 && kw("many(0)") -> emit(38, p, p + 7)
                            lc == 109 && kw("many(1)") -> emit(39, p, p + 7)
                            lc == 109 && kwb("many") -> emit(38, p, p + 4)
                            lc == 111 && kwb("one or zero") -> emit(37, p, p + 11)
                            lc == 111 && (kwb("one or more") || kwb("one or many")) -> emit(39, p, p + 11)
                            lc == 111 && kwb("one") -> emit(40, p, p + 3)
                            lc == 111 && kwb("only one") -> emit(40, p, p + 8)
                            // 'o|' and 'o{' need no boundary check, unlike the mirrored '|o' and
                            // '}o' above.
                            lc == 111 && charCodeAt(src, p + 1) == 124 -> emit(37, p, p + 2)
                            lc == 111 && charCodeAt(src, p + 1) == 123 -> emit(38, p, p + 2)
                            lc == 111 && kwb("optionally to") -> emit(42, p, p + 13)
                            lc == 122 && kwb("zero or one") -> emit(37, p, p + 11)
                            lc == 122 && (kwb("zero or more") || kwb("zero or many")) -> emit(38, p, p + 12)
                            lc == 101 && kwb("erdiagram") -> emit(2, p, p + 9)
                            lc == 116 && kwb("to") -> emit(43, p, p + 2)
                            // 'u' directly before '.', '-' or '|' becomes a one-character type 41
                            // token; otherwise it reads as a plain name.
                            lc == 117 && (charCodeAt(src, p + 1) == 46 || charCodeAt(src, p + 1) == 45 || charCodeAt(src, p + 1) == 124) -> emit(41, p, p + 1)
                            lc == 115 && kwb("style") -> { state = 6; emit(27, p, p + 5) }
                            lc == 115 && kwb("subgraph") -> emit(17, p, p + 8)
                            lc == 101 && kwb("end") -> {
                                // Spaces after 'end' are included in the type 16 token's text.
                                e = p + 3
                                while (isSpace(charCodeAt(src, e))) e++
                                emit(16, p, e)
                            }
                            // classDef and style switch to state 6 for the rest of the line; plain
                            // class stays in state 0.
                            lc == 99 && kwb("classdef") -> { state = 6; emit(22, p, p + 8) }
                            lc == 99 && kwb("class") -> emit(26, p, p + 5)
                            else -> when {
                                // ASCII characters outside TEXT, such as ';' or '|', become
                                // one-character type 45 tokens; anything else starts a type 23 run
                                // that also accepts every non-ASCII code.
                                c < 128 && (classOf(c) and TEXT) == 0 -> emit(45, p, p + 1)
                                else -> {
                                    e = p + 1
                                    var d = charCodeAt(src, e)
                                    while (d >= 128 || (classOf(d) and TEXT) != 0) { e++; d = charCodeAt(src, e) }
                                    emit(23, p, e)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // state 6 — style / classDef statement (rest of line); false stops lexing.
    fun style(c: Int): Boolean {
        var e: Int
        when {
            // A line feed run ends the statement: state returns to 0 and the run is emitted here
            // as type 4.
            c == 10 -> {
                e = p + 1; while (charCodeAt(src, e) == 10) e++
                state = 0; emit(4, p, e)
            }
            // Whitespace skipping stops at a line feed so the next pass can end the statement.
            isSpace(c) -> { p++; while (charCodeAt(src, p) != 10 && isSpace(charCodeAt(src, p))) p++ }
            c == 58 -> emit(5, p, p + 1)
            c == 44 -> emit(25, p, p + 1)
            c == 35 -> emit(30, p, p + 1)
            c == 59 -> emit(28, p, p + 1)
            else -> when {
                // STYLE_TEXT excludes '.', so a dot in a style value reaches the recovery branch,
                // which appends a type 1 token without emit and returns false so tokenize stops
                // before adding its closing type 0 token.
                c >= 128 || (classOf(c) and STYLE_TEXT) != 0 -> { e = p + 1; var d = charCodeAt(src, e); while (d >= 128 || (classOf(d) and STYLE_TEXT) != 0) { e++; d = charCodeAt(src, e) }; emit(24, p, e) }
                // recovery — stop at an unexpected character.
                else -> { types.add(1); texts.add(""); starts.add(p); return false }
            }
        }
        return true
    }

    // Generic attribute type (`type~T~`), running to the last tilde on the line.
    fun generic(): Boolean {
        // Called in state 1 before ordinary attribute words. It succeeds when the word from p to
        // the next whitespace holds a tilde and the line has a later one; the token runs to the
        // whitespace after the line's last tilde. Example: 'List~int~ items' at p=0 gives
        // tildeNext 4, wsNext 9, tildeLast 8, emitting 'List~int~' as type 34.
        if (tildeNext == -1) return false
        if (tildeNext < p) { tildeNext = src.indexOf('~', p); if (tildeNext == -1) return false }
        if (wsNext < p) {
            var q = p
            while (q < n && !isSpace(charCodeAt(src, q))) q++
            wsNext = q
        }
        if (tildeNext >= wsNext) return false
        if (tildeLine < p) {
            tildeLine = nextLineEnd(p)
            // If this line has no tilde, lastIndexOf may find one on an earlier line; that index
            // is below p, hence not above tildeNext, and the check below rejects it.
            tildeLast = src.lastIndexOf('~', tildeLine - 1)
        }
        if (tildeLast <= tildeNext) return false

        var q = tildeLast + 1
        while (q < n && !isSpace(charCodeAt(src, q))) q++
        emit(34, p, q)
        return true
    }

    // state 1 — entity attribute block.
    fun block(c: Int) {
        var e: Int
        when {
            isSpace(c) -> { p++; while (isSpace(charCodeAt(src, p))) p++ }
            // PK / FK / UK key markers; anything else is a type, name or comment.
            else -> if (!((c or 32) == 112 || (c or 32) == 102 || (c or 32) == 117) || (charCodeAt(src, p + 1) or 32) != 107 || isWord(charCodeAt(src, p + 2))) when {
                // Tried first so a generic type is taken whole; the plain attribute run would stop
                // at the tilde.
                generic() -> {}
                isAttr(c, ATTR_START) -> {
                    // Attribute runs accept brackets, parentheses, commas, dots and dashes, so
                    // 'varchar(255)' or 'decimal(10,2)' is one type 34 token.
                    e = p + 1; while (e < n && isAttr(charCodeAt(src, e), ATTR_REST)) e++
                    emit(34, p, e)
                }
                // backtick-quoted text
                c == 96 -> { state = 2; p++ }

                c == 34 -> {
                    e = src.indexOf('"', p + 1)
                    // The type 36 text includes both quotes.
                    if (e != -1) { emit(36, p, e + 1); return }
                    // recovery — unterminated string.
                    emit(45, p, p + 1)
                }

                c == 125 -> { state = 0; emit(8, p, p + 1) }

                // recovery — unexpected character.
                else -> emit(45, p, p + 1)
            } else emit(35, p, p + 2)
        }
    }

    // state 3 / state 4 — one accessibility line.
    fun acc() {
        // The text runs to the next line feed, excluding it, or to the end of input, so a carriage
        // return before the line feed stays in the text and the line feed is left for initial.
        val e = src.indexOf('\n', p)
        emit(if (state == 3) 12 else 14, p, if (e == -1) n else e)
        state = 0
    }

    // state 5 — multi-line accDescr body (opaque to end-brace).
    fun multi() {
        // The body becomes one type 15 token up to the closing brace, newlines included; the next
        // pass finds the brace, skips it without a token and returns to state 0.
        if (charCodeAt(src, p) == 125) { state = 0; p++; return }
        val e = src.indexOf('}', p)
        emit(15, p, if (e == -1) n else e)
    }

    // Each pass must advance p or change state: every handler emits a non-empty token, skips at
    // least one character, or switches state, as acc does after an empty token at a line feed.
    while (p < n) {
        val c = charCodeAt(src, p)
        when (state) {
            0 -> initial(c)
            1 -> block(c)
            // State 2: a backtick returns to the block; otherwise the text up to the next
            // backtick, or to the end, becomes one type 34 token.
            2 -> if (c == 96) { state = 1; p++ } else { val e = src.indexOf('`', p); emit(34, p, if (e == -1) n else e) }
            3, 4 -> acc()
            5 -> multi()
            // A false result from style ends lexing at once, skipping the flush below.
            6 -> if (!style(c)) return Tokens(types, texts, starts)
        }
    }

    // Flush an unterminated state.
    val last = when (state) { 0 -> 3; 3 -> 12; 4 -> 14; 5 -> 15; else -> -1 }
    if (last != -1) { types.add(last); texts.add(""); starts.add(n) }
    // Apart from the early return on a failed style line, the lists end with a type 0 token of
    // empty text at offset n.
    types.add(0); texts.add(""); starts.add(n)

    return Tokens(types, texts, starts)
}
