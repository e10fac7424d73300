/*
 * Turns C4 diagram source into three parallel lists of token types, start offsets and end offsets,
 * and returns them as Tokens. A single loop acts as a state machine. State 0 reads statements,
 * state 1 opens an argument list, states 2 to 6 read arguments, state 7 reads an accTitle or
 * accDescr line value, and the final branch reads an accDescr block. emit records a token and also
 * moves p to the token's end, so every branch that emits nothing must advance p itself. Lexing
 * ends with type 0 after a per-state end token, or stops at an empty type-1 error token.
 */
package pele.diagrams.c4

import pele.js.JsRegExp
import pele.js.charCodeAt
import pele.js.jsSlice
import pele.util.isSpace
import pele.util.isWord

// Keyword -> token type; several aliases share a type.
private val KEYWORDS: Map<String, Int> = mapOf(
    "C4Context" to 14,
    "C4Container" to 15,
    "C4Component" to 16,
    "C4Dynamic" to 17,
    "C4Deployment" to 18,
    "Person" to 19,
    "Person_Ext" to 20,
    "System" to 21,
    "SystemDb" to 22,
    "SystemQueue" to 23,
    "System_Ext" to 24,
    "SystemDb_Ext" to 25,
    "SystemQueue_Ext" to 26,
    "Container" to 27,
    "ContainerDb" to 28,
    "ContainerQueue" to 29,
    "Container_Ext" to 30,
    "ContainerDb_Ext" to 31,
    "ContainerQueue_Ext" to 32,
    "Component" to 33,
    "ComponentDb" to 34,
    "ComponentQueue" to 35,
    "Component_Ext" to 36,
    "ComponentDb_Ext" to 37,
    "ComponentQueue_Ext" to 38,
    "Enterprise_Boundary" to 39,
    "System_Boundary" to 40,
    "Boundary" to 41,
    "Container_Boundary" to 42,
    "Deployment_Node" to 43,
    "Node" to 43,
    "Node_L" to 44,
    "Node_R" to 45,
    "Rel" to 46,
    "BiRel" to 47,
    "Rel_Up" to 48,
    "Rel_U" to 48,
    "Rel_Down" to 49,
    "Rel_D" to 49,
    "Rel_Left" to 50,
    "Rel_L" to 50,
    "Rel_Right" to 51,
    "Rel_R" to 51,
    "Rel_Back" to 52,
    "RelIndex" to 53,
    "UpdateElementStyle" to 54,
    "UpdateRelStyle" to 55,
    "UpdateLayoutConfig" to 56,
)

// Sticky; first match in TB, BT, RL, LR order.
private val RE_DIRECTION: List<JsRegExp> = listOf(
    JsRegExp(".*direction\\s+TB[^\\n]*", "y"), JsRegExp(".*direction\\s+BT[^\\n]*", "y"),
    JsRegExp(".*direction\\s+RL[^\\n]*", "y"), JsRegExp(".*direction\\s+LR[^\\n]*", "y"),
)

// JS line terminators
private val RE_LINE_END = JsRegExp("[\\n\\r\u2028\u2029]", "g")

// bare `title` with no text on its line
private val RE_BARE_TITLE = JsRegExp("title[^\\S\\r\\n]*(?=[\\r\\n]|$)\\s*", "y")

fun tokenize(src: String): Tokens {
    val n = src.length
    val types = mutableListOf<Int>()
    val starts = mutableListOf<Int>()
    val ends = mutableListOf<Int>()
    var state = 0
    // Type for the value token that state 7 emits: 9 after accTitle and 11 after accDescr.
    var accValue = 9
    var p = 0
    var done = false
    var dirNext = -2  // direction keyword cache: -1 = none, >=0 = index, -2 = stale
    // lineEnd caches the index of the current line's terminator, so the terminator search runs
    // once per line.
    var lineEnd = -1
    // Positions before dirFailed are on a line where direction matching already failed, so they
    // are not retried.
    var dirFailed = 0

    fun emit(type: Int, s: Int, e: Int) {
        types.add(type); starts.add(s); ends.add(e)
        // A zero-width token (e == p) leaves p unchanged.
        p = e
    }

    fun skipWs(q0: Int): Int { var q = q0; while (q < n && isSpace(charCodeAt(src, q))) q++; return q }
    // Start position of the next occurrence of ch at or after from (n when absent).
    fun upTo(ch: String, from: Int): Int { val q = src.indexOf(ch, from); return if (q == -1) n else q }

    // `kw` at p followed by whitespace and a non-empty body -> one token
    // spanning the keyword and the body up to a newline, '#' or ';'.
    fun statement(kw: String, type: Int): Boolean {
        val wsAt = p + kw.length
        // The keyword must be followed by whitespace, so "titles" is not taken as title.
        if (!src.startsWith(kw, p) || !isSpace(charCodeAt(src, wsAt))) return false
        var q = wsAt + 1
        val from = q
        while (q < n) {
            val c = charCodeAt(src, q)
            // The body stops at a newline (10), '#' (35) or ';' (59); a '\r' stays in the body.
            if (c != 10 && c != 35 && c != 59) q++ else break
        }
        // An empty body returns false so the caller can try other rules. For "title x\n" at 0,
        // wsAt is 5 and q stops at 7, giving a token over [0,7).
        if (q == from) return false
        emit(type, p, q); return true
    }

    while (true) {
        if (done) { emit(0, n, n); break }
        // At end of input the current state gets one more pass to emit its end token; the next
        // pass emits type 0.
        if (p >= n) done = true
        val c = charCodeAt(src, p)
        if (state == 0) {
            if (p >= n) { emit(64, n, n); continue }
            // direction statement
            if (dirNext != -1 && p >= dirFailed) {
                // The cache is refreshed only when it lies behind p; once indexOf gives -1, the
                // search is skipped for the rest of the input.
                if (dirNext < p) dirNext = src.indexOf("direction", p)
                if (dirNext != -1) {
                    if (lineEnd < p) {
                        RE_LINE_END.lastIndex = p
                        // After a global match, lastIndex is just past the terminator, so
                        // subtracting 1 gives its index; with no terminator, n is used.
                        lineEnd = if (RE_LINE_END.test(src)) RE_LINE_END.lastIndex - 1 else n
                    }
                    // The sticky patterns start with .*, so they can match from p across earlier
                    // text on the line; TB, BT, RL and LR give types 2 to 5.
                    if (dirNext < lineEnd) {
                        var mHit = false
                        var di = 0
                        while (di < RE_DIRECTION.size && !mHit) {
                            RE_DIRECTION[di].lastIndex = p
                            if (RE_DIRECTION[di].test(src)) { emit(2 + di, p, RE_DIRECTION[di].lastIndex); mHit = true }
                            di++
                        }
                        if (mHit) continue
                        // Skips further direction checks for the rest of this line.
                        dirFailed = lineEnd
                    }
                }
            }
            // bare title is skipped; otherwise a title statement
            if (c == 116 /*t*/) {
                RE_BARE_TITLE.lastIndex = p
                // A bare title and the whitespace after it are dropped without a token.
                if (RE_BARE_TITLE.test(src)) { p = RE_BARE_TITLE.lastIndex; continue }
                if (statement("title", 6)) continue
            }
            if (c == 97 /*a*/) {
                // accDescription is tried before accDescr because accDescr is a prefix of it; both
                // short forms are 8 characters long, hence p + 8.
                if (statement("accDescription", 7)) continue
                val accTitle = src.startsWith("accTitle", p)
                if (accTitle || src.startsWith("accDescr", p)) {
                    val q = skipWs(p + 8); val d = charCodeAt(src, q)
                    if (d == 58 /*:*/) { emit(if (accTitle) 8 else 10, p, skipWs(q + 1)); accValue = if (accTitle) 9 else 11; state = 7; continue }
                    // The opening brace produces no token; the block text is read by the final
                    // branch of the loop.
                    if (d == 123 /*{*/ && !accTitle) { p = skipWs(q + 1); state = 8; continue }
                }
            }
            // A %% line is skipped together with every newline and carriage return that follows
            // it.
            if (c == 37 /*%*/ && charCodeAt(src, p + 1) == 37) { var q = upTo("\n", p + 2); while (q < n && (charCodeAt(src, q) == 10 || charCodeAt(src, q) == 13)) q++; p = q; continue }
            if (isSpace(c)) {
                var q = p; var last = -1
                while (q < n) { val ch = charCodeAt(src, q); if (!isSpace(ch)) break; if (ch == 10) last = q; q++ }
                // A whitespace run that contains a newline becomes one type-13 token ending just
                // after the last newline. For "  \n  x", the token covers [0,3) and the next pass
                // skips to 5.
                if (last != -1) { emit(13, p, last + 1); continue }
                p = q; continue
            }
            if (c == 123 /*{*/) { emit(62, p, p + 1); continue }
            if (c == 125 /*}*/) { emit(63, p, p + 1); continue }
            if (isWord(c)) {
                var q = p + 1
                while (q < n && isWord(charCodeAt(src, q))) q++
                val kind = if (q - p <= 19) KEYWORDS[jsSlice(src, p, q)] else null
                if (kind != null) {
                    // Headers 14 to 18 stay in state 0; elements, relations and style updates go
                    // on to read arguments.
                    if (kind > 18) state = 1
                    emit(kind, p, q); continue
                }
            }
            // empty error token ends lexing
            emit(1, p, p); break
        }
        if (state == 1) {
            if (p >= n) { emit(57, n, n); continue }
            // Spaces after '(' are skipped; if a ',' comes next, an empty-argument token 58 covers
            // it. "( ,x" gives 58 over [0,3).
            if (c == 40) {
                var q = p + 1; while (charCodeAt(src, q) == 32) q++
                if (charCodeAt(src, q) == 44) { emit(58, p, q + 1) } else p++
                state = 2; continue
            }
            if (c == 41) { p++; state = 0; continue }
            // Anything else, including a space between the keyword and '(', is an error.
            emit(1, p, p); break
        }
        if (state == 2) {
            if (p >= n) continue
            when (c) {
                41 -> { p++; state = 0 }
                // ",," is an empty argument 58 covering both commas; a single comma is skipped.
                44 -> { if (charCodeAt(src, p + 1) == 44) emit(58, p, p + 2) else p++ }
                else -> {
                    var q = p; while (charCodeAt(src, q) == 32) q++
                    when (charCodeAt(src, q)) {
                        // "" is an empty argument; any other quote opens quoted text in state 3.
                        34 /*"*/ -> { if (charCodeAt(src, q + 1) == 34) { emit(58, p, q + 2) } else { p = q + 1; state = 3 } }
                        // '$' begins a named argument of the form $name="value".
                        36 /*$*/ -> { p = q + 1; state = 4 }
                        else -> emit(59, p, upTo(",", p))
                    }
                }
            }
            continue
        }
        if (state == 3) {
            // Quoted text up to the closing quote is token 59; that quote returns the lexer to
            // state 2.
            if (c == 34) { p++; state = 2 } else emit(59, p, upTo("\"", p)); continue
        }
        // Token 60 is the name from after '$' up to '='.
        if (state == 4) { emit(60, p, upTo("=", p)); state = 5; continue }
        if (state == 5) {
            if (p >= n) continue
            var q = p + 1
            // After '=', spaces are skipped; a '"' must follow, otherwise an error is emitted.
            if (c == 61) while (charCodeAt(src, q) == 32) q++
            if (c == 61 && charCodeAt(src, q) == 34) { p = q + 1; state = 6; continue }
            emit(1, p, p); break
        }
        if (state == 6) {
            if (p < n) {
                // Token 61 is the value up to its closing quote.
                if (c == 34) { p++; state = 2 } else emit(61, p, upTo("\"", p))
            }
            continue
        }
        // The value ends before the newline, which state 0 then reads.
        if (state == 7) { emit(accValue, p, upTo("\n", p)); state = 0; continue }
        // accDescr { ... } block
        if (c == 125) { p++; state = 0 } else emit(12, p, upTo("}", p))
    }
    return Tokens(types, starts, ends)
}
