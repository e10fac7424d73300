/*
 * Turns requirement-diagram source text into three parallel lists (token type codes, token texts
 * and start offsets) and wraps them in Tokens. One cursor and a current mode are shared by
 * reference across the helpers, and a mode stack records which mode to return to. Normal mode
 * handles keywords, punctuation, free text, comments and line breaks, and it opens the string,
 * title, description and style modes. Those modes consume their own spans and pop back. Direction
 * statements are located by one regex pass over the whole input before the main loop, and the loop
 * then checks the cursor against those offsets.
 */
package pele.diagrams.requirement

import kotlin.jvm.internal.Ref
import pele.js.JsMatch
import pele.js.JsRegExp
import pele.js.charCodeAt
import pele.js.jsSlice
import pele.js.jsTrim
import pele.util.isLineEnd
import pele.util.isSpace
import pele.util.isWord

// lexer modes kept on the mode stack.
private const val MODE_NORMAL: Int = 0
private const val MODE_STRING: Int = 1
private const val MODE_STYLE: Int = 2
private const val MODE_TITLE: Int = 3
private const val MODE_DESCR: Int = 4
/**
 * Unlike title and single-line description, this mode ends only at a '}', so its text can span
 * line breaks.
 */
private const val MODE_DESCR_ML: Int = 5

/**
 * The sticky 'y' flag makes a test match only at lastIndex, which is how at() anchors these
 * patterns to the cursor; 'i' ignores case.
 */
private val RE_ACC_TITLE: JsRegExp = JsRegExp("accTitle\\s*:\\s*", "iy")
private val RE_ACC_DESCR: JsRegExp = JsRegExp("accDescr\\s*:\\s*", "iy")
private val RE_ACC_DESCR_ML: JsRegExp = JsRegExp("accDescr\\s*\\{\\s*", "iy")
/**
 * Groups 1 to 3 capture TB, BT and RL, and LR has no group, so a match with all three groups null
 * is kind 3.
 */
private val RE_DIRECTION: JsRegExp = JsRegExp("direction\\s+(?:(TB)|(BT)|(RL)|LR)", "gi")
/**
 * Unlike lineBreak, this also treats '\r', U+2028 and U+2029 as line ends.
 */
private val RE_LINE_END: JsRegExp = JsRegExp("[\\n\\r\u2028\u2029]", "g")

// characters that end a free-text run.
private val STOP: Array<Boolean> = run {
    val table = Array(128) { false }
    for (ch: Char in ":,\r\n{<>-=") {
        table[ch.code] = true
    }
    table
}

// word runs no longer than this attempt the keyword lookup first.
private const val LONGEST_KEYWORD: Int = 22

internal fun tokenize(src: String): Tokens {
    val n: Int = src.length
    val types: ArrayList<Int> = ArrayList()
    val texts: ArrayList<String> = ArrayList()
    val starts: ArrayList<Int> = ArrayList()
    // Holds the modes to return to; popping an empty stack leaves the current mode unchanged.
    val stack: ArrayList<Int> = ArrayList()
    // Ref holders let the helper functions move the cursor and switch modes in place.
    val state: Ref.IntRef = Ref.IntRef().apply { element = MODE_NORMAL }
    val p: Ref.IntRef = Ref.IntRef().apply { element = 0 }

    // start and end offsets of every direction statement, per direction, found for the whole
    // document up front.
    val dirStarts: List<ArrayList<Int>> = listOf(ArrayList(), ArrayList(), ArrayList(), ArrayList())
    val dirEnds: List<ArrayList<Int>> = listOf(ArrayList(), ArrayList(), ArrayList(), ArrayList())
    // dirSeen[k] counts the kind-k starts at or before the cached line end, and direction()
    // advances it only forward.
    val dirSeen: IntArray = intArrayOf(0, 0, 0, 0)
    val anyDir: Ref.BooleanRef = Ref.BooleanRef().apply { element = false }
    // -1 is below any cursor, so the first direction() call computes the line end.
    val lineEnd: Ref.IntRef = Ref.IntRef().apply { element = -1 }
    // The regex is global and shared between calls, so lastIndex must restart at 0 before exec
    // walks the matches.
    RE_DIRECTION.lastIndex = 0
    var m: JsMatch? = RE_DIRECTION.exec(src)
    while (m != null) {
        // For example, "direction BT" sets group 2, giving kind 1 and later token type 9.
        val kind: Int = if (m[1] != null) 0 else if (m[2] != null) 1 else if (m[3] != null) 2 else 3
        dirStarts[kind].add(m.index)
        // After a successful exec, lastIndex is the end offset of the match.
        dirEnds[kind].add(RE_DIRECTION.lastIndex)
        anyDir.element = true
        m = RE_DIRECTION.exec(src)
    }

    while (p.element < n) {
        val c: Int = src.charCodeAt(p.element)
        val ok: Boolean = when (state.element) {
            MODE_NORMAL -> initial(src, p, n, anyDir, types, texts, starts, stack, state, lineEnd, dirStarts, dirSeen, dirEnds, c)
            MODE_STRING -> {
                // The closing quote is consumed without a token. The text before it becomes type
                // 58, and an unterminated string runs to the end of input.
                if (c == '\"'.code) {
                    pop(stack, state)
                    p.element++
                    true
                } else {
                    val e: Int = src.indexOf('\"', p.element)
                    emit(types, texts, src, starts, p, 58, p.element, if (e == -1) n else e)
                    true
                }
            }
            MODE_STYLE -> style(p, n, src, types, texts, starts, stack, state, c)
            // Pops first so the next iteration is back in the previous mode. The text stops before
            // '\n', leaving the line break to normal mode; if the cursor is already on '\n', the
            // token is empty.
            MODE_TITLE -> {
                pop(stack, state)
                emit(types, texts, src, starts, p, 4, p.element, lineBreak(src, n, p.element))
                true
            }
            MODE_DESCR -> {
                pop(stack, state)
                emit(types, texts, src, starts, p, 6, p.element, lineBreak(src, n, p.element))
                true
            }
            // Text up to the next '}' becomes type 7, and the '}' itself is then consumed with no
            // token.
            MODE_DESCR_ML -> {
                if (c == '}'.code) {
                    pop(stack, state)
                    p.element++
                    true
                } else {
                    val e: Int = src.indexOf('}', p.element)
                    emit(types, texts, src, starts, p, 7, p.element, if (e == -1) n else e)
                    true
                }
            }
            else -> true
        }
        if (!ok) {
            // an unexpected character ends tokenizing with an error token.
            types.add(1)
            texts.add("")
            starts.add(p.element)
            return Tokens(types, texts, starts)
        }
    }

    // the mode still open at the end of input closes with its token.
    val last: Int = when (state.element) {
        MODE_NORMAL -> 13
        MODE_STRING -> 58
        MODE_TITLE -> 4
        MODE_DESCR -> 6
        MODE_DESCR_ML -> 7
        else -> -1
    }
    if (last != -1) {
        emit(types, texts, src, starts, p, last, n, n)
    }
    // end-of-input token.
    emit(types, texts, src, starts, p, 0, n, n)
    return Tokens(types, texts, starts)
}

/**
 * Sets the cursor to e, which is what advances the scan for every caller; s need not equal the
 * cursor, as the end-of-input calls pass n, n.
 */
private fun emit(types: ArrayList<Int>, texts: ArrayList<String>, src: String, starts: ArrayList<Int>, p: Ref.IntRef, type: Int, s: Int, e: Int) {
    types.add(type)
    texts.add(src.jsSlice(s, e))
    starts.add(s)
    p.element = e
}

private fun push(stack: ArrayList<Int>, state: Ref.IntRef, s: Int) {
    stack.add(state.element)
    state.element = s
}

private fun pop(stack: ArrayList<Int>, state: Ref.IntRef) {
    if (stack.size > 0) {
        state.element = stack.removeAt(stack.size - 1)
    }
}

// end of a sticky regex match anchored exactly at q (or -1).
private fun at(src: String, re: JsRegExp, q: Int): Int {
    re.lastIndex = q
    return if (re.test(src)) re.lastIndex else -1
}

// end of the line starting at q — the offset of the terminating '\n', or the end of input.
private fun lineBreak(src: String, n: Int, q: Int): Int {
    val e: Int = src.indexOf('\n', q)
    return if (e == -1) n else e
}

// a `direction …` statement starting between p and the line end — registered up front, see tokenize.
private fun direction(lineEnd: Ref.IntRef, p: Ref.IntRef, src: String, n: Int, dirStarts: List<ArrayList<Int>>, dirSeen: IntArray, dirEnds: List<ArrayList<Int>>, types: ArrayList<Int>, texts: ArrayList<String>, starts: ArrayList<Int>): Boolean {
    // The line end is recomputed only once the cursor has passed the cached one. It is the offset
    // of the line-end character, or n.
    if (lineEnd.element < p.element) {
        RE_LINE_END.lastIndex = p.element
        lineEnd.element = if (RE_LINE_END.test(src)) RE_LINE_END.lastIndex - 1 else n
        // After this loop, dirStarts[k][dirSeen[k]-1] is the last kind-k start on or before the
        // current line end; this works because the cursor only moves forward.
        for (k in 0..3) {
            val list: ArrayList<Int> = dirStarts[k]
            var j: Int = dirSeen[k]
            while (j < list.size && list[j] <= lineEnd.element) {
                j++
            }
            dirSeen[k] = j
        }
    }
    // A statement counts only if it starts at or after the cursor. The token starts at the cursor,
    // so in "x direction TB" scanned from 'x' the whole line becomes one token.
    for (k in 0..3) {
        val j: Int = dirSeen[k] - 1
        if (j >= 0 && dirStarts[k][j] >= p.element) {
            // Types 8 to 11 follow the kinds TB, BT, RL and LR. The token ends at the first '\n'
            // after the matched statement.
            emit(types, texts, src, starts, p, 8 + k, p.element, lineBreak(src, n, dirEnds[k][j]))
            return true
        }
    }
    return false
}

/**
 * Returns false for a character no branch accepts, which makes tokenize emit the error token.
 * Branch order matters: title, acc prefixes and direction are tried before the generic word path
 * that would otherwise take them.
 */
private fun initial(src: String, p: Ref.IntRef, n: Int, anyDir: Ref.BooleanRef, types: ArrayList<Int>, texts: ArrayList<String>, starts: ArrayList<Int>, stack: ArrayList<Int>, state: Ref.IntRef, lineEnd: Ref.IntRef, dirStarts: List<ArrayList<Int>>, dirSeen: IntArray, dirEnds: List<ArrayList<Int>>, c: Int): Boolean {
    // `title <text>` — one token running to the line end, a '#' or a ';'.
    val lower: Int = c or 0x20
    if (lower == 't'.code) {
        val s: String = src.jsSlice(p.element + 1, p.element + 5).lowercase()
        // "title" must be followed by one whitespace char. The token, type 2, keeps the word
        // "title" and runs up to '\n', '#' or ';'.
        if (s == "itle" && isSpace(src.charCodeAt(p.element + 5))) {
            var q: Int = p.element + 6
            while (q < n) {
                val d: Int = src.charCodeAt(q)
                if (d == '\n'.code || d == '#'.code || d == ';'.code) {
                    break
                }
                q++
            }
            // With nothing after the space, the title branch declines and the word branch handles
            // "title".
            if (q > p.element + 6) {
                emit(types, texts, src, starts, p, 2, p.element, q)
                return true
            }
        }
    }

    // The cheap three-character check avoids running the three regexes on every 'a'.
    if (lower == 'a'.code && ((src.charCodeAt(p.element + 1) or 0x20) == 'c'.code) && ((src.charCodeAt(p.element + 2) or 0x20) == 'c'.code)) {
        var e: Int = at(src, RE_ACC_TITLE, p.element)
        if (e >= 0) {
            push(stack, state, MODE_TITLE)
            emit(types, texts, src, starts, p, 3, p.element, e)
            return true
        }
        e = at(src, RE_ACC_DESCR, p.element)
        if (e >= 0) {
            push(stack, state, MODE_DESCR)
            emit(types, texts, src, starts, p, 5, p.element, e)
            return true
        }
        // `accDescr {` opens multi-line description mode but emits no token.
        e = at(src, RE_ACC_DESCR_ML, p.element)
        if (e >= 0) {
            push(stack, state, MODE_DESCR_ML)
            p.element = e
            return true
        }
    }

    // a `direction …` statement runs to the end of its line.
    if (anyDir.element && !isLineEnd(c) && direction(lineEnd, p, src, n, dirStarts, dirSeen, dirEnds, types, texts, starts)) {
        return true
    }

    // a run of line breaks.
    if (c == '\n'.code || (c == '\r'.code && src.charCodeAt(p.element + 1) == '\n'.code)) {
        var q: Int = p.element
        while (q < n) {
            val d: Int = src.charCodeAt(q)
            if (d == '\n'.code) {
                q++
            } else if (d == '\r'.code && src.charCodeAt(q + 1) == '\n'.code) {
                q += 2
            } else {
                break
            }
        }
        emit(types, texts, src, starts, p, 12, p.element, q)
        return true
    }

    // Whitespace is skipped without a token.
    if (isSpace(c)) {
        p.element++
        while (p.element < n && isSpace(src.charCodeAt(p.element))) {
            p.element++
        }
        return true
    }

    // comments run to the line end but leave the line break itself to the newline branch above.
    if (c == '%'.code || c == '#'.code) {
        p.element = lineBreak(src, n, p.element)
        return true
    }

    // A run of word characters is looked up, lowercased, in KEYWORDS.
    if (isWord(c)) {
        var q: Int = p.element + 1
        while (q < n && isWord(src.charCodeAt(q))) {
            q++
        }
        if (q - p.element <= LONGEST_KEYWORD) {
            val kw: Int? = KEYWORDS[src.jsSlice(p.element, q).lowercase()]
            if (kw != null) {
                // Keyword types 46, 47 and 48 open style mode for the rest of their line.
                if (kw == 46 || kw == 47 || kw == 48) {
                    push(stack, state, MODE_STYLE)
                }
                emit(types, texts, src, starts, p, kw, p.element, q)
                return true
            }
        }
        // a word that is no keyword runs on up to the next STOP character, trimmed.
        while (q < n && !(src.charCodeAt(q) < 128 && STOP[src.charCodeAt(q)])) {
            q++
        }
        // Added directly rather than through emit because the text is trimmed; the start offset
        // stays at the untrimmed beginning.
        types.add(59)
        texts.add(src.jsSlice(p.element, q).jsTrim())
        starts.add(p.element)
        p.element = q
        return true
    }

    when (c) {
        '{'.code -> {
            emit(types, texts, src, starts, p, 15, p.element, p.element + 1)
        }
        '}'.code -> {
            emit(types, texts, src, starts, p, 16, p.element, p.element + 1)
        }
        ':'.code -> {
            // Exactly ":::" gives type 17; any other ':' is a one-character type 18.
            if (src.charCodeAt(p.element + 1) == ':'.code && src.charCodeAt(p.element + 2) == ':'.code) {
                emit(types, texts, src, starts, p, 17, p.element, p.element + 3)
            } else {
                emit(types, texts, src, starts, p, 18, p.element, p.element + 1)
            }
        }
        ','.code -> {
            emit(types, texts, src, starts, p, 60, p.element, p.element + 1)
        }
        '-'.code -> {
            // "->" gives type 56, and a lone '-' gives type 57.
            if (src.charCodeAt(p.element + 1) == '>'.code) {
                emit(types, texts, src, starts, p, 56, p.element, p.element + 2)
            } else {
                emit(types, texts, src, starts, p, 57, p.element, p.element + 1)
            }
        }
        '<'.code -> {
            // '<' is valid only as "<-" (type 55); any other '<' ends tokenizing with an error.
            if (src.charCodeAt(p.element + 1) != '-'.code) {
                return false
            }
            emit(types, texts, src, starts, p, 55, p.element, p.element + 2)
        }
        '\"'.code -> {
            // The opening quote emits no token; string mode collects the text.
            push(stack, state, MODE_STRING)
            p.element++
        }
        else -> return false
    }
    return true
}

/**
 * Word runs are tried first. '\n' closes the style mode and is consumed here, so no type-12 token
 * follows. A quote opens a nested string that pops back into style mode. The listed punctuation
 * becomes one-character tokens, and anything else returns false.
 */
private fun style(p: Ref.IntRef, n: Int, src: String, types: ArrayList<Int>, texts: ArrayList<String>, starts: ArrayList<Int>, stack: ArrayList<Int>, state: Ref.IntRef, c: Int): Boolean {
    variableName(types, texts, starts, p, n, src, stack, state, c)?.let { return it }
    when (c) {
        '\n'.code -> {
            pop(stack, state)
            p.element++
            return true
        }
        ' '.code -> {
            p.element++
            return true
        }
        '\"'.code -> {
            push(stack, state, MODE_STRING)
            p.element++
            return true
        }
    }
    return when (c) {
        ':'.code -> {
            emit(types, texts, src, starts, p, 50, p.element, p.element + 1)
            true
        }
        ';'.code -> {
            emit(types, texts, src, starts, p, 51, p.element, p.element + 1)
            true
        }
        '%'.code -> {
            emit(types, texts, src, starts, p, 52, p.element, p.element + 1)
            true
        }
        '-'.code -> {
            emit(types, texts, src, starts, p, 53, p.element, p.element + 1)
            true
        }
        '#'.code -> {
            emit(types, texts, src, starts, p, 54, p.element, p.element + 1)
            true
        }
        ','.code -> {
            emit(types, texts, src, starts, p, 60, p.element, p.element + 1)
            true
        }
        else -> false
    }
}

// a run of word characters inside a style block.
private fun variableName(types: ArrayList<Int>, texts: ArrayList<String>, starts: ArrayList<Int>, p: Ref.IntRef, n: Int, src: String, stack: ArrayList<Int>, state: Ref.IntRef, c: Int): Boolean? {
    if (isWord(c)) {
        var q: Int = p.element + 1
        while (q < n && isWord(src.charCodeAt(q))) {
            q++
        }
        emit(types, texts, src, starts, p, 49, p.element, q)
        return true
    }
    return null
}
