package pele.diagrams.block

import pele.js.charCodeAt
import pele.js.jsSlice
import pele.util.isSpace
import pele.util.isWord

/*
 * Block diagram lexer: one state-machine loop over the source that produces
 * numeric token types, their texts and start offsets for the parser. Nested
 * capture states (strings, node brackets, line values) are kept on a stack
 * and popped when they end.
 */

private val DIRECTIONS = listOf("right", "left", "x", "y", "up", "down")

// ASCII characters that end an identifier; above ASCII only whitespace does.
private val ID_STOP = IntArray(128).also { table ->
    for (i in intArrayOf(9, 10, 11, 12, 13, 32, 40, 41, 45, 58, 60, 61, 62, 91, 123, 125)) {
        table[i] = 1
    }
}

fun tokenize(src: String): Tokens {
    val n = src.length
    val types = ArrayList<Int>()
    val texts = ArrayList<String>()
    val starts = ArrayList<Int>()
    val stack = ArrayList<Int>()
    var state = 0
    var p = 0

    // Record a token with the given text starting at `p` and advance `p` to `end`.
    fun put(type: Int, text: String, end: Int): Boolean {
        types.add(type)
        texts.add(text)
        starts.add(p)
        p = end
        return true
    }

    // Record the source slice from `p` to `end` as a token.
    fun emit(type: Int, end: Int): Boolean =
        put(type, src.jsSlice(p, end), end)

    fun push(s: Int) { stack.add(state); state = s }
    // Popping an empty stack leaves the state unchanged.
    fun pop() { if (stack.isNotEmpty()) state = stack.removeAt(stack.size - 1) }

    // Index of the first non-space at or after `q0`.
    fun ws(q0: Int): Int {
        var q = q0
        while (q < n && isSpace(src.charCodeAt(q))) q++
        return q
    }

    fun digits(q0: Int): Int {
        var q = q0
        while (q < n) {
            val c = src.charCodeAt(q)
            if (c !in 48..57) break
            q++
        }
        return q
    }

    fun word(q0: Int): Int {
        var q = q0
        while (q < n && isWord(src.charCodeAt(q))) q++
        return q
    }

    // The keyword at `p` ends with a word boundary.
    fun keyword(word: String): Boolean =
        src.startsWith(word, p) && !isWord(src.charCodeAt(p + word.length))

    fun quote(): Boolean {
        // "\"`" opens a markdown string (state 2) and consumes both characters. A plain `"` opens
        // state 1.
        if (src.charCodeAt(p + 1) == 96) { push(2); p += 2 }
        else { push(1); p++ }
        return true
    }

    // End of a dotted line (`.`s, then `-`, then an optional head) at `q0`, or -1.
    fun dotted(q0: Int): Int {
        if (src.charCodeAt(q0) != 46) return -1
        var q = q0
        // Any run of dots is taken, so `-.-` and `-...-` both match.
        do { q++ } while (src.charCodeAt(q) == 46)
        if (src.charCodeAt(q) != 45) return -1
        return when (src.charCodeAt(q + 1)) {
            // A `>`, `o` or `x` right after the `-` is the arrow head and is part of the token.
            62, 111, 120 -> q + 2
            else -> q + 1
        }
    }

    // End of an edge arrow starting at `q0`, or -1.
    fun linkEnd(q0: Int): Int {
        var q = q0
        when (src.charCodeAt(q)) { 60, 111, 120 -> q++ }     // <, o, x
        val first = src.charCodeAt(q)
        if (first == 46) return dotted(q)
        if (first != 45 && first != 61) return -1            // - or =
        var len = 1
        var k = q + 1
        // `len` counts how many times the first `-` or `=` repeats. A single `-` is valid only as
        // the start of a dotted line such as `-.-`. Two characters need a head, as in `-->`. Three
        // or more may stand without one, as in `---`.
        while (src.charCodeAt(k) == first) { len++; k++ }
        val end = when {
            len == 1 -> if (first == 45) dotted(k) else -1
            else -> when (src.charCodeAt(k)) {
                62, 111, 120 -> k + 1
                else -> if (len >= 3) k else -1
            }
        }
        return end
    }

    // A whole arrow, or the start of an arrow that carries a label.
    fun link(): Boolean {
        val end = linkEnd(p)
        if (end >= 0) return emit(33, ws(end))
        val q = if (src.charCodeAt(p) == 60) p + 1 else p
        val a = src.charCodeAt(q); val b = src.charCodeAt(q + 1)
        // If no whole arrow matched, an opener like `--`, `-.` or `==` starts a labelled edge.
        // State 6 then captures the label until the closing arrow.
        if (a == 45 && b == 45 || a == 45 && b == 46 || a == 61 && b == 61) {
            push(6)
            return emit(34, ws(q + 2))
        }
        return false
    }

    // The rest of the line as one token, then back to the enclosing state.
    fun lineState(type: Int): Boolean {
        var e = src.indexOf('\n', p)
        if (e == -1) e = n
        // The pop happens before the emit. This does not affect the token, since `emit` uses only
        // `p`.
        pop()
        return emit(type, e)
    }

    // Comma-separated words as one token, then on to state `next`.
    fun idList(type: Int, next: Int): Boolean {
        var k = word(p)
        if (k == p) return false
        // Whitespace is allowed after a comma but not before it. A comma followed by no word ends
        // the list before that comma.
        while (src.charCodeAt(k) == 44) {
            val from = ws(k + 1)
            val to = word(from)
            if (to == from) break
            k = to
        }
        // The state is replaced rather than pushed. The line state that follows pops back to the
        // frame pushed by the keyword.
        state = next
        return emit(type, k)
    }

    // Character dispatch in the initial state: every branch either emits a
    // token, pushes a capture state, or consumes whitespace.
    fun initial(c: Int): Boolean {
        // Whitespace emits no token; it is skipped in one step.
        if (isSpace(c)) { p = ws(p + 1); return true }
        when (c) {
            34 -> return quote()
            40 -> {                       // ( (( ((( (- ([
                val width = when (src.charCodeAt(p + 1)) {
                    // Longer openers are tried first: `(((` before `((` before `(`.
                    40 -> if (src.charCodeAt(p + 2) == 40) 3 else 2
                    45, 91 -> 2
                    else -> 1
                }
                push(3)
                return emit(27, p + width)
            }
            41, 123 -> {                  // ) )) { {{
                push(3)
                return emit(27, if (src.charCodeAt(p + 1) == c) p + 2 else p + 1)
            }
            45 -> {                       // `-)`, else an edge
                if (src.charCodeAt(p + 1) == 41) {
                    push(3)
                    return emit(27, p + 2)
                }
                return link()
            }
            58 -> {                       // `:n`
                val e = digits(p + 1)
                // `:` with no digits after it is not a token and stops the lexer.
                return if (e > p + 1) put(36, src.jsSlice(p + 1, e), e) else false
            }
            60 -> {                       // state open `<[`, else an edge
                if (src.charCodeAt(p + 1) == 91) {
                    push(4)
                    return emit(29, p + 2)
                }
                return link()
            }
            61 -> return link()           // equals `==…`
            62 -> {
                push(3)
                return emit(27, p + 1)
            }
            91 -> {                       // [ [( [/ [[ [\ [|
                val d = src.charCodeAt(p + 1)
                push(3)
                val end = when (d) {
                    40, 47, 91, 92, 124 -> p + 2
                    else -> p + 1
                }
                return emit(27, end)
            }
            97 -> {
                if (src.startsWith("accTitle", p)) {
                    val q = ws(p + 8)
                    if (src.charCodeAt(q) == 58) {
                        push(13)
                        return emit(21, ws(q + 1))
                    }
                } else if (src.startsWith("accDescr", p)) {
                    val q = ws(p + 8)
                    when (src.charCodeAt(q)) {
                        58 -> { push(14); return emit(23, ws(q + 1)) }
                        // `accDescr {` emits no token for the brace. State 15 captures the text up
                        // to `}`.
                        123 -> { push(15); p = ws(q + 1); return true }
                    }
                }
            }
            98 -> {
                if (src.startsWith("block", p)) {
                    // `block-beta` is the header. `block:` followed by a name is a block with an
                    // id. A bare `block` followed by a non-word character is an anonymous block.
                    if (keyword("block-beta")) return emit(2, p + 10)
                    if (src.charCodeAt(p + 5) == 58) return emit(3, p + 6)   // `block:id`
                    if (!isWord(src.charCodeAt(p + 5))) return emit(2, p + 5)
                }
            }
            99 -> {
                if (src.startsWith("columns", p)) {
                    val q = ws(p + 7)
                    if (q > p + 7) {
                        if (src.startsWith("auto", q) && !isWord(src.charCodeAt(q + 4))) {
                            // `columns auto` is emitted as the text `-1`. The keyword must be
                            // followed by whitespace before the number or `auto`.
                            return put(4, "-1", q + 4)
                        }
                        val e = digits(q)
                        if (e > q) return put(4, src.jsSlice(q, e), e)
                    }
                } else if (src.startsWith("class", p)) {
                    // `classDef` and `class` share this prefix. `classDef` goes to the name state
                    // 7, and `class` goes to the id list state 9. Both require whitespace after
                    // the keyword.
                    val def = src.startsWith("Def", p + 5)
                    val from = if (def) p + 8 else p + 5
                    val q = ws(from)
                    if (q > from) {
                        push(if (def) 7 else 9)
                        return emit(if (def) 11 else 15, q)
                    }
                }
            }
            100 -> if (keyword("default")) return emit(8, p + 7)
            101 -> if (keyword("end")) return emit(26, ws(p + 3))
            105 -> if (keyword("interpolate")) return emit(10, p + 11)
            108 -> if (keyword("linkStyle")) return emit(9, p + 9)
            115 -> {
                if (src.startsWith("space", p)) {
                    if (src.charCodeAt(p + 5) == 58) {
                        val e = digits(p + 6)
                        if (e > p + 6) return put(7, src.jsSlice(p + 6, e), e)
                    }
                    // A bare `space` gets the text `1`. `space:n` carries the digits after the
                    // colon.
                    if (!isWord(src.charCodeAt(p + 5))) return put(7, "1", p + 5)
                } else if (src.startsWith("style", p)) {
                    val q = ws(p + 5)
                    if (q > p + 5) {
                        push(11)
                        return emit(18, q)
                    }
                }
            }
        }
        // Anything else is an identifier up to the next stop character.
        var q = p
        while (q < n) {
            val ch = src.charCodeAt(q)
            // Characters from ASCII are checked in the table. Above ASCII, only whitespace ends
            // the identifier.
            if (if (ch < 128) ID_STOP[ch] == 1 else isSpace(ch)) break
            q++
        }
        // An empty identifier means this character starts no token here, which is a lexing
        // failure.
        return q > p && emit(32, q)
    }

    // After a node opener: a quoted label or the closing punctuation, longer
    // closers tried first.
    fun nodeEnd(c: Int): Boolean {
        val d = src.charCodeAt(p + 1)
        val len = when (c) {
            34 -> return quote()
            40 -> when (d) {
                40 -> if (src.charCodeAt(p + 2) == 40) 3 else 2
                45 -> 2
                else -> 1
            }
            41 -> when (d) {
                41 -> if (src.charCodeAt(p + 2) == 41) 3 else 2
                93 -> 2
                else -> 1
            }
            45 -> if (d == 41) 2 else 0
            47, 92 -> if (d == 93) 2 else 0
            93 -> when (d) {
                41, 62, 93 -> 2
                else -> 1
            }
            125 -> if (d == 125) 2 else 1
            else -> 0
        }
        if (len == 0) return false
        // The closer ends the node's capture state and returns to the state that opened it.
        pop()
        return emit(28, p + len)
    }

    // The direction list of a `<[…]>(…)` block, one token per direction.
    fun arrowDir(c: Int): Boolean {
        if (c == 41) {   // `)` ends the list: emit `]>`, drop two frames
            // `)` closes the list, which ends both the direction state and the `<[` state under
            // it, so two frames are popped before `]>` is emitted.
            pop(); pop()
            return put(30, "]>", ws(p + 1))
        }
        // Directions after a comma get a token starting at the direction itself, without the
        // comma. The first direction's token starts at `p`, so it includes any leading whitespace.
        val from = ws(if (c == 44) p + 1 else p)
        for (dir in DIRECTIONS) {
            if (src.startsWith(dir, from)) {
                val e = ws(from + dir.length)
                return put(31, src.jsSlice(if (c == 44) from else p, e), e)
            }
        }
        return false
    }

    while (true) {
        // Once the source is used up, states that capture text to the end of a line or block still
        // get an empty token of their kind, so the parser always sees that slot filled; all other
        // states add nothing but the end token.
        if (p >= n) {
            // At the end of the source the current state still owes an empty
            // token of its kind, then the end token follows.
            val t = when (state) {
                0 -> 37
                1 -> 6
                8 -> 14
                10 -> 17
                12 -> 20
                13 -> 22
                14 -> 24
                15 -> 25
                else -> -1
            }
            p = n
            if (t != -1) put(t, "", n)
            types.add(0); texts.add(""); starts.add(n)
            return Tokens(types, texts, starts)
        }
        val c = src.charCodeAt(p)
        var step = true
        when (state) {
            0 -> step = initial(c)
            // Inside a double-quoted string.
            1 -> if (c == 34) { pop(); p++ } else {
                // An unterminated string runs to the end of the source.
                val e = src.indexOf('"', p).let { if (it == -1) n else it }
                emit(6, e)
            }
            // Inside a "`…`" markdown string.
            2 -> when (c) {
                // A plain `"` cannot close a markdown string; only "`\"" does, so a lone quote
                // stops the lexer.
                34 -> step = false
                96 -> {
                    // A backtick counts as the close only when a `"` follows it; both characters
                    // are then consumed together.
                    step = src.charCodeAt(p + 1) == 34
                    if (step) { pop(); p += 2 }
                }
                else -> {
                    var q = p + 1
                    while (q < n) {
                        val cq = src.charCodeAt(q)
                        if (cq == 34 || cq == 96) break
                        q++
                    }
                    emit(5, q)
                }
            }
            3 -> step = nodeEnd(c)
            // Inside `<[ … ]>`: a quoted label, then `]>(` opens the direction list.
            4 -> when {
                c == 34 -> quote()
                c == 93 && src.charCodeAt(p + 1) == 62 -> {
                    val q = ws(p + 2)
                    step = src.charCodeAt(q) == 40
                    if (step) { push(5); p = q + 1 }
                }
                else -> step = false
            }
            5 -> step = arrowDir(c)
            // The label of an edge, up to the arrow that ends it.
            6 -> if (c == 34) {
                // A quoted edge label that starts with a backtick opens a markdown string; any
                // other quote emits the `"` as its own token and then captures a plain string.
                if (src.charCodeAt(p + 1) == 96) quote()
                else { emit(35, p + 1); push(1) }
            } else {
                // Leading whitespace is skipped before the arrow is matched, so `-- text -->` ends
                // the label at the closing arrow.
                val e = linkEnd(ws(p))
                step = e >= 0
                if (step) { pop(); emit(33, ws(e)) }
            }
            // The name after classDef: `DEFAULT` or a word, then whitespace.
            7 -> {
                var type = 12
                // `DEFAULT` counts only if whitespace follows it. Otherwise the name is read again
                // as an ordinary word, so `DEFAULTS` becomes a word name.
                var k = if (src.startsWith("DEFAULT", p)) p + 7 else p
                var q = ws(k)
                if (k == p || q == k) {
                    type = 13
                    k = word(p)
                    q = ws(k)
                }
                // A name is valid only if it is non-empty and followed by whitespace.
                step = k > p && q > k
                if (step) {
                    state = 8
                    emit(type, q)
                }
            }
            8 -> lineState(14)
            9 -> step = idList(16, 10)
            10 -> lineState(17)
            11 -> step = idList(19, 12)
            12 -> lineState(20)
            13 -> lineState(22)
            14 -> lineState(24)
            // Inside `accDescr { … }`.
            15 -> if (c == 125) { pop(); p++ } else {
                val e = src.indexOf('}', p).let { if (it == -1) n else it }
                emit(25, e)
            }
        }
        // A false step means no rule matched at `p` in the current state; the loop stops and an
        // error token with empty text is added at that offset.
        if (!step) break
    }
    // Nothing matched at `p`: end with an error token there.
    types.add(1); texts.add(""); starts.add(p)
    return Tokens(types, texts, starts)
}
