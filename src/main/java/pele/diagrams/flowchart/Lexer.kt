/*
 * Turns flowchart source into a flat token stream by running a state machine over the string.
 * tokenize keeps a read position p, a current state and a stack of states to return to, and hands
 * each character to the code for the current state. That code either emits a token, which appends
 * to the three parallel lists and moves p to the token's end, or moves p without a token. It
 * pushes or pops states when it enters or leaves quoted strings, node shapes, edge text, callbacks
 * and shape data. Module-level sticky regexes are matched at an exact index through their
 * lastIndex. Lexing ends at the end of input with a type 0 token, or with a type 1 token where
 * some code could not consume.
 */
package pele.diagrams.flowchart

import kotlin.math.min
import pele.js.JsRegExp
import pele.js.charCodeAt
import pele.js.jsReplace
import pele.js.jsSlice
import pele.util.isSpace
import pele.util.isUnicodeLetter
import pele.util.isWord

/**
 * Hand-written lexer for mermaid flowchart source. The result holds the token
 * types, texts and start offsets as parallel lists. Token types and lexer
 * states are numeric codes.
 */

/** If a character is valid in a node ID string. */
private val NODE_CHAR = BooleanArray(128).also { table ->
    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!\"#\$%&'*+.`?\\_/".forEach {
        // Indexed by char code. Only codes below 128 fit, so callers check the table size first.
        // '-' is not in the table because nodeString accepts it only when it cannot begin a link.
        table[it.code] = true
    }
}

// The "y" (sticky) flag anchors each match at the regex's lastIndex.
private val RE_ACC_TITLE = JsRegExp("accTitle\\s*:\\s*", "y")
/**
 * The match ends after the colon and any whitespace, so the value that state 4 reads starts at its
 * first non-space character.
 */
private val RE_ACC_DESCR = JsRegExp("accDescr\\s*:\\s*", "y")
/**
 * In the multi-line form, the brace and the whitespace after it are skipped without a token, and
 * state 5 reads up to the closing brace.
 */
private val RE_ACC_DESCR_ML = JsRegExp("accDescr\\s*\\{\\s*", "y")
/**
 * Each of these needs at least one whitespace character after the keyword, so "call" or "click"
 * followed directly by other text does not match.
 */
private val RE_CALL = JsRegExp("call\\s+", "y")
private val RE_CLICK = JsRegExp("click\\s+", "y")
/**
 * Matches only whitespace that ends in a newline, such as " \n" right after the graph keyword,
 * meaning nothing else follows on that line.
 */
private val RE_NODIR = JsRegExp("(?:\\r?\\n)*\\s*\\n", "y")
/**
 * Direction words must end at a word boundary, so "LRX" does not match. Leading whitespace is part
 * of the match.
 */
private val RE_DIR = JsRegExp("\\s*(?:LR|RL|TB|BT|TD|BR)\\b", "y")
private val RE_DIR_SYM = JsRegExp("\\s*[<>^]", "y")
/**
 * "v" also needs a word boundary, so a node name such as "vx" is not read as a direction.
 */
private val RE_DIR_V = JsRegExp("\\s*v\\b", "y")
/**
 * The order matters because tokenize emits 26 + index: TB gives 26, BT 27, RL 28, LR 29 and TD 30.
 * Each pattern may start anywhere on the line before "direction" and runs to the line's end.
 */
private val RE_DIRECTION = listOf(
    JsRegExp(".*direction\\s+TB[^\\n]*", "y"),
    JsRegExp(".*direction\\s+BT[^\\n]*", "y"),
    JsRegExp(".*direction\\s+RL[^\\n]*", "y"),
    JsRegExp(".*direction\\s+LR[^\\n]*", "y"),
    JsRegExp(".*direction\\s+TD[^\\n]*", "y"),
)
/**
 * This one is global, not sticky. A test from lastIndex finds the next line terminator anywhere
 * ahead, and lastIndex then points one past it.
 */
private val RE_LINE_END = JsRegExp("[\\n\\r\u2028\u2029]", "g")

// JsRegExp instances keep their lastIndex between calls.
private val RE_LINK = JsRegExp("\\s*[xo<]?--+[-xo>]\\s*", "y")
/**
 * Matches only "--" plus whitespace, the opening of a link with text as in "-- text -->". It also
 * matches the front of "-->", so link() tries RE_LINK first.
 */
private val RE_START_LINK = JsRegExp("\\s*[xo<]?--\\s*", "y")
/**
 * A thick link such as "==>" or "===". Its text-opening form is the bare "==" below.
 */
private val RE_THICK_LINK = JsRegExp("\\s*[xo<]?==+[=xo>]\\s*", "y")
private val RE_THICK_START = JsRegExp("\\s*[xo<]?==\\s*", "y")
/**
 * A dotted link is an optional dash, one or more dots, a dash and an optional tail, e.g. "-.->",
 * "-.-" or ".->".
 */
private val RE_DOTTED_LINK = JsRegExp("\\s*[xo<]?-?\\.+-[xo>]?\\s*", "y")
private val RE_DOTTED_START = JsRegExp("\\s*[xo<]?-\\.\\s*", "y")
/**
 * Three or more tildes, with surrounding whitespace.
 */
private val RE_INVIS_LINK = JsRegExp("\\s*~~~+\\s*", "y")
/**
 * Matches line breaks, taking CRLF pairs together. Consecutive blank lines form one token.
 */
private val RE_NEWLINE = JsRegExp("(?:\\r?\\n)+", "y")
/**
 * Matches whitespace except CR and LF, so that line breaks stay separate tokens.
 */
private val RE_SPACES = JsRegExp("[^\\S\\n\\r]+", "y")
/**
 * An empty argument list, with inner whitespace allowed. When it matches after a callback name, no
 * argument tokens are produced.
 */
private val RE_EMPTY_CALL = JsRegExp("\\(\\s*\\)", "y")
/**
 * Global so that jsReplace rewrites every newline together with the indentation that follows it.
 */
private val RE_BR = JsRegExp("\\n\\s*", "g")

// Stands for "no second link character"; never equals a char code.
private const val NONE = -2

/**
 * Returns once p reaches the end of src or some code cannot consume. The result always ends with
 * one extra token with empty text: type 0 at the end of input, type 1 on failure.
 */
internal fun tokenize(src: String): Tokens {
    val n = src.length

    // Tokens are represented by a structure of arrays.
    val types = mutableListOf<Int>()
    val texts = mutableListOf<String>()
    val starts = mutableListOf<Int>()

    // Stack of lexer states to return to.
    val stack = mutableListOf<Int>()

    // Lexer state.
    var state = 0
    // Current read position. Every emit moves it to the token's end, and code that skips text
    // without a token moves it directly.
    var p = 0
    // Only the first graph keyword enters state 6 for the direction lookahead. Later graph
    // keywords just emit their keyword token.
    var firstGraph = true

    // Cached position of the next "direction" string.
    var dirNext = src.indexOf("direction")

    // Cached position of the next "@" char.
    var atNext = src.indexOf('@')

    // Cached index of the end of the current line.
    var lineEnd = -1

    // Direction matching is skipped up to this index after a failed attempt.
    var dirFailed = 0

    // End of the current run of non-space characters and the position of the
    // last usable "@" in it.
    var runEnd = 0
    // runEnd and runAt are recomputed only when p reaches runEnd. A run is therefore scanned once,
    // however many tokens it yields.
    var runAt = -1

    // Cached span of the whitespace most recently skipped by a lookahead.
    var wsFrom = -1
    // Shared by linkChar and invisAhead. A start inside this span reuses its end instead of
    // scanning the whitespace again.
    var wsTo = -1

    // The token text is a slice of src. p becomes e even when s differs from p, as for the empty
    // closing token at n.
    fun emit(type: Int, s: Int, e: Int) {
        types.add(type)
        texts.add(src.jsSlice(s, e))
        starts.add(s)
        p = e
    }

    // Saves the current state so that a later pop returns to it. Nested shapes and strings stack
    // up this way.
    fun push(next: Int) {
        stack.add(state)
        state = next
    }

    // With an empty stack the state stays as it is, so an extra closer still leaves the lexer in a
    // valid state.
    fun pop() {
        if (stack.isNotEmpty()) {
            state = stack.removeAt(stack.size - 1)
        }
    }

    // Sticky match from the index. Return the end of the match, or -1.
    fun at(re: JsRegExp, s: Int): Int {
        // lastIndex is set before every test, so a value left by an earlier use of the shared
        // regex never affects the result. Example: RE_LINK on "A --> B" from 1 matches " --> " and
        // returns 6.
        re.lastIndex = s
        return if (re.test(src)) re.lastIndex else -1
    }

    // Match a keyword and look ahead for a word character.
    fun kw(word: String): Boolean = src.startsWith(word, p) && !isWord(src.charCodeAt(p + word.length))

    // Character after whitespace and an optional link head (`<`, `o`, `x`).
    fun linkChar(s: Int): Int {
        // Returns the code of the first non-space at or after s, skipping one head character if
        // present. For " o--x" it returns '-'. The range check reuses the last skip; the span
        // starts as -1..-1, which no index falls in.
        var q = s
        if (s in wsFrom..wsTo) q = wsTo else if (isSpace(src.charCodeAt(s))) {
            while (q < n && isSpace(src.charCodeAt(q))) q++
            wsFrom = s
            wsTo = q
        }
        return when (val d = src.charCodeAt(q)) {
            '<'.code, 'o'.code, 'x'.code -> src.charCodeAt(q + 1)
            else -> d
        }
    }

    // If a tilde follows after whitespace.
    fun invisAhead(s: Int): Boolean {
        // Uses the same whitespace skip and cache as linkChar, but without skipping a link head.
        var q = s
        if (s in wsFrom..wsTo) q = wsTo else if (isSpace(src.charCodeAt(s))) {
            while (q < n && isSpace(src.charCodeAt(q))) q++
            wsFrom = s
            wsTo = q
        }
        return src.charCodeAt(q) == '~'.code
    }

    //
    // Helper functions for emitting tokens.
    //

    fun quote() {
        // A backtick right after the quote selects markdown state 2, and both characters are
        // consumed. Otherwise state 1 is pushed. The opening quote produces no token.
        if (src.charCodeAt(p + 1) == '`'.code) {
            push(2)
            p += 2
        } else {
            push(1)
            p++
        }
    }

    fun invisLink(): Boolean {
        // The cheap tilde check runs before the regex. A single tilde fails the regex, and nothing
        // is consumed.
        if (!invisAhead(p)) return false
        val e = at(RE_INVIS_LINK, p)
        if (e < 0) return false
        emit(40, p, e)
        return true
    }

    // Opening brackets of node shapes.
    fun opener(c: Int): Boolean {
        // d is the next character, and some openers also look two ahead. Each branch pushes the
        // state that will read the shape's text: 8 for "(-", 9 for "[/" and "[\\", and 7
        // otherwise.
        val d = src.charCodeAt(p + 1)
        when (c) {
            '('.code -> when {
                d == '-'.code -> {
                    push(8)
                    emit(45, p, p + 2)
                }

                d == '['.code -> {
                    push(7)
                    emit(47, p, p + 2)
                }

                // Only three parens form one token. With two, "((" takes the else branch for one
                // paren, and state 7 then opens the second one the same way, so two states are
                // nested.
                d == '('.code && src.charCodeAt(p + 2) == '('.code -> {
                    push(7)
                    emit(55, p, p + 3)
                }

                else -> {
                    push(7)
                    emit(69, p, p + 1)
                }
            }

            '['.code -> when (d) {
                '('.code -> {
                    push(7)
                    emit(53, p, p + 2)
                }

                '/'.code -> {
                    push(9)
                    emit(58, p, p + 2)
                }

                '['.code -> {
                    push(7)
                    emit(49, p, p + 2)
                }

                '\\'.code -> {
                    push(9)
                    emit(59, p, p + 2)
                }

                else -> {
                    push(7)
                    emit(71, p, p + 1)
                }
            }

            '|'.code -> {
                push(7)
                emit(67, p, p + 1)
            }

            '{'.code -> {
                push(7)
                emit(73, p, p + 1)
            }

            else -> return false
        }
        return true
    }

    //
    // graph / flowchart / swimlane-beta
    //

    fun graph(len: Int) {
        if (firstGraph) {
            firstGraph = false
            push(6)
        }
        // len covers the whole keyword, e.g. 13 for "flowchart-elk" and "swimlane-beta".
        emit(20, p, p + len)
    }

    /** Consume a node string and return if end > start. */
    fun nodeString(): Boolean {
        // Accepts table characters and dashes. A dash stops the run when it is followed by '-',
        // '.' or '>', or when it is the last character. Example: "a-b-->c" yields "a-b". Codes of
        // 128 and above also stop the run.
        var q = p
        while (q < n) {
            val ch = src.charCodeAt(q)
            if (ch < NODE_CHAR.size && NODE_CHAR[ch]) {
                q++
                continue
            }
            if (ch != '-'.code || q + 1 >= n) break
            when (src.charCodeAt(q + 1)) {
                '-'.code, '.'.code, '>'.code -> break
                else -> q++
            }
        }
        // Returns false without a token when the first character is not accepted. The caller can
        // then try something else or stop.
        if (q == p) return false
        emit(64, p, q)
        return true
    }

    /** Consume a complete link or the start of a link with edge text. */
    fun link(c: Int): Boolean {
        // d is the character after any whitespace and head, so the same code handles "-->", " -->"
        // and "<-->". Complete links are tried before openings because each opening regex also
        // matches the front of the complete form. Example: for "-- yes -->", RE_LINK fails at the
        // space after "--", then RE_START_LINK matches "-- " and pushes state 10.
        val d = linkChar(p)
        var e = 0
        when (d) {
            '-'.code -> {
                e = at(RE_LINK, p)
                if (e >= 0) {
                    emit(40, p, e)
                    return true
                }
                e = at(RE_START_LINK, p)
                if (e >= 0) {
                    push(10)
                    emit(41, p, e)
                    return true
                }
                e = at(RE_DOTTED_LINK, p)
                if (e >= 0) {
                    emit(40, p, e)
                    return true
                }
                e = at(RE_DOTTED_START, p)
                if (e >= 0) {
                    push(12)
                    emit(41, p, e)
                    return true
                }
            }

            '.'.code -> {
                // A link that begins with dots, such as ".->". This form has no text-opening
                // variant.
                e = at(RE_DOTTED_LINK, p)
                if (e >= 0) {
                    emit(40, p, e)
                    return true
                }
            }

            '='.code -> {
                e = at(RE_THICK_LINK, p)
                if (e >= 0) {
                    emit(40, p, e)
                    return true
                }
                e = at(RE_THICK_START, p)
                if (e >= 0) {
                    push(11)
                    emit(41, p, e)
                    return true
                }
            }
        }
        // When c itself is '-', '=' or '.', this returns false so the caller can fall back to a
        // node string. For whitespace, '<', 'o' or 'x', a "~~~" link is tried instead.
        return c != '-'.code &&
            c != '='.code &&
            c != '.'.code &&
            invisLink()
    }

    //
    // INITIAL
    //
    fun fromInitial(c: Int): Boolean {
        // Handles state 0. Keyword branches fall through to the generic checks below when nothing
        // matches. A word such as "endpoint" is therefore lexed by the later rules.
        var e = 0
        when (c) {
            '"'.code -> {
                quote()
                return true
            }

            '@'.code -> {
                // The "@{" opener gets an empty type 7 token at its position. It is added directly
                // because emit would use the slice as text, and p skips both characters.
                if (src.charCodeAt(p + 1) == '{'.code) {
                    push(16)
                    types.add(7)
                    texts.add("")
                    starts.add(p)
                    p += 2
                    return true
                }
            }

            '_'.code -> {
                // kw requires that no word character follows the name, so "_selfish" is not a
                // target keyword.
                if (kw("_self")) {
                    emit(23, p, p + 5)
                    return true
                }
                if (kw("_blank")) {
                    emit(23, p, p + 6)
                    return true
                }
                if (kw("_parent")) {
                    emit(23, p, p + 7)
                    return true
                }
                if (kw("_top")) {
                    emit(23, p, p + 4)
                    return true
                }
            }

            'a'.code -> if (src.startsWith("acc", p)) {
                // The two colon forms emit the keyword with its separator and push the state that
                // reads the value. The brace form pushes state 5 and only moves p.
                e = at(RE_ACC_TITLE, p)
                if (e >= 0) {
                    push(3)
                    emit(2, p, e)
                    return true
                }
                e = at(RE_ACC_DESCR, p)
                if (e >= 0) {
                    push(4)
                    emit(4, p, e)
                    return true
                }
                e = at(RE_ACC_DESCR_ML, p)
                if (e >= 0) {
                    push(5)
                    p = e
                    return true
                }
            }

            'c'.code -> {
                // call and click consume the keyword and the whitespace after it without a token.
                // They then switch to the state that reads their argument.
                e = at(RE_CALL, p)
                if (e >= 0) {
                    push(14)
                    p = e
                    return true
                }
                if (kw("classDef")) {
                    emit(16, p, p + 8)
                    return true
                }
                if (kw("class")) {
                    emit(17, p, p + 5)
                    return true
                }
                e = at(RE_CLICK, p)
                if (e >= 0) {
                    push(13)
                    p = e
                    return true
                }
            }

            'd'.code -> {
                if (kw("default")) {
                    emit(13, p, p + 7)
                    return true
                }
            }

            'e'.code -> {
                if (kw("end")) {
                    // Consume the spaces after the "end" keyword.
                    e = p + 3
                    while (e < n && isSpace(src.charCodeAt(e))) e++
                    emit(22, p, e)
                    return true
                }
            }

            'f'.code -> {
                if (kw("flowchart-elk")) {
                    graph(13)
                    return true
                }
                if (kw("flowchart")) {
                    graph(9)
                    return true
                }
            }

            'g'.code -> {
                if (kw("graph")) {
                    graph(5)
                    return true
                }
            }

            'h'.code -> {
                // href needs a following whitespace character, which is included in the
                // five-character token.
                if (src.startsWith("href", p) && isSpace(src.charCodeAt(p + 4))) {
                    emit(18, p, p + 5)
                    return true
                }
            }

            'i'.code -> {
                if (kw("interpolate")) {
                    emit(15, p, p + 11)
                    return true
                }
            }

            'l'.code -> {
                if (kw("linkStyle")) {
                    emit(14, p, p + 9)
                    return true
                }
            }

            's'.code -> {
                if (kw("style")) {
                    emit(12, p, p + 5)
                    return true
                }
                if (kw("swimlane-beta")) {
                    graph(13)
                    return true
                }
                if (kw("subgraph")) {
                    emit(21, p, p + 8)
                    return true
                }
            }
        }
        // Direction statements can start anywhere in state 0. The regexes run only when
        // "direction" occurs before the end of the current line. dirNext and lineEnd are refreshed
        // only after p passes them, so each search moves forward instead of restarting.
        if (dirNext != -1 && p >= dirFailed) {
            if (dirNext < p) {
                dirNext = src.indexOf("direction", p)
            }
            if (dirNext != -1) {
                if (lineEnd < p) {
                    RE_LINE_END.lastIndex = p
                    // Without a line terminator, the line runs to n.
                    lineEnd = if (RE_LINE_END.test(src)) RE_LINE_END.lastIndex - 1 else n
                }
                // Example: for src "direction RL\nA" from 0, the newline is at 12, lastIndex
                // becomes 13 and lineEnd 12. TB and BT fail, RL matches, and a type 28 token
                // covers [0, 12).
                if (dirNext < lineEnd) {
                    for (i in 0..4) {
                        e = at(RE_DIRECTION[i], p)
                        if (e >= 0) {
                            emit(26 + i, p, e)
                            return true
                        }
                    }
                    // No pattern matched on this line, so later positions before lineEnd skip the
                    // attempt.
                    dirFailed = lineEnd
                }
            }
        }
        // A run of characters ending in "@" (not followed by "{" or a quote)
        // up to and including that "@".
        if (atNext != -1 && c != '"'.code && !isSpace(c)) {
            // The run stops at a quote or whitespace. runAt becomes the last '@' in the run that
            // is not followed by '{' or a quote, or -1 if there is none.
            if (p >= runEnd) {
                if (atNext < p) {
                    atNext = src.indexOf('@', p)
                }
                var q = p
                while (q < n) {
                    val ch = src.charCodeAt(q)
                    if (ch == '"'.code || isSpace(ch)) break
                    q++
                }
                runEnd = q
                runAt = -1
                // Example: for "e1@-->B" at p=0, the run is the whole string and atNext is 2. The
                // backward scan finds '@' at 2 followed by '-', so runAt is 2.
                if (atNext != -1 && atNext < q) {
                    var k = min(q, n - 1) - 1
                    while (k >= atNext) {
                        if (src.charCodeAt(k) != '@'.code) {
                            k--
                            continue
                        }
                        val after = src.charCodeAt(k + 1)
                        if (after != '{'.code && after != '"'.code) {
                            runAt = k
                            break
                        }
                        k--
                    }
                }
            }
            // Only an '@' after p produces a token, and the token includes it. In the example,
            // type 31 "e1@" is emitted and p becomes 3, where the cached runAt of 2 no longer
            // applies.
            if (runAt > p) {
                emit(31, p, runAt + 1)
                return true
            }
        }
        // Digit runs are checked after the '@' handling. For "12ab", this gives "12" and then a
        // node string.
        if (c >= '0'.code && c <= '9'.code) {
            var q = p + 1
            while (q < n) {
                val ch = src.charCodeAt(q)
                if (ch < '0'.code || ch > '9'.code) break
                q++
            }
            emit(32, p, q)
            return true
        }
        // Handles single characters. Each branch returns true once something is consumed, and
        // false stops the lexer.
        return when (c) {
            '#'.code -> {
                emit(33, p, p + 1)
                true
            }

            '&'.code -> {
                emit(36, p, p + 1)
                true
            }

            '('.code -> opener(c)

            '*'.code -> {
                emit(39, p, p + 1)
                true
            }

            ','.code -> {
                emit(38, p, p + 1)
                true
            }

            '-'.code -> {
                // This branch always consumes: a link if one matches, else a node string, else a
                // lone dash as type 65. Example: a '-' as the last character fails both checks and
                // becomes type 65.
                if (!link(c) && !nodeString()) {
                    emit(65, p, p + 1)
                }
                true
            }

            '.'.code -> link(c) || nodeString()

            ':'.code -> {
                // Three colons form one type 34 token. A single ':' or a pair "::" gives
                // single-colon type 35 tokens.
                if (src.charCodeAt(p + 1) == ':'.code && src.charCodeAt(p + 2) == ':'.code) {
                    emit(34, p, p + 3)
                } else {
                    emit(35, p, p + 1)
                }
                true
            }

            ';'.code -> {
                emit(37, p, p + 1)
                true
            }

            '<'.code -> {
                // If no link matches, a lone '<' becomes type 60 and lexing continues.
                if (link(c)) return true
                emit(60, p, p + 1)
                true
            }

            '='.code -> link(c)

            '>'.code -> {
                // '>' opens a shape whose text and closer are read in state 7.
                push(7)
                emit(51, p, p + 1)
                true
            }

            '['.code -> when {
                // "[|" is one type 50 token and changes no state. Any other '[' opens a shape.
                src.charCodeAt(p + 1) == '|'.code -> {
                    emit(50, p, p + 2)
                    true
                }
                else -> opener(c)
            }

            '\\'.code -> when {
                src.charCodeAt(p + 1) == '|'.code -> {
                    emit(62, p, p + 2)
                    true
                }
                else -> nodeString()
            }

            '^'.code -> {
                emit(61, p, p + 1)
                true
            }

            'o'.code, 'x'.code -> link(c) || nodeString()

            'v'.code -> when {
                // A 'v' followed by a word character starts a node string. Otherwise it is its own
                // type 63 token.
                isWord(src.charCodeAt(p + 1)) -> nodeString()
                else -> {
                    emit(63, p, p + 1)
                    true
                }
            }

            '{'.code, '|'.code -> opener(c)

            '~'.code -> invisLink()

            else -> {
                when {
                    isSpace(c) -> {
                        // Allow links that start with spaces.
                        if (link(c)) return true
                        // Newline runs and spaces are separate token types. The newline check runs
                        // first, and RE_SPACES cannot consume line breaks.
                        e = at(RE_NEWLINE, p)
                        if (e >= 0) {
                            emit(74, p, e)
                            return true
                        }
                        e = at(RE_SPACES, p)
                        if (e >= 0) {
                            emit(75, p, e)
                            return true
                        }
                        false
                    }

                    // Other ASCII characters are read as a node string, and the lexer stops if
                    // none is accepted.
                    c < 128 -> nodeString()

                    // Letters from other scripts give one token per character.
                    isUnicodeLetter(c) -> {
                        emit(66, p, p + 1)
                        true
                    }

                    else -> false
                }
            }
        }
    }

    /**
     * Consume edge text after the start of a link, up to the rest of the link
     * matched by [re]. [a] and [b] are the characters that may begin it.
     */
    fun edgeText(c: Int, re: JsRegExp, a: Int, b: Int): Boolean {
        // A quote inside edge text opens a string through quote(), leaving this state below it on
        // the stack.
        if (c == '"'.code) {
            quote()
            return true
        }
        // If the rest of the link starts here, edge text ends. The state pops back to the one
        // before it, and the link end is emitted as type 40.
        val d = linkChar(p)
        if (d == a || d == b) {
            val e = at(re, p)
            if (e >= 0) {
                pop()
                emit(40, p, e)
                return true
            }
        }
        // At a link character that did not complete the link, this stops with false. For dashes it
        // applies only to "--", since a single '-' is ordinary text.
        if (c == a && (a != '-'.code || src.charCodeAt(p + 1) == '-'.code)) {
            return false
        }
        // Text runs up to a quote, a link character (two dashes for plain links), or a spot where
        // the closing regex matches after whitespace or a head. Example: after "-- ", the text
        // "yes -->" stops at the space before "-->", giving type 42 "yes". The next pass pops and
        // emits the link end.
        var q = p + 1
        while (q < n) {
            val ch = src.charCodeAt(q)
            if (ch == '"'.code) break
            if (ch == a) {
                if (a != '-'.code || src.charCodeAt(q + 1) == '-'.code) break
            } else if (ch == 'x'.code || ch == 'o'.code || ch == '<'.code || ch == b || isSpace(ch)) {
                val dd = linkChar(q)
                if ((dd == a || dd == b) && at(re, q) >= 0) break
            }
            q++
        }
        emit(42, p, q)
        return true
    }

    var ok: Boolean
    do {
        if (p >= n) {
            // Close the value of states that run to the end of the input.
            val type = when (state) {
                0 -> 76
                3 -> 3
                4 -> 5
                5 -> 6
                13 -> 19
                14 -> 8
                15 -> 9
                else -> -1
            }
            if (type != -1) {
                emit(type, n, n)
            }
            // The final type 0 token is added directly, so p is not moved.
            types.add(0)
            texts.add("")
            starts.add(n)
            return Tokens(types, texts, starts)
        }
        val c = src.charCodeAt(p)
        // Reset on each pass. Only code that cannot consume sets it to false, which ends the loop.
        ok = true
        when (state) {
            0 -> ok = fromInitial(c)

            // Quoted string
            1 -> if (c == '"'.code) {
                // Inside a plain string, a quote followed by a backtick opens a markdown string.
                // Any other quote closes the string.
                if (src.charCodeAt(p + 1) == '`'.code) {
                    push(2)
                    p += 2
                } else {
                    pop()
                    p++
                }
            } else {
                // An unterminated string runs to n. An empty string "" produces no text token,
                // because the closing quote is handled first.
                val e = src.indexOf('"', p)
                emit(11, p, if (e == -1) n else e)
            }

            // Markdown string
            2 -> when (c) {
                '"'.code -> quote()
                '`'.code -> if (src.charCodeAt(p + 1) == '"'.code) {
                    // A backtick followed by a quote closes the markdown string. A lone backtick
                    // fails.
                    pop()
                    p += 2
                } else {
                    ok = false
                }
                else -> {
                    // Markdown text stops at a quote or a backtick, so both are handled by the
                    // branches above on the next pass.
                    var q = p + 1
                    while (q < n) {
                        val ch = src.charCodeAt(q)
                        if (ch == '"'.code || ch == '`'.code) break
                        q++
                    }
                    emit(10, p, q)
                }
            }

            // Single-line accessibility title or description
            3, 4 -> {
                // The value runs to the next LF, which is not included, or to n. The state is
                // popped before emitting, so this one token completes the statement.
                var e = src.indexOf('\n', p)
                if (e == -1) e = n
                val type = if (state == 3) 3 else 5
                pop()
                emit(type, p, e)
            }

            // Multi-line accessibility description
            5 -> if (c == '}'.code) {
                pop()
                p++
            } else {
                // The description may span lines; only '}' ends it.
                var e = src.indexOf('}', p)
                if (e == -1) e = n
                emit(6, p, e)
            }

            // After the graph keyword
            6 -> if (c == '"'.code) {
                quote()
            } else {
                // Example: for "graph\nA", the newline matches RE_NODIR, the state pops and type
                // 24 is emitted. For "graph TD", RE_DIR matches from the space and emits type 25 "
                // TD".
                val nodir = at(RE_NODIR, p)
                if (nodir >= 0) {
                    pop()
                    emit(24, p, nodir)
                } else {
                    var e = at(RE_DIR, p)
                    if (e < 0) e = at(RE_DIR_SYM, p)
                    if (e < 0) e = at(RE_DIR_V, p)
                    if (e >= 0) {
                        pop()
                        emit(25, p, e)
                    } else {
                        // If the input is neither a blank line nor a direction, only an invisible
                        // link or a shape opener is accepted. Otherwise lexing stops.
                        ok = invisLink() || opener(c)
                    }
                }
            }

            // Node shape text
            7 -> {
                // Closers pop whatever state lies below, without checking which opener pushed this
                // one. The two- and three-character closing forms are tried before the single
                // ones.
                val d = src.charCodeAt(p + 1)
                when (c) {
                    '"'.code -> quote()
                    '('.code, '['.code, '{'.code -> opener(c)
                    ')'.code -> {
                        pop()
                        if (d == ']'.code) {
                            emit(52, p, p + 2)
                        } else if (d == ')'.code && src.charCodeAt(p + 2) == ')'.code) {
                            emit(54, p, p + 3)
                        } else {
                            emit(68, p, p + 1)
                        }
                    }
                    ']'.code -> {
                        pop()
                        when (d) {
                            ')'.code -> emit(46, p, p + 2)
                            ']'.code -> emit(48, p, p + 2)
                            else -> emit(70, p, p + 1)
                        }
                    }
                    '|'.code -> {
                        pop()
                        emit(67, p, p + 1)
                    }
                    '}'.code -> {
                        pop()
                        emit(72, p, p + 1)
                    }
                    else -> if ((c != '~'.code && !isSpace(c)) || !invisLink()) {
                        // Text runs to the next quote, bracket, brace or pipe, so nested openers
                        // and closers are handled on the next pass.
                        var q = p + 1
                        while (q < n) {
                            when (src.charCodeAt(q)) {
                                '"'.code, '('.code, ')'.code, '['.code, ']'.code,
                                '{'.code, '|'.code, '}'.code -> break
                            }
                            q++
                        }
                        emit(44, p, q)
                    }
                }
            }

            // Circle node text, closed by "-)"
            8 -> {
                // Besides "-)", the pairs "/)" and "))" also close this shape. A lone closer of
                // any kind stops the lexer.
                val d = src.charCodeAt(p + 1)
                if (c == '"'.code) {
                    quote()
                } else if ((c != '~'.code && !isSpace(c)) || !invisLink()) {
                    if ((c == '-'.code || c == '/'.code || c == ')'.code) && d == ')'.code) {
                        pop()
                        emit(43, p, p + 2)
                    } else if (c == '('.code || c == '['.code || c == '{'.code) {
                        opener(c)
                    } else if (c == ')'.code || c == ']'.code || c == '}'.code) {
                        ok = false
                    } else {
                        // Text stops before a bracket, brace or quote, before a "-)" or "/)"
                        // closer, and before an invisible link that starts with '~' or follows
                        // whitespace.
                        var q = p + 1
                        while (q < n) {
                            val ch = src.charCodeAt(q)
                            if (ch == '"'.code || ch == '('.code || ch == ')'.code || ch == '['.code ||
                                ch == ']'.code || ch == '{'.code || ch == '}'.code
                            ) {
                                break
                            }
                            if ((ch == '-'.code || ch == '/'.code) && src.charCodeAt(q + 1) == ')'.code) break
                            if ((ch == '~'.code || isSpace(ch)) && invisAhead(q) && at(RE_INVIS_LINK, q) >= 0) break
                            q++
                        }
                        emit(44, p, q)
                    }
                }
            }

            // Trapezoid node text
            9 -> {
                // Any of '(', ')', ']', '\\', '?' or '=' followed by ']' closes the shape as type
                // 56, and "/]" closes it as type 57. A '/' or '\\' not before ']' is one character
                // of text.
                val d = src.charCodeAt(p + 1)
                if (c == '"'.code) {
                    quote()
                } else if ((c != '~'.code && !isSpace(c)) || !invisLink()) {
                    when (c) {
                        '('.code -> if (d == ']'.code) {
                            pop()
                            emit(56, p, p + 2)
                        } else {
                            opener(c)
                        }

                        ')'.code, ']'.code -> if (d == ']'.code) {
                            pop()
                            emit(56, p, p + 2)
                        } else {
                            // A ')' or ']' not followed by ']' stops the lexer, as does any '}'
                            // below.
                            ok = false
                        }

                        '/'.code -> if (d == ']'.code) {
                            pop()
                            emit(57, p, p + 2)
                        } else {
                            emit(44, p, p + 1)
                        }

                        '['.code, '{'.code -> opener(c)

                        '\\'.code -> if (d == ']'.code) {
                            pop()
                            emit(56, p, p + 2)
                        } else {
                            emit(44, p, p + 1)
                        }

                        '}'.code -> ok = false

                        else -> if ((c == '?'.code || c == '='.code) && d == ']'.code) {
                            pop()
                            emit(56, p, p + 2)
                        } else {
                            // Text stops at the characters that may begin a closer or an opener.
                            // '?' and '=' are not among them.
                            var q = p + 1
                            while (q < n) {
                                when (src.charCodeAt(q)) {
                                    '('.code, ')'.code, '/'.code, '['.code, '\\'.code,
                                    ']'.code, '{'.code, '}'.code -> break
                                }
                                q++
                            }
                            emit(44, p, q)
                        }
                    }
                }
            }

            // Edge text inside a link
            10 -> ok = edgeText(c, RE_LINK, '-'.code, NONE)
            // NONE as b means plain and thick links have a single link character. Dotted edge text
            // also watches for '-', since "-.->" begins with it.
            11 -> ok = edgeText(c, RE_THICK_LINK, '='.code, NONE)
            12 -> ok = edgeText(c, RE_DOTTED_LINK, '.'.code, '-'.code)

            // Click target
            13 -> if (c == '"'.code) {
                // A quoted target opens a string and keeps this state below it.
                quote()
            } else if (isSpace(c)) {
                // The first whitespace character ends the target state and is skipped without a
                // token.
                pop()
                p++
            } else {
                var q = p + 1
                while (q < n && !isSpace(src.charCodeAt(q))) q++
                emit(19, p, q)
            }

            // Callback name
            14 -> if (c == '('.code) {
                // The name state is popped either way. An empty "()" is skipped; otherwise state
                // 15 reads the arguments, and its pop returns to the state before the call.
                val e = at(RE_EMPTY_CALL, p)
                pop()
                if (e >= 0) {
                    p = e
                } else {
                    push(15)
                    p++
                }
            } else {
                // The name runs to the next '(' or to n. If the paren is missing, state 14 stays
                // open until the end-of-input token closes it as type 8.
                var e = src.indexOf('(', p)
                if (e == -1) e = n
                emit(8, p, e)
            }

            // Callback arguments
            15 -> if (c == ')'.code) {
                pop()
                p++
            } else {
                var e = src.indexOf(')', p)
                if (e == -1) e = n
                emit(9, p, e)
            }

            // Shape data inside "@{ ... }"
            16 -> when (c) {
                '"'.code -> {
                    // The opening quote is its own type 7 token, so quotes frame the quoted value
                    // in the token stream.
                    push(17)
                    emit(7, p, p + 1)
                }
                '^'.code -> ok = false
                '}'.code -> {
                    pop()
                    p++
                }
                else -> {
                    // Unquoted shape data runs to a quote, a '^' or a '}'.
                    var q = p + 1
                    while (q < n) {
                        when (src.charCodeAt(q)) {
                            '"'.code, '^'.code, '}'.code -> break
                        }
                        q++
                    }
                    emit(7, p, q)
                }
            }

            // Quoted string inside shape data; line breaks become <br/>
            17 -> if (c == '"'.code) {
                // The closing quote is also emitted as type 7 and returns to state 16.
                pop()
                emit(7, p, p + 1)
            } else {
                var e = src.indexOf('"', p)
                if (e == -1) e = n
                // Added directly because the text differs from the slice: a newline and the
                // indentation after it become "<br/>". For example, "a\n  b" gives "a<br/>b",
                // while p still moves to the quote.
                types.add(7)
                texts.add(src.jsSlice(p, e).jsReplace(RE_BR, "<br/>"))
                starts.add(p)
                p = e
            }
        }
    } while (ok)

    // Reached only when some code returned false. The type 1 token marks p, where lexing stopped,
    // and no closing token is added for the open state.
    types.add(1)
    texts.add("")
    starts.add(p)
    return Tokens(types, texts, starts)
}
