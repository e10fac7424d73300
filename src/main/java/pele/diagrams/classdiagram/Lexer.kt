/*
 * Splits class-diagram source into tokens, stored as three parallel lists: a numeric type, the
 * sliced text and its start offset. The main loop reads the character at the cursor `p` and hands
 * it to the handler for the current `state`. A handler either emits a token, which also moves `p`,
 * or moves `p` itself without emitting, or returns false. Nested constructs such as strings,
 * `class` bodies and namespaces push the current state and pop it when they close. At end of
 * input, the end token for the current state and a type-0 token are appended. An unrecognised
 * character instead ends the lists with a type-1 token.
 */
package pele.diagrams.classdiagram

import pele.js.JsRegExp
import pele.js.charCodeAt
import pele.js.jsSlice
import pele.util.isSpace
import pele.util.isUnicodeLetter
import pele.util.isWord

// Hand-written lexer for class diagrams: a state machine with a state stack. Within each state the order of
// the checks decides which rule wins.

// Token emitted at end of input, indexed by the current state.
private val AT_END = intArrayOf(4, 6, 4, 9, 44, 45, 12, 14, 15, 4, 56, 4, 56)

/**
 * Sticky regexes tested from the cursor; the leading `.*` lets text before "direction" on the same
 * line become part of the match. A match stops before the line feed, and list index i selects
 * token type 29 + i.
 */
private val RE_DIRECTION = listOf(
    JsRegExp(".*direction\\s+TB[^\\n]*",  "y"),
    JsRegExp(".*direction\\s+BT[^\\n]*",  "y"),
    JsRegExp(".*direction\\s+RL[^\\n]*",  "y"),
    JsRegExp(".*direction\\s+LR[^\\n]*",  "y"),
)

/**
 * The global flag makes `test` start at `lastIndex`; after a match, `lastIndex` is one past the
 * terminator, so `direction()` subtracts one to get the line end.
 */
private val RE_LINE_END = JsRegExp("[\\n\\r\u2028\u2029]", "g")

internal fun tokenize(src: String): Tokens {
    val n = src.length

    val types  = ArrayList<Int>()
    val texts  = ArrayList<String>()
    val starts = ArrayList<Int>()

    val stack = ArrayList<Int>()
    var state = 0   // INITIAL

    var p = 0       // current position

    // ----- direction lookup state -----
    var dirNext = src.indexOf("direction", 0)   // next occurrence of "direction" in the source
    // Cached end of the line the cursor is on; -1 forces the first computation.
    var lineEnd = -1
    // Positions before this offset lie on a line already known to have no direction match, so
    // `direction()` skips the regexes there.
    var dirFailed = 0

    // ----- emitting and moving -----

    fun emit(type: Int, s: Int, e: Int): Boolean {
        types.add(type); texts.add(jsSlice(src, s, e)); starts.add(s)
        // Each token moves the cursor to its end, so handlers that return `emit(...)` need no
        // separate advance.
        p = e
        return true   // always true, so it can close a chain of && checks
    }

    fun push(s: Int) { stack.add(state); state = s }
    // Popping an empty stack leaves the current state unchanged.
    fun pop() { if (stack.size > 0) state = stack.removeAt(stack.size - 1) }

    fun cc(i: Int): Int = charCodeAt(src, i)

    // `word` at the cursor that is not followed by a word char
    fun kw(word: String): Boolean =
        src.startsWith(word, p) && !isWord(cc(p + word.length))

    fun skipWs(q0: Int): Int {
        var q = q0
        while (q < n && isSpace(cc(q))) q++
        return q
    }

    // A missing delimiter yields `n`, so the text runs to the end of input and the end token
    // reflects the still-pushed state.
    fun until(ch: Char): Int {
        val e = src.indexOf(ch, p)
        return if (e == -1) n else e
    }

    // Whitespace run at the cursor. If it contains a line feed, a NEWLINE token is emitted up to and
    // including the last line feed; otherwise the run is skipped without a token.
    fun space(leaves: Boolean) {
        // Example: for " \n \n  x" a NEWLINE token covers " \n \n"; the two trailing spaces form a
        // later run with no line feed and are skipped.
        var q = p
        var k = -1
        var c = cc(q)
        while (q < n && isSpace(c)) {
            if (c == 0x0A) k = q
            q++
            c = cc(q)
        }
        if (k < 0) { p = q; return }          // no line feed — skipped, no token
        // Popping before the emit records the NEWLINE while lexing continues in the outer state.
        if (leaves) pop()                     // leave the state before the newline is consumed
        emit(3, p, k + 1)                   // the whitespace up to and including the last "\n"
    }

    // keywords shared by several states
    fun keyword(c: Int): Boolean {
        when (c) {
            0x3C -> if (cc(p + 1) == 0x3C) return emit(20, p, p + 2)    // <<
            0x3E -> if (cc(p + 1) == 0x3E) return emit(21, p, p + 2)    // >>
            0x6E -> { // n
                // "note for" must be tried before "note", because "note" followed by a space also
                // passes `kw`.
                if (kw("note for")) return emit(24, p, p + 8)
                if (kw("note"))     return emit(25, p, p + 4)
            }
            0x63 -> { // c
                if (kw("cssClass"))  return emit(48, p, p + 8)
                if (kw("callback"))  return emit(40, p, p + 8)
                if (kw("click"))     return emit(43, p, p + 5)
            }
            0x6C -> if (kw("link")) return emit(41, p, p + 4)                  // l
            0x68 -> if (kw("href")) return emit(46, p, p + 4)                  // h
        }
        return false
    }

    // ----- tokens shared by several states -----

    fun common(c: Int): Boolean {
        // Keywords are tried first, so "<<" beats a single "<" and "note" is not read as a plain
        // word.
        if (keyword(c)) return true
        val d = cc(p + 1)
        when (c) {
            // A "(" not followed by ")" falls through to the word and letter checks below.
            0x28 -> return d == 0x29 && emit(37, p, p + 2)                         // ()
            // Opening delimiters enter a nested state and are consumed without a token.
            0x60 -> { push(2); p++; return true }                                   // `
            0x22 -> { push(1); p++; return true }                                   // "
            0x7E -> { push(3); p++; return true }                                   // ~
            // An underscore that starts none of these targets falls through to the word checks.
            0x5F -> {                                                               // _
                if (kw("_self"))   return emit(42, p, p + 5)
                if (kw("_blank"))  return emit(42, p, p + 6)
                if (kw("_parent")) return emit(42, p, p + 7)
                if (kw("_top"))    return emit(42, p, p + 4)
            }
            0x21, 0x23, 0x24, 0x26, 0x27, 0x2C, 0x2F, 0x3F, 0x5C ->     // ! # $ & ' , / ? \
                return emit(60, p, p + 1)
            0x25 -> return emit(51, p, p + 1)                                      // %
            0x5B -> return emit(5, p, p + 1)                                       // [
            0x5D -> return emit(7, p, p + 1)                                       // ]
            0x2A -> return emit(35, p, p + 1)                                      // *
            0x2B -> return emit(58, p, p + 1)                                      // +
            0x3C -> return if (d == 0x7C) emit(34, p, p + 2)
                           else emit(36, p, p + 1)
            0x3E -> return emit(36, p, p + 1)
            // A "|" not followed by ">" is rejected at once, skipping the word checks.
            0x7C -> return if (d == 0x3E) emit(34, p, p + 2) else false
            0x3D -> return emit(59, p, p + 1)
            0x2D -> return if (d == 0x2D) emit(38, p, p + 2) else emit(52, p, p + 1)
            0x2E -> return if (d == 0x2E) emit(39, p, p + 2) else emit(8, p, p + 1)
            // A lone "o" is its own token, while "ox" continues to the word scan.
            0x6F -> if (!isWord(d)) return emit(33, p, p + 1)                      // o
            0x3A -> {
                // text after ':' up to a line feed, ':' or ';'
                var q = p + 1
                while (q < n) {
                    val b = cc(q)
                    if (b == 0x0A || b == 0x3A || b == 0x3B) break
                    q++
                }
                if (q > p + 1) return emit(10, p, q)
                // otherwise ':::'
                return d == 0x3A && cc(p + 2) == 0x3A && emit(19, p, p + 3)
            }
        }
        if (isWord(c)) {
            var q = p + 1
            while (isWord(cc(q))) q++
            return emit(27, p, q)
        }
        // Fallback for a single letter that is not a word character.
        return isUnicodeLetter(c) && emit(53, p, p + 1)
    }

    fun direction(): Boolean {
        // the regex tests only run when a "direction" lies on the current line and that line has not failed yet
        if (dirNext == -1 || p < dirFailed) return false
        // Once the cursor has passed the cached occurrence, the next occurrence is searched from
        // the cursor.
        if (dirNext < p) dirNext = src.indexOf("direction", p)
        if (dirNext == -1) return false

        if (lineEnd < p) {
            RE_LINE_END.lastIndex = p
            lineEnd = if (RE_LINE_END.test(src)) RE_LINE_END.lastIndex - 1 else n
        }
        // An occurrence on a later line cannot match from here.
        if (dirNext >= lineEnd) return false
        for (i in 0 until 4) {
            val re = RE_DIRECTION[i]
            re.lastIndex = p
            if (re.test(src)) return emit(29 + i, p, re.lastIndex)
        }
        // Marks the rest of this line as failed.
        dirFailed = lineEnd
        return false
    }

    // ----- the top-level state -----

    fun initial(c: Int): Boolean {
        // Tried before everything else, so a whole "direction LR" line becomes one token even if
        // it begins with a keyword.
        if (direction()) return true

        if (isSpace(c)) { space(false); return true }

        when (c) {
            0x2C -> return emit(28, p, p + 1)                                    // ,
            // A "%%" line and its trailing CR/LF characters are dropped with no token; a single
            // "%" falls through to `common`.
            0x25 -> if (cc(p + 1) == 0x25) {                                     // %% comment line
                var q = until('\n')
                while (q < n && (cc(q) == 0x0A || cc(q) == 0x0D)) q++
                p = q
                return true
            }
            0x5B -> if (src.startsWith("*]", p + 1)) return emit(55, p, p + 3)
            0x6E -> if (kw("namespace")) { push(11); return emit(18, p, p + 9) }
            0x63 -> {
                // The longer form is tried first so that the "-v2" suffix is included.
                if (kw("classDiagram-v2")) return emit(2, p, p + 15)
                if (kw("classDiagram"))    return emit(2, p, p + 12)
                // "call" followed by whitespace emits nothing; the cursor skips the whitespace and
                // state 4 reads the callee. "callback" does not match here because its fifth
                // character is not a space.
                if (src.startsWith("call", p) && isSpace(cc(p + 4))) {
                    p = skipWs(p + 4); push(4); return true
                }
                if (kw("classDef"))     return emit(26, p, p + 8)
                if (kw("class"))      { push(9); return emit(22, p, p + 5) }
            }
            0x73 -> if (kw("style")) return emit(47, p, p + 5)
            0x23 -> return emit(50, p, p + 1)
            0x61 -> {                                            // a
                // `t` records whether the title or the description form matched; the prefix check
                // has no word boundary.
                val t = src.startsWith("accTitle", p)
                if (t || src.startsWith("accDescr", p)) {
                    val q = skipWs(p + 8)
                    val d = cc(q)
                    if (d == 0x3A) {                               // accTitle: / accDescr:
                        // The token covers the keyword, the colon and the whitespace after it;
                        // state 6 or 7 then takes the rest of the line.
                        emit(if (t) 11 else 13, p, skipWs(q + 1))
                        push(if (t) 6 else 7)
                        return true
                    }
                    // Only the description form accepts a braced block.
                    if (d == 0x7B && !t) {                        // accDescr{
                        p = skipWs(q + 1); push(8); return true
                    }
                }
            }
        }
        // A ':' that `common` rejects (one followed directly by a terminator) becomes token 49 at
        // top level.
        return common(c) || (c == 0x3A && emit(49, p, p + 1))
    }

    // ----- lexAll -----

    while (true) {
        if (p >= n) {
            // `AT_END` has one entry for each state from 0 to 12.
            types.add(AT_END[state]); texts.add(""); starts.add(n)
            types.add(0);             texts.add(""); starts.add(n)
            return Tokens(types, texts, starts)
        }
        val c = cc(p)
        val recognized = when (state) {
            0 -> initial(c)
            1 -> {                                           // inside "..."
                // The closing quote is consumed without a token, and the content before it is one
                // token.
                if (c == 0x22) { pop(); p++ }
                else emit(6, p, until('"'))
                true
            }
            2 -> {                                           // inside `...`
                if (c == 0x22) { push(1); p++ }
                else if (!keyword(c)) {
                    if (c == 0x7E) { push(3); p++ }
                    else if (c == 0x60) { pop(); p++ }
                    else emit(54, p, until('`'))
                }
                true
            }
            3 -> {                                           // inside ~...~
                if (c == 0x22) { push(1); p++ }
                else if (!keyword(c)) {
                    if (c == 0x7E) { pop(); p++ }
                    else emit(9, p, until('~'))
                }
                true
            }
            4 -> {                                           // after `call`
                // After "(", the state returns to the one before `call`; "()" with only whitespace
                // inside is skipped entirely, while other arguments are read in state 5.
                if (c == 0x28) {
                    val q = skipWs(p + 1)
                    pop()
                    if (cc(q) == 0x29) p = q + 1
                    else { push(5); p++ }
                } else emit(44, p, until('('))
                true
            }
            5 -> {                                           // call arguments
                if (c == 0x29) { pop(); p++ }
                else emit(45, p, until(')'))
                true
            }
            6, 7 -> {                                        // accTitle: / accDescr: value
                // The value stops before the line feed, and the state pops at once, so the outer
                // state handles the newline.
                emit(if (state == 6) 12 else 14, p, until('\n'))
                pop()
                true
            }
            8 -> {                                           // accDescr { ... }
                if (c == 0x7D) { pop(); p++ }
                else emit(15, p, until('}'))
                true
            }
            9 -> when {                                      // after `class`
                isSpace(c) -> { space(true); true }
                // Pops both state 9 and the state below it, then emits the brace.
                c == 0x7D -> { pop(); pop(); emit(17, p, p + 1) }
                // State 10 sits on top of 9, so the body's closing brace returns to 9, which stays
                // active until a newline pops it.
                c == 0x7B -> { push(10); emit(16, p, p + 1) }
                else -> common(c)
            }
            10 -> when {                                     // class body
                c == 0x22 -> { push(1); p++; true }
                c == 0x7D -> { pop(); emit(17, p, p + 1) }
                c == 0x5B && src.startsWith("*]", p + 1) -> emit(55, p, p + 3)
                c == 0x7B -> emit(57, p, p + 1)
                // A bare line feed inside a body is skipped without a token.
                c == 0x0A -> { p++; true }
                else -> {
                    // member text up to a line feed or a brace
                    var q = p + 1
                    // Leading spaces are kept: "  int x\n" yields the member text "  int x".
                    while (q < n) { val b = cc(q); if (b == 0x0A || b == 0x7B || b == 0x7D) break; q++ }
                    emit(23, p, q)
                }
            }
            11 -> when {                                     // after `namespace`
                isSpace(c) -> { space(true); true }
                c == 0x7B -> { push(12); emit(16, p, p + 1) }
                // Pops without consuming the brace, so the outer state handles the same "}" on the
                // next pass.
                c == 0x7D -> { pop(); true }
                c == 0x6E && kw("namespace") -> { push(11); emit(18, p, p + 9) }
                else -> common(c)
            }
            12 -> when {                                     // namespace body
                // Passing false keeps newlines from leaving the namespace body.
                isSpace(c) -> { space(false); true }
                c == 0x7D -> { pop(); emit(17, p, p + 1) }
                c == 0x6E && kw("namespace") -> { push(11); emit(18, p, p + 9) }
                c == 0x5B && src.startsWith("*]", p + 1) -> emit(55, p, p + 3)
                c == 0x63 && kw("class") -> { push(9); emit(22, p, p + 5) }
                else -> common(c)
            }
            else -> true
        }
        if (!recognized) {
            // Lexing stops here, and the end-of-input tokens are not appended.
            types.add(1); texts.add(""); starts.add(p)
            return Tokens(types, texts, starts)
        }
    }
}
