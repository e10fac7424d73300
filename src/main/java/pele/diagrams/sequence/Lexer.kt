package pele.diagrams.sequence

import kotlin.jvm.internal.Ref
import pele.js.charCodeAt
import pele.js.jsSlice
import pele.js.jsTrim
import pele.util.isDigit
import pele.util.isSpace
import pele.util.isWord

// Per-character class bits for ASCII codes 0..127:
// 1 actor-name char, 2 actor-name continuation, 4 id char without whitespace, 8 id char,
// 16 line-run char, 32 menu-name char.
private val CLASS = IntArray(128) { code ->
    val c = code.toChar()
    // Codes 9 to 13 (tab, newline, vertical tab, form feed, carriage return) count as whitespace
    // alongside the space.
    val ws = c == ' ' || c in '\t'..'\r'
    var m = 0
    if (c !in "/\\+()<->:\n,;") m = m or 1                  // [^/\\+()<\->:\n,;]
    if (c !in "+<->:\n,;") m = m or 2                      // [^+<\->:\n,;]
    // Bit 8 allows spaces inside a name; bit 4 stops at them, so "a b" gives "a" under bit 4 and
    // "a b" under bit 8.
    if (c !in "<>:\n,;@") m = m or 8 or (if (ws) 0 else 4) // [^<>:\n,;@]; bit 4 also excludes whitespace
    if (c !in "#\n;") m = m or 16                        // line-run
    if (c !in "/\\+()<>:\n,;-" && !ws) m = m or 32       // menu name, no whitespace
    m
}

/** Lex [src] into a fresh [Tokens] buffer. */
internal fun tokenize(src: String): Tokens {
    val n = src.length
    val types = ArrayList<Int>()
    val texts = ArrayList<String>()
    val starts = ArrayList<Int>()

    val stack = ArrayList<Int>()
    val state = Ref.IntRef()
    val p = Ref.IntRef()
    val nextNl = Ref.IntRef()
    // -1 is below every position, so the first eol call always searches.
    nextNl.element = -1

    // Each step must advance p or change state; otherwise this loop would not end.
    while (p.element < n) {
        // step returns false only in state 1 at a newline that no rule consumed.
        if (!step(state, src, p, n, types, texts, starts, nextNl, stack)) {
            // Nothing applies at p: end the stream here with token type 1.
            types += 1
            texts += ""
            starts += p.element
            return Tokens(types, texts, starts)
        }
    }

    // Emit the pending token of the state left open at end of input.
    when (state.element) {
        0, 2 -> emit(types, texts, src, starts, p, 3, n, n)
        3 -> emit(types, texts, src, starts, p, 7, n, n)
        5 -> emit(types, texts, src, starts, p, 17, n, n)
        6 -> emit(types, texts, src, starts, p, 19, n, n)
        7 -> emit(types, texts, src, starts, p, 20, n, n)
    }

    // Every complete stream ends with a type-0 token of empty text at offset n.
    types += 0
    texts += ""
    starts += n

    return Tokens(types, texts, starts)
}

// Emit a token over [start, end) and advance the scan position.
private fun emit(
    types: ArrayList<Int>,
    texts: ArrayList<String>,
    src: String,
    starts: ArrayList<Int>,
    p: Ref.IntRef,
    type: Int,
    start: Int,
    end: Int,
) {
    types += type
    texts += src.jsSlice(start, end)
    starts += start
    p.element = end
}

private fun emitText(
    types: ArrayList<Int>,
    texts: ArrayList<String>,
    starts: ArrayList<Int>,
    p: Ref.IntRef,
    type: Int,
    start: Int,
    end: Int,
    text: String,
) {
    types += type
    texts += text
    starts += start
    p.element = end
}

// Lexer-state stack operations.
private fun push(stack: ArrayList<Int>, state: Ref.IntRef, s: Int) {
    stack.add(state.element)
    state.element = s
}

private fun pop(stack: ArrayList<Int>, state: Ref.IntRef) {
    // An empty stack leaves the state unchanged, so extra pops are harmless.
    if (stack.isNotEmpty()) state.element = stack.removeAt(stack.size - 1)
}

// Index of the next '\n' at/after q (cached), or n if there is none.
private fun eol(nextNl: Ref.IntRef, src: String, n: Int, q: Int): Int {
    // The cache stays valid because scan positions never move backwards. A newline cached for an
    // earlier q that still lies at or after this q is also the first newline from this q.
    if (nextNl.element < q) {
        var i = src.indexOf('\n', q)
        if (i == -1) i = n
        nextNl.element = i
    }
    return nextNl.element
}

// True when the ASCII char at p is in class, or (for non-ASCII) the class applies.
private fun has(src: String, p: Int, bit: Int): Boolean {
    val cc = charCodeAt(src, p)
    // Non-ASCII code units skip the table; see the fallbacks below.
    if (cc >= 0 && cc < 0x80) return (CLASS[cc] and bit) != 0
    return when (bit) {
        4 -> !isSpace(cc)   // id char without whitespace
        32 -> !isSpace(cc)  // menu name char
        else -> true    // other classes accept any non-ASCII char
    }
}

// ASCII case-insensitive match of lower-case [w] at p.
private fun ci(src: String, p: Int, w: String): Boolean {
    for (k in w.indices) {
        val want = w[k].code
        val c = charCodeAt(src, p + k)
        // Only letters are folded with 0x20. That makes 'A' (65) equal 'a' (97), while punctuation
        // and spaces in w must match exactly.
        val cc = if (want in 'a'.code..'z'.code) c or 0x20 else c
        if (cc != want) return false
    }
    return true
}

// Keyword matcher: [lit] case-insensitive, not followed by a word char.
private fun word(p: Ref.IntRef, src: String, lit: String): Boolean {
    // This boundary check keeps "par" from matching the start of "par_over" and "opt" from
    // matching "option". It is why the shorter keyword can be tried first.
    return ci(src, p.element, lit) && !isWord(charCodeAt(src, p.element + lit.length))
}

// Skip whitespace from q0.
private fun skipWs(n: Int, src: String, q0: Int): Int {
    var q = q0
    while (q < n && isSpace(charCodeAt(src, q))) q++
    return q
}

// Skip blank space (NOT newlines) from p; true if anything was skipped.
private fun skipSameLine(p: Ref.IntRef, n: Int, src: String): Boolean {
    var q = p.element
    while (q < n) {
        val c = charCodeAt(src, q)
        // Code 10 ends the skip, so a newline stays for the caller to tokenize.
        if (c == 10 || !isSpace(c)) break
        q++
    }
    if (q == p.element) return false
    p.element = q
    return true
}

// Longest run from q0 of line-run chars ([^#\n;]).
private fun lineRun(n: Int, src: String, q0: Int): Int {
    var q = q0
    while (q < n && has(src, q, 16)) q++
    return q
}

// Consume a fixed-length token and push [next].
private fun begin(p: Ref.IntRef, types: ArrayList<Int>, texts: ArrayList<String>, src: String, starts: ArrayList<Int>, stack: ArrayList<Int>, state: Ref.IntRef, type: Int, len: Int, next: Int) {
    emit(types, texts, src, starts, p, type, p.element, p.element + len)
    push(stack, state, next)
}

// Keyword with optional continuation push.
private fun keyword(p: Ref.IntRef, src: String, types: ArrayList<Int>, texts: ArrayList<String>, starts: ArrayList<Int>, stack: ArrayList<Int>, state: Ref.IntRef, lit: String, type: Int, next: Int = -1): Boolean {
    if (!word(p, src, lit)) return false
    emit(types, texts, src, starts, p, type, p.element, p.element + lit.length)
    if (next >= 0) push(stack, state, next)
    return true
}

// Menu keyword: lit, at least one space or tab, then a menu name char.
private fun menu(p: Ref.IntRef, src: String, n: Int, types: ArrayList<Int>, texts: ArrayList<String>, starts: ArrayList<Int>, lit: String, type: Int): Boolean {
    if (!ci(src, p.element, lit)) return false
    var q = p.element + lit.length
    var c = charCodeAt(src, q)
    // At least one space or tab is required, so "linkX" never matches here.
    if (c != 32 && c != 9) return false
    while (c == 32 || c == 9) {
        q++
        c = charCodeAt(src, q)
    }
    // Only the keyword is emitted; the spaces and the name after it are left for the next step.
    if (q >= n || !has(src, q, 32)) return false
    emit(types, texts, src, starts, p, type, p.element, p.element + lit.length)
    return true
}

// True if src at q is an arrow head (or self-arrow token) — stops the actor-name match.
private fun arrowAhead(src: String, q: Int): Boolean {
    val c = charCodeAt(src, q)
    val d = charCodeAt(src, q + 1)
    if (c == 45) when (d) {
        41, 45, 47, 88, 92, 120 -> return true
        else -> return (d == 124 && (charCodeAt(src, q + 2) == 92 || charCodeAt(src, q + 2) == 47))
    }
    when (c) {
        47, 92 -> return ((d == 124 || d == c) && charCodeAt(src, q + 2) == 45)
        40 -> if (d == 41) return true
    }
    return false
}

// Actor name: name chars, continuing across '-' runs until an arrow starts.
private fun actor(p: Ref.IntRef, n: Int, src: String, types: ArrayList<Int>, texts: ArrayList<String>, starts: ArrayList<Int>) {
    // The char at p already passed the bit-1 check in initial, so scanning starts one further on.
    var q = p.element + 1
    while (q < n && has(src, q, 1)) q++
    while (q < n && !arrowAhead(src, q)) {
        var a = q
        while (charCodeAt(src, a) == 45) a++
        if (a >= n || !has(src, a, 2)) break
        a++
        while (a < n && has(src, a, 2)) a++
        q = a
    }
    // The token text is trimmed, but p moves to q, so trailing spaces are consumed.
    emitText(types, texts, starts, p, 48, p.element, q, jsTrim(src.jsSlice(p.element, q)))
}

// Number followed by a space or newline: digits, optionally '.' and one or two digits.
private fun number(p: Ref.IntRef, src: String, types: ArrayList<Int>, texts: ArrayList<String>, starts: ArrayList<Int>): Boolean {
    var q = p.element
    // A leading '.' gives intDone false. ".5 " is still accepted through the fraction branch,
    // while "." alone is not.
    while (isDigit(charCodeAt(src, q))) q++
    val intDone = q > p.element
    if (charCodeAt(src, q) == 46 && isDigit(charCodeAt(src, q + 1))) {
        // At most two fraction digits are taken. "1.25 " is emitted whole, but "1.255 " fails,
        // because the char after "1.25" is '5', not a space or newline.
        val end = if (isDigit(charCodeAt(src, q + 2))) q + 3 else q + 2
        val cc = charCodeAt(src, end)
        // The terminator must be a space or a newline. A tab or end of input after the number
        // rejects it.
        if (cc == 10 || cc == 32) {
            emit(types, texts, src, starts, p, 10, p.element, end)
            return true
        }
    }
    val cc = charCodeAt(src, q)
    if (intDone && (cc == 32 || cc == 10)) {
        emit(types, texts, src, starts, p, 10, p.element, q)
        return true
    }
    return false
}

// Arrow tokens starting with '-' (one or two dashes); a lone '-' becomes its own token.
private fun dash(src: String, p: Ref.IntRef, types: ArrayList<Int>, texts: ArrayList<String>, starts: ArrayList<Int>) {
    val d = charCodeAt(src, p.element + 1)
    val e = charCodeAt(src, p.element + 2)
    when {
        // A second '>' lengthens the token: "->" is type 53 (2 chars) and "->>" is type 55 (3
        // chars).
        d == 62 -> emit(types, texts, src, starts, p, if (e == 62) 55 else 53, p.element, p.element + if (e == 62) 3 else 2)
        d == 120 || d == 88 -> emit(types, texts, src, starts, p, 59, p.element, p.element + 2)
        d == 41 -> emit(types, texts, src, starts, p, 61, p.element, p.element + 2)
        d == 124 && e == 92 -> emit(types, texts, src, starts, p, 63, p.element, p.element + 3)
        d == 124 && e == 47 -> emit(types, texts, src, starts, p, 64, p.element, p.element + 3)
        d == 92 && e == 92 -> emit(types, texts, src, starts, p, 65, p.element, p.element + 3)
        d == 47 && e == 47 -> emit(types, texts, src, starts, p, 66, p.element, p.element + 3)
        // Double-dash forms use the same heads one char later. For example, "-->>" is type 57 with
        // 4 chars.
        d == 45 -> {
            val f = charCodeAt(src, p.element + 3)
            when {
                e == 62 -> emit(types, texts, src, starts, p, if (f == 62) 57 else 54, p.element, p.element + if (f == 62) 4 else 3)
                e == 120 || e == 88 -> emit(types, texts, src, starts, p, 60, p.element, p.element + 3)
                e == 41 -> emit(types, texts, src, starts, p, 62, p.element, p.element + 3)
                e == 124 && f == 92 -> emit(types, texts, src, starts, p, 67, p.element, p.element + 4)
                e == 124 && f == 47 -> emit(types, texts, src, starts, p, 68, p.element, p.element + 4)
                e == 92 && f == 92 -> emit(types, texts, src, starts, p, 69, p.element, p.element + 4)
                e == 47 && f == 47 -> emit(types, texts, src, starts, p, 70, p.element, p.element + 4)
                else -> emit(types, texts, src, starts, p, 46, p.element, p.element + 1)
            }
        }
        else -> emit(types, texts, src, starts, p, 46, p.element, p.element + 1) // lone '-'
    }
}

// Reverse arrows starting with '/' or '\': then '|' or the same char, then '-' or '--'.
private fun reverse(src: String, p: Ref.IntRef, types: ArrayList<Int>, texts: ArrayList<String>, starts: ArrayList<Int>, c: Int): Boolean {
    val d = charCodeAt(src, p.element + 1)
    // c is 47 ('/') or 92 ('\'); the second char must be '|' or c itself, followed by '-'.
    if ((d != 124 && d != c) || charCodeAt(src, p.element + 2) != 45) return false
    val dashed = charCodeAt(src, p.element + 3) == 45
    val top = c == 47 // '/' top, '\' bottom
    val type = when {
        // For example, "/|--" has d '|' and is dashed and top, giving type 75 over 4 chars.
        d == 124 -> if (dashed) if (top) 75 else 76 else if (top) 71 else 72
        dashed -> if (top) 77 else 78
        else -> if (top) 73 else 74
    }
    emit(types, texts, src, starts, p, type, p.element, p.element + if (dashed) 4 else 3)
    return true
}

// 'title' or 'title:' followed by the title text as a line-run.
private fun title(p: Ref.IntRef, src: String, n: Int, types: ArrayList<Int>, texts: ArrayList<String>, starts: ArrayList<Int>): Boolean {
    if (!ci(src, p.element, "title")) return false
    var q = p.element + 5
    val colon = charCodeAt(src, q) == 58
    if (colon) q++
    var e = q
    // e skips spaces and tabs but not newlines. If only blanks follow to a newline or end of
    // input, the title is bare.
    while (e < n && charCodeAt(src, e) != 10 && isSpace(charCodeAt(src, e))) e++
    if (e != n && charCodeAt(src, e) != 10) {
        val c = charCodeAt(src, q)
        // Text needs one whitespace separator (not CR) and then at least one line-run char;
        // otherwise the keyword branch fails.
        if (!isSpace(c) || c == 13 || !has(src, q + 1, 16)) return false
        // The separator is consumed into the title token; type 15 marks the ':' form and 14 the
        // plain form.
        emit(types, texts, src, starts, p, if (colon) 15 else 14, p.element, lineRun(n, src, q + 1))
        return true
    }
    // A bare "title" emits no token.
    p.element = e // bare statement: consumed through the trailing spaces
    return true
}

// accdescr / acctitle with ':' text, or accdescr with a '{' block.
private fun acc(p: Ref.IntRef, src: String, n: Int, types: ArrayList<Int>, texts: ArrayList<String>, starts: ArrayList<Int>, stack: ArrayList<Int>, state: Ref.IntRef): Boolean {
    val descr = ci(src, p.element, "accdescr")
    if (!descr && !ci(src, p.element, "acctitle")) return false
    // 8 is the length of both "accdescr" and "acctitle".
    val q = skipWs(n, src, p.element + 8)
    val cc = charCodeAt(src, q)
    if (cc == 58) {
        // The token covers the keyword, the ':' and any following whitespace, so state 5 or 6
        // reads only the text.
        emit(types, texts, src, starts, p, if (descr) 18 else 16, p.element, skipWs(n, src, q + 1))
        push(stack, state, if (descr) 6 else 5)
        return true
    }
    if (descr && cc == 123) {
        // The '{' and the whitespace after it emit no token; only the block text and nothing for
        // '}' follow.
        p.element = skipWs(n, src, q + 1)
        push(stack, state, 7)
        return true
    }
    return false
}

// All keyword/statement branches of the initial token (returns false if none match).
private fun keywords(p: Ref.IntRef, src: String, types: ArrayList<Int>, texts: ArrayList<String>, starts: ArrayList<Int>, stack: ArrayList<Int>, state: Ref.IntRef, n: Int, c: Int): Boolean {
    // c or 0x20 folds upper case, so each branch sees both cases; ci then matches the rest
    // case-insensitively.
    when (c or 0x20) {
        97 -> if (keyword(p, src, types, texts, starts, stack, state, "actor", 34, 1) || keyword(p, src, types, texts, starts, stack, state, "alt", 24, 3) || keyword(p, src, types, texts, starts, stack, state, "and", 30, 3) || keyword(p, src, types, texts, starts, stack, state, "activate", 12, 1) || acc(p, src, n, types, texts, starts, stack, state) || keyword(p, src, types, texts, starts, stack, state, "autonumber", 9)) return true
        98 -> if (keyword(p, src, types, texts, starts, stack, state, "box", 6, 3) || keyword(p, src, types, texts, starts, stack, state, "break", 28, 3)) return true
        99 -> if (keyword(p, src, types, texts, starts, stack, state, "create", 5) || keyword(p, src, types, texts, starts, stack, state, "critical", 27, 3)) return true
        100 -> if (keyword(p, src, types, texts, starts, stack, state, "destroy", 35, 1) || menu(p, src, n, types, texts, starts, "details", 41) || keyword(p, src, types, texts, starts, stack, state, "deactivate", 13, 1)) return true
        101 -> if (keyword(p, src, types, texts, starts, stack, state, "else", 31, 3) || keyword(p, src, types, texts, starts, stack, state, "end", 8)) return true
        // "links" is tried before "link", so the longer word is matched first.
        108 -> if (keyword(p, src, types, texts, starts, stack, state, "loop", 21, 3) || keyword(p, src, types, texts, starts, stack, state, "left of", 43) || menu(p, src, n, types, texts, starts, "links", 38) || menu(p, src, n, types, texts, starts, "link", 39)) return true
        110 -> if (keyword(p, src, types, texts, starts, stack, state, "note", 36)) return true
        111 -> if (keyword(p, src, types, texts, starts, stack, state, "opt", 23, 3) || keyword(p, src, types, texts, starts, stack, state, "option", 29, 3) || keyword(p, src, types, texts, starts, stack, state, "over", 37) || keyword(p, src, types, texts, starts, stack, state, "off", 11)) return true
        112 -> if (keyword(p, src, types, texts, starts, stack, state, "participant", 32, 1) || keyword(p, src, types, texts, starts, stack, state, "par", 25, 3) || keyword(p, src, types, texts, starts, stack, state, "par_over", 26, 3) || menu(p, src, n, types, texts, starts, "properties", 40)) return true
        114 -> if (keyword(p, src, types, texts, starts, stack, state, "rect", 22, 3) || keyword(p, src, types, texts, starts, stack, state, "right of", 44)) return true
        115 -> if (keyword(p, src, types, texts, starts, stack, state, "sequencediagram", 4)) return true
        116 -> if (title(p, src, n, types, texts, starts)) return true
    }
    return false
}

// Tokens of the initial state, tried in order.
private fun initial(src: String, p: Ref.IntRef, types: ArrayList<Int>, texts: ArrayList<String>, starts: ArrayList<Int>, n: Int, nextNl: Ref.IntRef, stack: ArrayList<Int>, state: Ref.IntRef) {
    val c = charCodeAt(src, p.element)
    when {
        // One token type 3 covers the whole run; for example, "\n\n\n" is a single token.
        c == 10 -> { // run of newlines
            var q = p.element + 1
            while (charCodeAt(src, q) == 10) q++
            emit(types, texts, src, starts, p, 3, p.element, q)
        }
        isSpace(c) -> p.element = skipWs(n, src, p.element + 1) // whitespace
        (c == 35 || (c == 37 && charCodeAt(src, p.element + 1) != 123)) -> p.element = eol(nextNl, src, n, p.element) // line comment
        (isDigit(c) || c == 46) && number(p, src, types, texts, starts) -> Unit
        (c < 0x80 && (c or 0x20) in 97..122) && keywords(p, src, types, texts, starts, stack, state, n, c) -> Unit
        c == 44 -> emit(types, texts, src, starts, p, 42, p.element, p.element + 1)
        c == 59 -> emit(types, texts, src, starts, p, 3, p.element, p.element + 1)
        // This check comes after the keywords and numbers, so any char not yet handled that can
        // start an actor name begins one here.
        has(src, p.element, 1) -> actor(p, n, src, types, texts, starts) // actor name
        c == 45 -> dash(src, p, types, texts, starts)
        c == 60 && src.startsWith("<<->>", p.element) -> emit(types, texts, src, starts, p, 56, p.element, p.element + 5)
        c == 60 && src.startsWith("<<-->>", p.element) -> emit(types, texts, src, starts, p, 58, p.element, p.element + 6)
        (c == 47 || c == 92) && reverse(src, p, types, texts, starts, c) -> Unit
        c == 58 -> emit(types, texts, src, starts, p, 52, p.element, lineRun(n, src, p.element + 1))
        c == 43 -> emit(types, texts, src, starts, p, 45, p.element, p.element + 1)
        c == 40 && charCodeAt(src, p.element + 1) == 41 -> emit(types, texts, src, starts, p, 47, p.element, p.element + 2)
        else -> emit(types, texts, src, starts, p, 2, p.element, p.element + 1)
    }
}

// ID state attempts in order.
private fun id(src: String, p: Ref.IntRef, n: Int, nextNl: Ref.IntRef, types: ArrayList<Int>, texts: ArrayList<String>, starts: ArrayList<Int>, stack: ArrayList<Int>, state: Ref.IntRef): Boolean {
    // Spaces before a name are consumed one step at a time and do not leave the state.
    if (skipSameLine(p, n, src)) return true
    val c = charCodeAt(src, p.element)
    if (c == 35) {
        p.element = eol(nextNl, src, n, p.element); return true
    }
    // '@{' opens an attribute block, read in state 4
    if (c == 64 && charCodeAt(src, p.element + 1) == 123) {
        begin(p, types, texts, src, starts, stack, state, 49, 2, 4); return true
    }
    // name without whitespace, followed by '@{' or by 'as'
    var q = p.element
    while (q < n && has(src, q, 4)) q++
    if (q > p.element) {
        val w = skipWs(n, src, q)
        // The name is emitted but state 1 stays on the stack. The '@{' is read on the next step
        // and pushes state 4.
        if (charCodeAt(src, w) == 64 && charCodeAt(src, w + 1) == 123) { // name before '@{'
            emit(types, texts, src, starts, p, 48, p.element, q); return true
        }
        if (w > q && ci(src, w, "as") && isSpace(charCodeAt(src, w + 2))) { // name before 'as'
            // Pushing 2 keeps this name's state 1 on the stack; state 2 then pops both.
            emit(types, texts, src, starts, p, 48, p.element, q); push(stack, state, 2); return true
        }
    }
    // name up to the end of the statement, or up to a '#' before another stop char
    var a = q
    while (a < n && has(src, a, 8)) a++
    if (a > p.element) {
        val end = charCodeAt(src, a)
        var cut = a
        // If the name ends at a newline, a ';' or end of input, it is taken whole. Otherwise cut
        // steps back to the last '#' before the stop char, and the name ends just before it. For
        // example, "Bob #x:" gives "Bob".
        if (a < n && end != 10 && end != 59) {
            cut--
            while (cut > p.element && charCodeAt(src, cut) != 35) cut--
        }
        // If no '#' is found, cut reaches p and the rules below apply instead.
        if (cut > p.element) {
            emitText(types, texts, starts, p, 48, p.element, cut, jsTrim(src.jsSlice(p.element, cut)))
            pop(stack, state); return true
        }
    }
    if (charCodeAt(src, a) == 60) { // '<' after the name: rest of the line as one token
        emit(types, texts, src, starts, p, 2, p.element, eol(nextNl, src, n, p.element))
        pop(stack, state); return true
    }
    if (c != 10) { // otherwise the trimmed rest of the line
        val end = eol(nextNl, src, n, p.element)
        emitText(types, texts, starts, p, 2, p.element, end, jsTrim(src.jsSlice(p.element, end)))
        pop(stack, state); return true
    }
    // A newline right after the keyword matches none of the rules; tokenize then ends the stream
    // with type 1.
    return false
}

/** One scan step; returns false when nothing in the id state matches. */
private fun step(
    state: Ref.IntRef,
    src: String,
    p: Ref.IntRef,
    n: Int,
    types: ArrayList<Int>,
    texts: ArrayList<String>,
    starts: ArrayList<Int>,
    nextNl: Ref.IntRef,
    stack: ArrayList<Int>,
): Boolean {
    when (state.element) {
        0 -> initial(src, p, types, texts, starts, n, nextNl, stack, state)
        1 -> return id(src, p, n, nextNl, types, texts, starts, stack, state)
        2 -> { // after a name: 'as' starts an alias, otherwise an empty line end
            if (skipSameLine(p, n, src)) return true
            if (charCodeAt(src, p.element) == 35) { p.element = eol(nextNl, src, n, p.element); return true }
            // Two pops undo the pushes of states 2 and 1 and return to the state before the
            // keyword.
            pop(stack, state); pop(stack, state)
            // The zero-length type-3 token ends the statement without consuming input. The state
            // has changed, so the loop still progresses.
            if (word(p, src, "as")) begin(p, types, texts, src, starts, stack, state, 33, 2, 3) else emit(types, texts, src, starts, p, 3, p.element, p.element)
        }
        3 -> { // text until end of line or inline comment
            if (skipSameLine(p, n, src)) return true
            if (charCodeAt(src, p.element) == 35) { p.element = eol(nextNl, src, n, p.element); return true }
            emit(types, texts, src, starts, p, 7, p.element, lineRun(n, src, p.element)); pop(stack, state)
        }
        4 -> { // attribute block: text up to '}', then '}' with an optional 'as' after it
            if (charCodeAt(src, p.element) != 125) {
                // Without a closing '}', the attribute text runs to end of input.
                var q = src.indexOf('}', p.element); if (q == -1) q = n
                emit(types, texts, src, starts, p, 50, p.element, q); return true
            }
            val w = skipWs(n, src, p.element + 1)
            val asFollows = w > p.element + 1 && ci(src, w, "as") && isSpace(charCodeAt(src, w + 2))
            // The first pop returns from state 4 to state 1 (the name). The second, if no 'as'
            // follows, leaves the name state too.
            emit(types, texts, src, starts, p, 51, p.element, p.element + 1); pop(stack, state)
            if (asFollows) push(stack, state, 2) else pop(stack, state)
        }
        5, 6 -> { // accdescr/acctitle text to end of current line
            emit(types, texts, src, starts, p, if (state.element == 5) 17 else 19, p.element, eol(nextNl, src, n, p.element))
            pop(stack, state)
        }
        else -> { // accdescr block: text up to the next '}' (else to EOF), then the '}'
            // The '}' is skipped without a token; with no '}' the text reaches n and the state
            // stays 7 to the end.
            if (charCodeAt(src, p.element) == 125) { p.element++; pop(stack, state) }
            else {
                var q = src.indexOf('}', p.element); if (q == -1) q = n
                emit(types, texts, src, starts, p, 20, p.element, q)
            }
        }
    }
    return true
}
