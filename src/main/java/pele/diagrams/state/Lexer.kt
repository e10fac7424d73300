/*
 * Turns state-diagram source text into tokens with a hand-written scanner driven by a stack of
 * states. tokenize moves one cursor p through the string and dispatches on the current state.
 * Keyword branches emit a token and push a state for what follows, and value states emit their
 * text and pop back. emit and emitText append to the three parallel lists in step and advance p,
 * and the loop relies on every branch either moving p or changing state. Per-line lookups of
 * direction statements and fork/join/choice markers go through regex-backed Finder objects and are
 * cached over a line span by direction and stereotype. finish appends the terminal token and wraps
 * the lists together with any error message.
 */
package pele.diagrams.state

import kotlin.jvm.internal.Ref
import pele.js.JsRegExp
import pele.js.charCodeAt
import pele.js.jsSlice
import pele.js.jsTrim
import pele.util.isSpace
import pele.util.isWord

/**
 * Case-insensitive and global; only the keyword is matched here, and direction checks the
 * tb/bt/rl/lr value that follows it.
 */
private val RE_DIRECTION = JsRegExp("direction", "gi")
/**
 * Matches both the angle and the double-bracket spelling of each marker; stereotype classifies a
 * match by its first character and by the letter at offset 2.
 */
private val RE_STEREOTYPE = JsRegExp("<<(?:fork|join|choice)>>|\\[\\[(?:fork|join|choice)\\]\\]", "gi")
/**
 * Any line terminator, including U+2028 and U+2029; lineEnd uses this, whereas eol looks only for
 * \n.
 */
private val RE_LINE_END = JsRegExp("[\\n\\r\u2028\u2029]", "g")
/**
 * emitId cuts an id short at the first match of this at or after the id start.
 */
private val RE_PERCENT = JsRegExp("%%", "g")
/**
 * Literal opening brace, looked up in state 2 after a second word of a state name.
 */
private val RE_BRACE = JsRegExp("\\{", "g")

/**
 * Splits one state-diagram source string into three parallel lists: token
 * types, token texts and start offsets.  The scan is driven by a stack of
 * lexer states; each `state` value below names one context.  A malformed
 * construct ends the lists with an error token (type 1), a complete scan
 * ends them with type 0.
 */
internal fun tokenize(src: String): Tokens {
    val n = src.length
    val types = ArrayList<Int>()
    val texts = ArrayList<String>()
    val starts = ArrayList<Int>()
    // Saved outer states: push stores the current state here and pop restores it.
    val stack = ArrayList<Int>()
    val state = Ref.IntRef()    // current lexer state
    val p = Ref.IntRef()        // read cursor
    // Set only by the multi-word state name check, which returns at once, so finish copies it only
    // on that path.
    val error = Ref.ObjectRef<String?>()

    // --- lazily-built positions of line-dependent markers -------------------
    val nextDirection = Finder(RE_DIRECTION, src)
    val nextStereotype = Finder(RE_STEREOTYPE, src)
    val nextLineEnd = Finder(RE_LINE_END, src)
    val nextPercent = Finder(RE_PERCENT, src)  // `%%` comments that cut an id short
    val nextBrace = Finder(RE_BRACE, src)      // finds the `{` after a multi-word state name
    // Positions of the direction statements found on the scanned line span (-1 = absent).
    val dirFrom = Ref.IntRef(); dirFrom.element = -1
    val dirTo = Ref.IntRef(); dirTo.element = -1
    // dirAt[k] is the start of the direction keyword for kind k (0 tb, 1 bt, 2 rl, 3 lr);
    // dirEnd[k] is the offset just after its two-letter value.
    val dirAt = intArrayOf(-1, -1, -1, -1)
    val dirEnd = intArrayOf(0, 0, 0, 0)
    // Positions of stereotype markers on the current line: index 3j+k is the
    // j-th spelling (0 = <<..>>, 1 = [[..]]) of fork/join/choice (k = 0/1/2).
    val stereoFrom = Ref.IntRef(); stereoFrom.element = -1
    val stereoTo = Ref.IntRef(); stereoTo.element = -1
    val stereoAt = intArrayOf(-1, -1, -1, -1, -1, -1)
    scan@ while (true) {
        // At the end of input, some states emit one empty token at n before the terminal token:
        // state 0 emits type 2, the same type as a newline run, and states still waiting for a
        // value emit the type that value would have had. For example, 'style a ' at the end leaves
        // state 14 and yields an empty type 36.
        if (p.element >= n) {
            when (state.element) {
                0 -> emit(types, texts, src, starts, p, 2, n, n)
                3 -> emit(types, texts, src, starts, p, 12, n, n)
                4, 19 -> emit(types, texts, src, starts, p, 14, n, n)
                6 -> emit(types, texts, src, starts, p, 22, n, n)
                7 -> emit(types, texts, src, starts, p, 24, n, n)
                8 -> emit(types, texts, src, starts, p, 25, n, n)
                10 -> emit(types, texts, src, starts, p, 32, n, n)
                12 -> emit(types, texts, src, starts, p, 39, n, n)
                14 -> emit(types, texts, src, starts, p, 36, n, n)
                18 -> emit(types, texts, src, starts, p, 20, n, n)
            }
            // Type 0 marks a complete scan; error is still null here because the branch that sets
            // it returns immediately.
            return finish(types, texts, starts, p, error, 0)
        }
        val c = charCodeAt(src, p.element)
        when (state.element) {
            // 0: top level, 1: inside a `{ ... }` composite state
            0, 1 -> {
                val root = state.element == 0
                // Setting bit 0x20 folds an ASCII upper-case letter to lower case, so the first
                // letter of each keyword is tested case-insensitively; word then checks the whole
                // keyword.
                val lc = c or 0x20
                if (root) {
                    // The keyword must not run into a word character, so 'clicked' falls through
                    // to the id rule.
                    if (lc == 0x63 && word(src, "click", p.element) && !isWord(charCodeAt(src, p.element + 5))) {
                        emit(types, texts, src, starts, p, 26, p.element, p.element + 5); continue
                    }
                    if (lc == 0x68 && word(src, "href", p.element) && !isWord(charCodeAt(src, p.element + 4))) {
                        emit(types, texts, src, starts, p, 28, p.element, p.element + 4); continue
                    }
                    // A double-quoted string becomes one type-27 token that includes both quotes;
                    // without a closing quote the character falls through to the later rules.
                    if (c == 0x22) {
                        val close = src.indexOf('"', p.element + 1)
                        if (close != -1) {
                            emit(types, texts, src, starts, p, 27, p.element, close + 1); continue
                        }
                    }
                    if (lc == 0x64 && word(src, "default", p.element) && !isWord(charCodeAt(src, p.element + 7))) {
                        emit(types, texts, src, starts, p, 33, p.element, p.element + 7); continue
                    }
                    // direction reports a statement anywhere from the cursor onward on the line,
                    // and the token runs from the cursor to that line's \n. For example, at
                    // 'direction LR\n' kind 3 gives type 43 with the text 'direction LR'.
                    val kind = direction(dirFrom, dirTo, nextDirection, n, dirAt, dirEnd, nextLineEnd, src, p.element)
                    if (kind != -1) {
                        emit(types, texts, src, starts, p, 40 + kind, p.element, eol(src, n, dirEnd[kind])); continue
                    }
                    // Consecutive \n characters collapse into one type-2 token; three line feeds
                    // in a row give one token of length 3.
                    if (c == 0x0A) {
                        var j = p.element + 1
                        while (charCodeAt(src, j) == 0x0A) j++
                        emit(types, texts, src, starts, p, 2, p.element, j); continue
                    }
                    // Other whitespace is skipped without a token; \n never reaches here at the
                    // root because the branch above takes it.
                    if (isSpace(c)) { p.element = wsEnd(n, src, p.element); continue }
                } else {
                    // Inside a composite, whitespace other than \n is skipped without crossing the
                    // line, so the \n itself reaches the later branch that drops it.
                    if (c != 0x0A && isSpace(c)) {
                        var j = p.element + 1
                        while (j < n && charCodeAt(src, j) != 0x0A && isSpace(charCodeAt(src, j))) j++
                        p.element = j; continue
                    }
                }
                // `#` and `%%` comments (but not `%%{` directives) run to the line end.
                if (c == 0x23 || (c == 0x25 && charCodeAt(src, p.element + 1) == 0x25 && charCodeAt(src, p.element + 2) != 0x7B)) {
                    // eol stops at the \n without consuming it, so the line break is still handled
                    // as its own step.
                    p.element = eol(src, n, p.element); continue
                }

                // Each keyword starting with s needs at least one whitespace character after it,
                // detected by wsEnd moving past p+5.
                if (lc == 0x73) {
                    if (root && word(src, "scale", p.element)) {
                        val e = wsEnd(n, src, p.element + 5)
                        if (e > p.element + 5) {
                            emit(types, texts, src, starts, p, 7, p.element, e); push(stack, state, 5); continue
                        }
                    }
                    if (word(src, "style", p.element)) {
                        val e = wsEnd(n, src, p.element + 5)
                        if (e > p.element + 5) {
                            emit(types, texts, src, starts, p, 34, p.element, e); push(stack, state, 13); continue
                        }
                    }
                    // 'state' followed by whitespace consumes that whitespace without emitting a
                    // token and enters state 2 for the name.
                    if (word(src, "state", p.element)) {
                        var e = wsEnd(n, src, p.element + 5)
                        if (e > p.element + 5) {
                            p.element = e; push(stack, state, 2); continue
                        }
                        // With no gap after 'state', 'stateDiagram' or 'stateDiagram-v2' followed
                        // by whitespace is the header type 3. For example, 'stateDiagram-v2\n'
                        // sets from to p+15, and the token includes the newline.
                        if (root && word(src, "diagram", p.element + 5)) {
                            val from = if (word(src, "-v2", p.element + 12)) p.element + 15 else p.element + 12
                            e = wsEnd(n, src, from)
                            if (e > from) {
                                emit(types, texts, src, starts, p, 3, p.element, e); continue
                            }
                        }
                    }
                } else if (lc == 0x63) {
                    // 'classDef' and 'class' share a prefix; def picks both the header type (29 or
                    // 37) and the next state (9 for the classDef name, 11 for the id list).
                    if (word(src, "class", p.element)) {
                        val def = word(src, "def", p.element + 5)
                        val from = if (def) p.element + 8 else p.element + 5
                        val e = wsEnd(n, src, from)
                        if (e > from) {
                            emit(types, texts, src, starts, p, if (def) 29 else 37, p.element, e)
                            push(stack, state, if (def) 9 else 11)
                            continue
                        }
                    }
                } else if (lc == 0x61 && root && (word(src, "acctitle", p.element) || word(src, "accdescr", p.element))) {
                    // Both keywords are 8 characters long; the fourth character, folded to lower
                    // case, is t only for acctitle.
                    val title = (charCodeAt(src, p.element + 3) or 0x20) == 0x74
                    val q = wsEnd(n, src, p.element + 8)
                    val d = charCodeAt(src, q)
                    // In the colon form, the header token covers the keyword, the colon and the
                    // whitespace after it, and state 6 or 7 then reads the value.
                    if (d == 0x3A) {
                        emit(types, texts, src, starts, p, if (title) 21 else 23, p.element, wsEnd(n, src, q + 1))
                        push(stack, state, if (title) 6 else 7)
                        continue
                    }
                    // Only accDescr takes a brace block; the brace and the whitespace after it are
                    // consumed without a token, and state 8 reads up to the closing brace.
                    if (d == 0x7B && !title) {
                        p.element = wsEnd(n, src, q + 1)
                        push(stack, state, 8)
                        continue
                    }
                }
                if (root) {
                    // A root-level brace opens a composite body in state 1; state 1 pops back here
                    // on the matching }.
                    if (c == 0x7B) {
                        emit(types, texts, src, starts, p, 10, p.element, p.element + 1)
                        push(stack, state, 1)
                        continue
                    }
                } else {
                    // Inside a composite the direction check runs only here, after the keyword
                    // rules.
                    val kind = direction(dirFrom, dirTo, nextDirection, n, dirAt, dirEnd, nextLineEnd, src, p.element)
                    if (kind != -1) {
                        emit(types, texts, src, starts, p, 40 + kind, p.element, eol(src, n, dirEnd[kind]))
                        continue
                    }
                    if (c == 0x7D) {
                        emit(types, texts, src, starts, p, 11, p.element, p.element + 1)
                        pop(stack, state)
                        continue
                    }
                    // Line breaks inside a composite are dropped; only the root emits type-2
                    // separators.
                    if (c == 0x0A) { p.element++; continue }
                }
                if (lc == 0x6E && word(src, "note", p.element)) {
                    val e = wsEnd(n, src, p.element + 4)
                    if (e > p.element + 4) {
                        emit(types, texts, src, starts, p, 19, p.element, e); push(stack, state, 15); continue
                    }
                }
                // 'hide empty description' is 22 characters and needs exactly one space between
                // its words, because word compares spaces exactly.
                if (root && lc == 0x68 && word(src, "hide empty description", p.element) && !isWord(charCodeAt(src, p.element + 22))) {
                    emit(types, texts, src, starts, p, 6, p.element, p.element + 22); continue
                }
                // '[*]' becomes a three-character type-44 token.
                if (c == 0x5B && charCodeAt(src, p.element + 1) == 0x2A && charCodeAt(src, p.element + 2) == 0x5D) {
                    emit(types, texts, src, starts, p, 44, p.element, p.element + 3); continue
                }
                // A state id runs up to a colon, dash, brace or whitespace.
                var j = p.element
                // The loop stops only at those characters, so any other punctuation at the cursor,
                // such as '>' or ';', starts an id; a colon, dash or brace at the cursor leaves j
                // equal to p and falls through to the rules below.
                while (j < n) { val d = charCodeAt(src, j); if (d == 0x3A || d == 0x2D || d == 0x7B || isSpace(d)) break; j++ }
                if (j > p.element) { emitId(nextPercent, p, types, texts, src, starts, p.element, j); continue }
                // Text after a colon runs to a \n or ';', or to a colon that is followed by
                // another colon, a \n, a ';' or the end of input. The trimmed text keeps the
                // leading colon, so ': Done\n' yields ': Done'.
                if (c == 0x3A) {
                    j = p.element + 1
                    while (j < n) {
                        val d = charCodeAt(src, j)
                        if (d == 0x0A || d == 0x3B ||
                            (d == 0x3A && (j + 1 >= n || charCodeAt(src, j + 1) == 0x3A || charCodeAt(src, j + 1) == 0x0A || charCodeAt(src, j + 1) == 0x3B))) break
                        j++
                    }
                    if (j > p.element + 1) {
                        emitText(types, texts, starts, p, 4, jsTrim(jsSlice(src, p.element, j)), p.element, j); continue
                    }
                    // Reached when the text is empty. For example, in 'a:::cls' the id 'a' stops
                    // at the colon, the text loop breaks at once, and ':::' becomes type 45.
                    if (charCodeAt(src, p.element + 1) == 0x3A && charCodeAt(src, p.element + 2) == 0x3A) {
                        emit(types, texts, src, starts, p, 45, p.element, p.element + 3); continue
                    }
                } else if (c == 0x2D && charCodeAt(src, p.element + 1) == 0x2D) {
                    // '-->' is type 5; a bare '--' is a type-18 token only inside a composite.
                    if (charCodeAt(src, p.element + 2) == 0x3E) {
                        emit(types, texts, src, starts, p, 5, p.element, p.element + 3); continue
                    }
                    if (!root) {
                        emit(types, texts, src, starts, p, 18, p.element, p.element + 2); continue
                    }
                }
                // Inside a composite an unmatched character ends the scan with an error token and
                // no message. At the root it becomes a one-character type-48 token and scanning
                // continues.
                if (!root) return finish(types, texts, starts, p, error, 1)
                emit(types, texts, src, starts, p, 48, p.element, p.element + 1); continue
            }

            // after the `state` keyword
            2 -> {
                // The same line-local whitespace skip as in a composite, so a \n still reaches the
                // branches below.
                if (c != 0x0A && isSpace(c)) {
                    var j = p.element + 1
                    while (j < n && charCodeAt(src, j) != 0x0A && isSpace(charCodeAt(src, j))) j++
                    p.element = j; continue
                }
                if (c == 0x23 || (c == 0x25 && charCodeAt(src, p.element + 1) == 0x25 && charCodeAt(src, p.element + 2) != 0x7B)) {
                    p.element = eol(src, n, p.element); continue
                }
                // `name <<fork>>`-style declarations
                val st = stereotype(stereoFrom, stereoTo, nextStereotype, n, stereoAt, src, nextLineEnd, p.element)
                if (st != -1) {
                    val at = stereoAt[st]
                    // 'choice' markers are 10 characters long and fork/join markers 8, in either
                    // spelling. st % 3 gives 0 for fork (type 15) and 1 for join (type 16), and
                    // the text is the trimmed name before the marker. For example, 'f <<fork>>'
                    // yields 'f'.
                    val choice = st == 2 || st == 5
                    emitText(types, texts, starts, p, if (choice) 17 else if (st % 3 == 0) 15 else 16,
                        jsTrim(jsSlice(src, p.element, at)), p.element, at + (if (choice) 10 else 8))
                    pop(stack, state)
                    continue
                }

                // The opening quote is consumed and state 3 reads the description; after the
                // closing quote it pops back here.
                if (c == 0x22) { p.element++; push(stack, state, 3); continue }
                // On a newline, q looks past the line break and indentation, so an 'as' on the
                // following line still attaches to this declaration.
                val q = if (c == 0x0A) wsEnd(n, src, p.element) else p.element
                if (word(src, "as", q)) {
                    val e = wsEnd(n, src, q + 2)
                    if (e > q + 2) {
                        emit(types, texts, src, starts, p, 13, p.element, e); push(stack, state, 4); continue
                    }
                }
                // Otherwise a newline ends the declaration and returns to the outer state without
                // emitting a token.
                if (c == 0x0A) { p.element++; pop(stack, state); continue }
                if (c == 0x7B) {
                    emit(types, texts, src, starts, p, 10, p.element, p.element + 1)
                    // State 2 is replaced by state 1, so the later } pops to whatever state was
                    // active before 'state'.
                    pop(stack, state); push(stack, state, 1)
                    continue
                }
                // Detect a multi-word state id ("a b {") before accepting a lone
                // token, so the error names the whole phrase.
                if (isWord(c)) {
                    // For example, in 'state a b {', first is the end of 'a' and second is the
                    // start of 'b'. A brace before the line end produces the message quoting 'a b
                    // {' and an error token.
                    val first = wordEnd(n, src, p.element)
                    val second = wsEnd(n, src, first)
                    if (second > first && isWord(charCodeAt(src, second))) {
                        val brace = nextBrace.at(second + 1)
                        if (brace != -1 && brace < lineEnd(nextLineEnd, n, second)) {
                            error.element = "Error: State name must be a single word. Found: \"" +
                                jsTrim(jsSlice(src, p.element, brace + 1)) + "\""
                            return finish(types, texts, starts, p, error, 1)
                        }
                    }
                }
                // Starting the loop at p+1 makes the id at least one character long; the id then
                // runs to a brace or whitespace.
                var j = p.element + 1
                while (j < n) { val d = charCodeAt(src, j); if (d == 0x7B || isSpace(d)) break; j++ }
                // The state stays at 2, so an 'as', a brace or a stereotype marker can still
                // follow the name.
                emit(types, texts, src, starts, p, 9, p.element, j); continue
            }

            // quoted state description
            3 -> {
                // The closing quote is consumed without a token.
                if (c == 0x22) { p.element++; pop(stack, state); continue }
                val close = src.indexOf('"', p.element)
                // Without a closing quote the text runs to the end of input, and the end branch
                // then adds an empty type 12.
                emit(types, texts, src, starts, p, 12, p.element, if (close == -1) n else close); continue
            }

            // state id after `as`
            4 -> {
                var j = p.element
                // The id after 'as' runs to a \n or a brace, so it can contain spaces.
                while (j < n) { val d = charCodeAt(src, j); if (d == 0x0A || d == 0x7B) break; j++ }
                // If the span starts with %%, emitId skips to j and returns false, so the state
                // stays 4 and reads again from the \n or brace.
                if (emitId(nextPercent, p, types, texts, src, starts, p.element, j)) pop(stack, state)
                continue
            }

            // `scale <number> width`
            5 -> {
                if (c in 0x30..0x39) {
                    var j = p.element + 1
                    while (j < n && charCodeAt(src, j) in 0x30..0x39) j++
                    emit(types, texts, src, starts, p, 8, p.element, j); continue
                }
                // 'width' must follow whitespace and is consumed without a token. For example,
                // 'scale 350 width' yields 'scale ' as type 7 and '350' as type 8, then pops.
                val q = wsEnd(n, src, p.element)
                if (q > p.element && word(src, "width", q) && !isWord(charCodeAt(src, q + 5))) {
                    p.element = q + 5; pop(stack, state); continue
                }
                // Any other character after scale ends the scan with an error token.
                return finish(types, texts, starts, p, error, 1)
            }

            // accTitle value
            6 -> {
                // The value runs up to the \n, which is not included. The header already took the
                // colon and spacing, so 'accTitle: My title' yields 'accTitle: ' and then 'My
                // title'.
                emit(types, texts, src, starts, p, 22, p.element, eol(src, n, p.element))
                pop(stack, state)
                continue
            }

            // single-line accDescr value
            7 -> {
                emit(types, texts, src, starts, p, 24, p.element, eol(src, n, p.element))
                pop(stack, state)
                continue
            }

            // accDescr `{ ... }` block
            8 -> {
                // The closing brace is consumed without a token.
                if (c == 0x7D) { p.element++; pop(stack, state); continue }
                val close = src.indexOf('}', p.element)
                // The text before the } is one type-25 token and can span lines; without a } it
                // runs to the end of input, and the end branch then adds an empty type 25.
                emit(types, texts, src, starts, p, 25, p.element, if (close == -1) n else close); continue
            }

            // classDef name
            9 -> {
                // 'default' counts as the name only when whitespace follows it, so 'defaultStyle'
                // is read as an ordinary word.
                val isDefault = word(src, "default", p.element) && wsEnd(n, src, p.element + 7) > p.element + 7
                val j = if (isDefault) p.element + 7 else wordEnd(n, src, p.element)
                val e = wsEnd(n, src, j)
                // No word, or no whitespace after the name, is an error; for example, 'classDef
                // done' at the end of input.
                if (j == p.element || e == j) return finish(types, texts, starts, p, error, 1)
                emit(types, texts, src, starts, p, if (isDefault) 31 else 30, p.element, e)
                pop(stack, state); push(stack, state, 10)
                continue
            }

            // classDef styles
            10 -> {
                // Styles are taken verbatim to the line end, so a '#' in a colour value stays part
                // of the text.
                emit(types, texts, src, starts, p, 32, p.element, eol(src, n, p.element))
                pop(stack, state)
                continue
            }

            // comma-separated ids after `class`
            11 -> {
                // The list is words joined by commas, with whitespace allowed after each comma; a
                // comma not followed by a word ends the list before that comma. For example, 'a,
                // b,c x' ends j just after 'c'.
                var j = wordEnd(n, src, p.element)
                if (j == p.element) return finish(types, texts, starts, p, error, 1)
                while (charCodeAt(src, j) == 0x2C) {
                    val k = wsEnd(n, src, j + 1)
                    val e = wordEnd(n, src, k)
                    if (e == k) break
                    j = e
                }
                emit(types, texts, src, starts, p, 38, p.element, j); pop(stack, state)
                push(stack, state, 12)
                continue
            }

            // class name after the id list
            12 -> {
                emit(types, texts, src, starts, p, 39, p.element, eol(src, n, p.element))
                pop(stack, state)
                continue
            }

            // comma-separated ids after `style`
            13 -> {
                var j = p.element
                // Unlike the class list, no space is allowed after a comma here; the whitespace
                // after the list is required and becomes part of the token.
                while (j < n && (isWord(charCodeAt(src, j)) || charCodeAt(src, j) == 0x2C)) j++
                val e = wsEnd(n, src, j)
                if (j == p.element || e == j) return finish(types, texts, starts, p, error, 1)
                emit(types, texts, src, starts, p, 35, p.element, e); pop(stack, state)
                push(stack, state, 14)
                continue
            }

            // style value
            14 -> {
                emit(types, texts, src, starts, p, 36, p.element, eol(src, n, p.element))
                pop(stack, state)
                continue
            }

            // after `note`
            15 -> {
                // 'left of' and 'right of' must not run into a word character; neither the
                // following whitespace is consumed here, since state 16 skips it.
                if (word(src, "left of", p.element) && !isWord(charCodeAt(src, p.element + 7))) {
                    emit(types, texts, src, starts, p, 46, p.element, p.element + 7)
                    pop(stack, state); push(stack, state, 16); continue
                }
                if (word(src, "right of", p.element) && !isWord(charCodeAt(src, p.element + 8))) {
                    emit(types, texts, src, starts, p, 47, p.element, p.element + 8)
                    pop(stack, state); push(stack, state, 16); continue
                }
                // A quoted note text goes to state 18, which handles the text and an optional
                // 'as'.
                if (c == 0x22) {
                    p.element++; pop(stack, state); push(stack, state, 18); continue
                }
                // Anything else after 'note' ends the scan with an error token.
                return finish(types, texts, starts, p, error, 1)
            }

            // state id the note is placed beside
            16 -> {
                val q = wsEnd(n, src, p.element)
                var j = q
                while (j < n) { val d = charCodeAt(src, j); if (d == 0x3A || d == 0x2D || isSpace(d)) break; j++ }
                // The id is measured from q, after any spaces, up to a colon, dash or whitespace;
                // an empty id is an error.
                if (j == q) return finish(types, texts, starts, p, error, 1)
                // Moves on to the note text only when an id was emitted.
                if (emitId(nextPercent, p, types, texts, src, starts, p.element, j)) {
                    pop(stack, state); push(stack, state, 17)
                }
                continue
            }

            // note text
            17 -> {
                val q = wsEnd(n, src, p.element)
                // Single-line form: a colon, then text up to a \n, colon or ';'.
                if (charCodeAt(src, q) == 0x3A) {
                    var j = q + 1
                    while (j < n) { val d = charCodeAt(src, j); if (d == 0x0A || d == 0x3A || d == 0x3B) break; j++ }
                    if (j > q + 1) {
                        emitText(types, texts, starts, p, 20, jsTrim(jsSlice(src, p.element + 2, j)), p.element, j)
                        pop(stack, state); continue
                    }
                }
                // Multi-line note: text up to the next line that starts with `end note`.
                var k = src.indexOf('\n', p.element)
                // e ends as the first non-whitespace position after the matching \n, which is
                // where 'end note' starts.
                var e = -1
                // Each pass jumps to the next \n and tests the first non-blank text after it; k
                // becomes -1 when no line qualifies.
                while (k != -1) {
                    e = wsEnd(n, src, k)
                    if (word(src, "end note", e) && !isWord(charCodeAt(src, e + 8))) break
                    k = src.indexOf('\n', e)
                }
                // With no 'end note' line, the scan ends with an error token.
                if (k == -1) return finish(types, texts, starts, p, error, 1)
                // The text runs from the cursor to the start of 'end note' and is trimmed, and the
                // cursor skips the 8-character 'end note'. For example, '\n  hi\nend note' yields
                // 'hi'.
                emitText(types, texts, starts, p, 20, jsTrim(jsSlice(src, p.element, e)), p.element, e + 8)
                pop(stack, state)
                continue
            }

            // quoted note text, optionally followed by `as <id>`
            18 -> {
                val q = wsEnd(n, src, p.element)
                // 'as' is tested at every step in this state, including right after the closing
                // quote.
                if (word(src, "as", q)) {
                    emit(types, texts, src, starts, p, 13, p.element, wsEnd(n, src, q + 2))
                    pop(stack, state); push(stack, state, 19); continue
                }
                // The closing quote is skipped without leaving state 18, so an 'as' after it can
                // be recognised.
                if (c == 0x22) { p.element++; continue }
                val close = src.indexOf('"', p.element)
                emit(types, texts, src, starts, p, 20, p.element, if (close == -1) n else close)
                continue
            }

            // note id after `as`
            19 -> {
                // The note id runs to the line end, cut short at a %% comment; on false the state
                // stays 19.
                if (emitId(nextPercent, p, types, texts, src, starts, p.element, eol(src, n, p.element))) pop(stack, state)
                continue
            }

        }
    }
}

/**
 * Appends one token to all three lists and moves the cursor to e; the text is the source slice
 * from s to e.
 */
private fun emit(types: ArrayList<Int>, texts: ArrayList<String>, src: String, starts: ArrayList<Int>, p: Ref.IntRef, type: Int, s: Int, e: Int) {
    types.add(type); texts.add(jsSlice(src, s, e)); starts.add(s); p.element = e
}

/**
 * Like emit, but the caller supplies the text, used where the stored text is trimmed while the
 * cursor still advances to e.
 */
private fun emitText(types: ArrayList<Int>, texts: ArrayList<String>, starts: ArrayList<Int>, p: Ref.IntRef, type: Int, text: String, s: Int, e: Int) {
    types.add(type); texts.add(text); starts.add(s); p.element = e
}

private fun push(stack: ArrayList<Int>, state: Ref.IntRef, s: Int) {
    stack.add(state.element); state.element = s
}

/**
 * On an empty stack the state is left unchanged.
 */
private fun pop(stack: ArrayList<Int>, state: Ref.IntRef) {
    if (stack.size > 0) state.element = stack.removeAt(stack.size - 1)
}

/**
 * Reports whether w occurs at q. A lower-case letter in w also accepts its upper-case form, but
 * any other character in w must match exactly, so word(src, "as", q) accepts 'AS'.
 */
private fun word(src: String, w: String, q: Int): Boolean {
    for (i in w.indices) {
        val wch = w[i].code
        val code = charCodeAt(src, q + i)
        // exact match, or the upper-case form of a lower-case letter in w
        // (0x61–0x7a <-> 0x41–0x5a differ by 0x20)
        if (code != wch) {
            if (wch < 0x61 || wch > 0x7A || code != wch - 0x20) return false
        }
    }
    return true
}

/**
 * Returns the first index at or after q that is not whitespace, or n; callers compare the result
 * with q to require at least one whitespace character.
 */
private fun wsEnd(n: Int, src: String, q: Int): Int {
    var j = q
    while (j < n && isSpace(charCodeAt(src, j))) j++
    return j
}

private fun wordEnd(n: Int, src: String, q: Int): Int {
    var j = q
    while (j < n && isWord(charCodeAt(src, j))) j++
    return j
}

/**
 * Index of the next \n at or after q, or n if there is none; only \n counts, unlike lineEnd.
 */
private fun eol(src: String, n: Int, q: Int): Int {
    val k = src.indexOf('\n', q)
    return if (k == -1) n else k
}

/**
 * The line end by the wider RE_LINE_END set, or n when no terminator follows.
 */
private fun lineEnd(nextLineEnd: Finder, n: Int, q: Int): Int {
    val k = nextLineEnd.at(q)
    return if (k == -1) n else k
}

/**
 * Which direction statement (tb/bt/rl/lr, separated from "direction" by
 * whitespace) lies at or after [q] on its line?  The four positions are
 * found together for a line span and memoised in dirAt/dirEnd over
 * [dirFrom, dirTo]; returns -1 when there is none.
 */
private fun direction(dirFrom: Ref.IntRef,
    dirTo: Ref.IntRef, nextDirection: Finder, n: Int, dirAt: IntArray, dirEnd: IntArray, nextLineEnd: Finder, src: String, q: Int): Int {
    // The cache is rebuilt only when q falls outside the span scanned last time; that span runs
    // from q to the line end.
    if (q < dirFrom.element || q > dirTo.element) {
        val first = nextDirection.at(q)
        // With no keyword left in the input, the span stretches to n, so every later call reuses
        // the empty result.
        val end = if (first == -1) n else lineEnd(nextLineEnd, n, q)
        dirFrom.element = q; dirTo.element = end
        dirAt[0] = -1; dirAt[1] = -1; dirAt[2] = -1; dirAt[3] = -1
        var d = first
        while (d != -1 && d < end) {
            // The keyword is 9 characters and needs at least one whitespace character before the
            // value. For example, 'direction  LR' at d gives w = d + 11 and dirEnd[3] = d + 13.
            val w = wsEnd(n, src, d + 9)
            if (w != d + 9) {
                val kind = if (word(src, "tb", w)) 0 else if (word(src, "bt", w)) 1 else if (word(src, "rl", w)) 2 else if (word(src, "lr", w)) 3 else -1
                // A later statement of the same kind in the span overwrites an earlier one.
                if (kind != -1) { dirAt[kind] = d; dirEnd[kind] = w + 2 }
            }
            d = nextDirection.at(d + 1)
        }
    }
    // Returns the lowest kind index whose statement starts at or after q, not the nearest one, so
    // with both tb and lr ahead, tb is reported.
    for (i in 0..3) if (dirAt[i] >= q) return i
    return -1
}

/**
 * Which fork/join/choice marker lies at or after [q] on its line?  The
 * markers of a line span are memoised like the directions, in
 * stereoAt[3j+k] for j = 0/1, k = 0..2; returns -1 when there is none.
 */
private fun stereotype(stereoFrom: Ref.IntRef, stereoTo: Ref.IntRef, nextStereotype: Finder, n: Int,
    stereoAt: IntArray, src: String, nextLineEnd: Finder, q: Int): Int {
    // The cache is rebuilt on the same rule as in direction.
    if (q < stereoFrom.element || q > stereoTo.element) {
        val first = nextStereotype.at(q)
        val end = if (first == -1) n else lineEnd(nextLineEnd, n, q)
        stereoFrom.element = q; stereoTo.element = end
        stereoAt.fill(-1)
        var d = first
        while (d != -1 && d < end) {
            // Both openers are two characters long, so offset 2 is the first letter of fork, join
            // or choice.
            val letter = charCodeAt(src, d + 2) or 0x20
            // Slots 0 to 2 hold the angle spelling and 3 to 5 the bracket spelling; any letter
            // other than f or j is taken as choice.
            val slot = (if (charCodeAt(src, d) == 0x3C) 0 else 3) + when (letter) {
                0x66 -> 0
                0x6A -> 1
                else -> 2
            }
            stereoAt[slot] = d
            d = nextStereotype.at(d + 1)
        }
    }
    // The lowest slot at or after q wins, so an angle-bracket marker is preferred over a bracket
    // one whatever their positions.
    for (i in 0..5) if (stereoAt[i] >= q) return i
    return -1
}

/**
 * Emit a state id from [s] to [e], cut short at a `%%` comment.  Returns
 * false when the span starts with the comment and nothing was emitted.
 */
private fun emitId(nextPercent: Finder, p: Ref.IntRef, types: ArrayList<Int>, texts: ArrayList<String>, src: String, starts: ArrayList<Int>, s: Int, e: Int): Boolean {
    val at = nextPercent.at(s)
    // If the %% does not fit wholly before e, the whole span is emitted. For example, 'X %% note'
    // is cut to 'X '.
    if (at == -1 || at + 2 > e) {
        emit(types, texts, src, starts, p, 14, s, e); return true
    }
    // The cursor still moves to e, so the comment is skipped without a token.
    if (at == s) { p.element = e; return false }
    emit(types, texts, src, starts, p, 14, s, at); return true
}

/**
 * Appends the terminal token with empty text at the cursor position and builds the result; type 0
 * marks a complete scan and 1 an error.
 */
private fun finish(types: ArrayList<Int>, texts: ArrayList<String>, starts: ArrayList<Int>, p: Ref.IntRef, error: Ref.ObjectRef<String?>, type: Int): Tokens {
    types.add(type); texts.add(""); starts.add(p.element)
    return Tokens(types, texts, starts, (error.element))
}
