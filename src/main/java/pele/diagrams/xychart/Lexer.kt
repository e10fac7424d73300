/*
 * Turns XY chart source into parallel lists of token types, texts and start offsets, using a state
 * machine whose enclosing states are saved on a stack. A state is pushed when an axis, line/bar,
 * bracket list, quoted string or accessibility value opens, and popped when it closes. Each pass
 * lets the string and accessibility states take raw text first, then drops `%%` comments, then
 * tries line ends, keywords, brackets, numbers, words and single characters in that order.
 */
package pele.diagrams.xychart

import pele.diagrams.common.wordAt
import pele.js.charCodeAt
import pele.js.jsSlice
import pele.util.isDigit
import pele.util.isLetter
import pele.util.isSpace
import pele.util.isWord

/**
 * Maps each ASCII punctuation character to its one-character token type; zero means the character
 * has no token of its own.
 */
private val SINGLE: IntArray = IntArray(128).also {
  listOf(':' to 21, '+' to 22, ',' to 23, '=' to 24,
    '*' to 25, '#' to 26, '_' to 27, '.' to 28,
    '&' to 29, '-' to 30, ';' to 32).forEach { (c, t) -> it[c.code] = t }
}

/** Token type for each lexer state, emitted at end of input and for the rest-of-line states 6 and 7. */
private val AT_END: IntArray = intArrayOf(33, 33, 33, 33, 33, 19, 5, 7, 8)

/**
 * Matched only as a whole literal at a backquote; when found, the lexer jumps past its full length
 * and pops one state without emitting any token.
 */
private val BROKEN_RULE: String = buildString {
  append("`)")
  append(" ".repeat(36))
  append("{ this.pushstate(md_string); }\n")
  append("<md_string>(?:(?!`\").)+")
  append(" ".repeat(18))
  append("{ return md_str; }\n")
  append("<md_string>(?:`")
}

/**
 * Splits an XY chart source into tokens. Lexer states:
 * 0 initial, 1 axis, 2 bracket list in an axis, 3 line/bar, 4 bracket list in a line/bar,
 * 5 quoted string, 6 accessible title value, 7 accessible description value,
 * 8 multi-line accessible description.
 */
internal fun tokenize(src: String): Tokens {
  val n = src.length
  val types = ArrayList<Int>()
  val texts = ArrayList<String>()
  val starts = ArrayList<Int>()
  // `push` saves the current state on the stack so that `pop` can return to the enclosing one.
  var state = 0
  val stack = ArrayList<Int>()
  var p = 0

  // Every emit also moves the cursor to `end`, so callers that emit need not advance `p`
  // themselves.
  fun emit(type: Int, start: Int, end: Int) {
    types.add(type); texts.add(jsSlice(src, start, end)); starts.add(start)
    p = end
  }

  fun push(s: Int) { stack.add(state); state = s }

  // Popping with an empty stack keeps the current state, so a stray `]` or closing quote in state
  // 0 does not fail.
  fun pop() { if (stack.isNotEmpty()) state = stack.removeAt(stack.size - 1) }

  // The newline itself is left unread, so the main loop still sees it as a line end.
  fun lineEnd(q: Int): Int {
    val e = src.indexOf('\n', q)
    return if (e == -1) n else e
  }

  fun skipSpaces(q0: Int): Int { var q = q0; while (q < n && isSpace(charCodeAt(src, q))) q++; return q }

  fun digits(q0: Int): Int { var q = q0; while (isDigit(charCodeAt(src, q))) q++; return q }

  fun keyword(word: String): Boolean = wordAt(src, p, word) && !isWord(charCodeAt(src, p + word.length))

  fun inA(): Boolean = state == 2 || state == 4

  while (p < n) {
    val c = charCodeAt(src, p)
    // State skippers run before the comment rule (md_string chars like `%%` stay intact).
    when (state) {
      // For `"Sales Q1"` the quote pushes 5, this emits type 19 `Sales Q1`, then the closing quote
      // is skipped and the state pops; without a closing quote the rest of the input becomes one
      // token.
      5 -> {
        if (c == '"'.code) { p++; pop(); continue }
        val e = src.indexOf('"', p)
        emit(19, p, if (e == -1) n else e)
        continue
      }
      6 -> { emit(AT_END[state], p, lineEnd(p)); pop(); continue }
      7 -> { emit(AT_END[state], p, lineEnd(p)); pop(); continue }
      // Body text runs to the next `}`, which is consumed and pops back to the enclosing state.
      8 -> {
        if (c == '}'.code) { p++; pop(); continue }
        val e = src.indexOf('}', p)
        emit(8, p, if (e == -1) n else e)
        continue
      }
    }
    val next = charCodeAt(src, p + 1)
    // A `%%` comment is skipped up to its newline, and that newline still ends the statement.
    if (c == '%'.code && next == '%'.code) { p = lineEnd(p + 2); continue }
    when (c) {
      10, 13 -> {
        // Inside an axis or line/bar statement, one newline or CRLF ends it and pops the state;
        // elsewhere, a whole run of CR and LF becomes one line-end token.
        if ((state == 1 || state == 3) && (c == '\n'.code || next == '\n'.code)) {
          emit(2, p, if (c == '\n'.code) p + 1 else p + 2)
          pop()
          continue
        }
        var e = p + 1
        var d = charCodeAt(src, e)
        while (d == '\n'.code || d == '\r'.code) { e++; d = charCodeAt(src, e) }
        emit(2, p, e)
        continue
      }
      'a'.code, 'A'.code -> if (wordAt(src, p, "acc")) {
        val descr = wordAt(src, p + 3, "descr")
        if (descr || wordAt(src, p + 3, "title")) {
          // Offset 8 is `acc` plus the five letters of `descr` or `title`.
          val k = skipSpaces(p + 8)
          val d = charCodeAt(src, k)
          if (d == ':'.code) {
            // The token spans the keyword, colon and following spaces, so the value taken by state
            // 6 or 7 starts at its first non-space character.
            emit(if (descr) 6 else 4, p, skipSpaces(k + 1))
            push(if (descr) 7 else 6)
            continue
          }
          // The brace form emits no token; state 8 then reads the body.
          if (d == '{'.code && descr) { p = skipSpaces(k + 1); push(8); continue }
        }
      }
    }
    // Setting bit 0x20 lowercases an ASCII capital, so both cases of a first letter reach the
    // keyword checks.
    when (c or 0x20) {
      't'.code -> if (keyword("title")) { emit(3, p, p + 5); continue }
      'x'.code -> { if (keyword("xychart-beta")) { emit(9, p, p + 12); continue }
        if (keyword("xychart")) { emit(9, p, p + 7); continue }
        if (keyword("x-axis")) { emit(11, p, p + 6); push(1); continue } }
      'y'.code -> if (keyword("y-axis")) { emit(12, p, p + 6); push(1); continue }
      'l'.code -> if (keyword("line")) { emit(14, p, p + 4); push(3); continue }
      'b'.code -> if (keyword("bar")) { emit(15, p, p + 3); push(3); continue }
      'v'.code -> if (wordAt(src, p, "vertical")) { emit(10, p, p + 8); continue }
      'h'.code -> if (wordAt(src, p, "horizontal")) { emit(10, p, p + 10); continue }
    }
    // A bracket opens a list state only inside an axis or line/bar statement; elsewhere it is
    // emitted without changing state.
    if (c == '['.code) {
      if (state == 1) push(2) else if (state == 3) push(4)
      emit(17, p, p + 1)
      continue
    }
    if (c == ']'.code) {
      if (inA()) pop()
      emit(18, p, p + 1)
      continue
    }
    // `-->` between range bounds, checked before the number and `-` rules.
    if (state == 1 && c == '-'.code && next == '-'.code && charCodeAt(src, p + 2) == '>'.code) {
      emit(13, p, p + 3)
      continue
    }
    // For `-1.5` the sign is skipped, `1` and `.5` are read, and the token is `-1.5`; `5.` gives
    // only `5`, leaving the dot for the single-character table.
    if (state == 1 || state == 4) {
      // Signed decimal number, optionally with a fraction.
      val i = if (c == '+'.code || c == '-'.code) p + 1 else p
      var e = -1
      val d = charCodeAt(src, i)
      if (isDigit(d)) {
        e = digits(i + 1)
        if (charCodeAt(src, e) == '.'.code && isDigit(charCodeAt(src, e + 1))) e = digits(e + 2)
      } else if (d == '.'.code && isDigit(charCodeAt(src, i + 1))) {
        e = digits(i + 2)
      }
      if (e != -1) { emit(16, p, e); continue }
    }
    if (c == '`'.code && wordAt(src, p, BROKEN_RULE)) {
      p += BROKEN_RULE.length
      pop()
      continue
    }
    if (c == '"'.code) { p++; push(5); continue }
    if (isLetter(c)) {
      var e = p + 1
      while (isLetter(charCodeAt(src, e))) e++
      emit(20, p, e)
      continue
    }
    // Digits outside number states become plain digit-run tokens.
    if (isDigit(c)) { emit(31, p, digits(p + 1)); continue }
    if (isSpace(c)) { p = skipSpaces(p + 1); continue }
    val single = if (c < 128) SINGLE[c] else 0
    if (single != 0) { emit(single, p, p + 1); continue }
    // Any other character stops the scan.
    break
  }

  // An early stop yields a type 1 token at the offending offset, with no closing or end tokens.
  if (p < n) {
    types.add(1); texts.add(""); starts.add(p)
    return Tokens(types, texts, starts)
  }
  // At end of input: the closing token of the current state, then end of file.
  types.add(AT_END[state]); texts.add(""); starts.add(n)
  types.add(0); texts.add(""); starts.add(n)
  return Tokens(types, texts, starts)
}
