package pele.diagrams.sankey

import pele.js.charCodeAt
import pele.js.jsCodePointAt
import pele.js.jsSlice
import pele.util.isWord

// Token kinds by type number; index 0 is the artificial end-of-input marker.
val TOKEN_NAMES = listOf("\$end", "STUCK", "SANKEY", "NEWLINE", "COMMA", "DQUOTE", "NON_ESCAPED_TEXT", "ESCAPED_TEXT", "EOF")

// Code points allowed in field text, excluding the double quote and the comma.
private fun isTextData(c: Int): Boolean =
  c in 0x20..0x7e && c != 0x22 && c != 0x2C || c in 0xa0..0xd7ff || c in 0xe000..0xfffd || c in 0x10000..0x10ffff

// Tokenize `src` (the prepared, trimmed text) with a lexer that has an initial and a quoted-field state.
fun tokenize(src: String): Tokens {
  val n = src.length
  val types = mutableListOf<Int>()
  val texts = mutableListOf<String>()
  val starts = mutableListOf<Int>()
  // Lexer mode stack: 0 initial, 1 after the keyword, 2 inside a quoted field.
  val stack = mutableListOf<Int>()
  var state = 0
  // Popping an empty stack leaves the state unchanged.
  val pop = {
    if (stack.isNotEmpty()) state = stack.removeAt(stack.size - 1)
  }
  var p = 0
  val emit = {
    type: Int, s: Int, e: Int -> types.add(type); texts.add(jsSlice(src, s, e)); starts.add(s); p = e
  }
  val keyword = {
    word: String -> // keywords are matched case-insensitively and must not run into a word character
      val s = jsSlice(src, p, p + word.length).lowercase()
      s == word && !isWord(charCodeAt(src, p + word.length))
  }
  scan@ while (p < n) {
    val c = charCodeAt(src, p)
    val start = p
    var q = p
    if (state == 2) { // inside a quoted field
      when (true) {
        // A doubled quote is not a close; it is left for the text loop, which consumes both
        // characters as one escaped quote.
        (c == 0x22 && charCodeAt(src, p + 1) != 0x22) -> { pop(); emit(5, p, p + 1); continue@scan } // closing quote, unless doubled
        else -> {
          while (q < n) {
            val d = jsCodePointAt(src, q)
            // Commas and line breaks are plain data inside quotes; surrogate pairs advance two
            // UTF-16 units.
            if (isTextData(d) || d == 0x2C || d == 0xD || d == 0xA) { q += if (d > 0xFFFF) 2 else 1; continue }
            if (d == 0x22 && charCodeAt(src, q + 1) == 0x22) { q += 2; continue }
            break
          }
          emit(7, p, q) // ESCAPED_TEXT
        }
      }
    } else { // initial state
      // Only a lowercase or uppercase s can start the keyword, and only before any keyword has
      // been seen.
      if (state == 0 && (c or 0x20) == 0x73) {
        // The longer spelling is tried first so "sankey-beta" is not lexed as "sankey" followed by
        // text.
        val length = if (keyword("sankey-beta")) 11 else if (keyword("sankey")) 6 else 0
        if (length > 0) { stack.add(state); state = 1; emit(2, p, p + length); continue@scan } // SANKEY
      }
      when {
        // A lone \r is not a newline; it falls through to text and, failing isTextData, makes the
        // lexer stuck.
        c == 0xA || c == 0xD && charCodeAt(src, p + 1) == 0xA -> { emit(3, p, if (c == 0xA) p + 1 else p + 2); continue@scan } // NEWLINE (\n or \r\n)
        c == 0x2C -> { emit(4, p, p + 1); continue@scan } // COMMA
        c == 0x22 -> { stack.add(state); state = 2; emit(5, p, p + 1); continue@scan } // DQUOTE, opening a quoted field
        else -> {
          while (q < n) {
            val d = jsCodePointAt(src, q)
            if (!isTextData(d)) break
            q += if (d > 0xFFFF) 2 else 1 // a non-BMP code point takes two chars
          }
          emit(6, p, q) // NON_ESCAPED_TEXT
        }
      }
    }
    // No branch consumed input, so emit STUCK at this offset and stop; the parser then names the
    // token before it.
    if (q == start) {
      emit(1, p, p) // STUCK
      return Tokens(types, texts, starts)
    }
  }
  // An unterminated quote still yields an ESCAPED_TEXT token, so the parser reports a missing
  // closing DQUOTE rather than a bare EOF.
  emit(if (state == 2) 7 else 8, n, n) // ESCAPED_TEXT while a quote is still open, else EOF
  emit(0, n, n) // $end
  return Tokens(types, texts, starts)
}
