package pele.diagrams.venn

import pele.js.charCodeAt
import pele.js.jsSlice
import pele.js.jsTrim
import pele.util.isDigit
import pele.util.isHex
import pele.util.isSpace
import pele.util.isWord

/**
 * Hand-written venn lexer.
 *
 * `text` holds the lexeme; `start` its position. At line start, indentation followed by
 * `text` is an indented-text token while the host is in indent mode; any other token at
 * line start turns indent mode off.
 */
class VennLexer(private val src: String, private val host: IndentHost) {
  var text = ""
  var start = 0
  private var at = 0
  // Set after a newline token; cleared by the first other token on the line.
  private var lineStart = false
  private var ended = false

  private fun word(at: Int, word: String): Boolean {
    for (k in word.indices) {
      val c = src.charCodeAt(at + k)
      // Case-insensitive only one way: an uppercase source letter matches a lowercase pattern
      // letter, so patterns must be written in lowercase.
      if (c != word[k].code && (c + 32 != word[k].code || c !in 65..90)) return false
    }
    return true
  }

  private fun keyword(at: Int, word: String) =
    word(at, word) && !isWord(src.charCodeAt(at + word.length))

  /** End index after the closing paren of an rgb/rgba argument list, or -1 when it's not one. */
  private fun color(at: Int, parts: Int): Int {
    // Each part must be digits or dots between optional spaces, with commas between parts and ')'
    // after the last, e.g. "(1, 2.5, 3)" for rgb.
    var i = at + 1   // on '('
    for (part in 0 until parts) {
      while (isSpace(src.charCodeAt(i))) i++
      val from = i
      while (isDigit(src.charCodeAt(i)) || src.charCodeAt(i) == 0x2E) i++
      if (i == from) return -1
      while (isSpace(src.charCodeAt(i))) i++
      if (src.charCodeAt(i) != if (part == parts - 1) 41 else 44) return -1  // ) or ,
      i++
    }
    return i
  }

  private fun afterLineFeed(at: Int): Boolean {
    var k = at - 1
    // Skips spaces and tabs backwards, so `title` counts as at line start after indentation.
    while (src.charCodeAt(k) == 32 || src.charCodeAt(k) == 9) k--
    return src.charCodeAt(k) == 10
  }

  private fun lineEnd(from: Int): Int {
    val end = src.indexOf('\n', from)
    return if (end == -1) src.length else end
  }

  fun next(): Int {
    val n = src.length
    while (true) {
      start = at
      text = ""
      if (at >= n) {
        // End of input yields type 2 once, then 0 on every later call.
        if (ended) return 0
        ended = true
        return 2
      }
      val c = src.charCodeAt(at)

      // %% comments, but not %%{ directives
      if (c == 0x25 && src.charCodeAt(at + 1) == 0x25 && src.charCodeAt(at + 2) != 0x7B) {
        at = lineEnd(at + 2)
        continue
      }
      // a bare `title` line is skipped together with its line breaks
      if (lineStart && word(at, "title") && afterLineFeed(at) &&
          jsTrim(jsSlice(src, at + 5, lineEnd(at + 5))) == ""
      ) {
        var j = lineEnd(at + 5)
        // Consumes the following line breaks too, so no newline token follows the skipped line.
        while (src.charCodeAt(j) == 10 || src.charCodeAt(j) == 13) j++
        at = j
        continue
      }
      // at line start, a non-newline token clears indent mode
      if (lineStart) {
        when (c) {
          9, 32 -> {  // leading whitespace; followed by `text` in indent mode it is an indented-text token
            var j = at + 1
            while (src.charCodeAt(j) == 32 || src.charCodeAt(j) == 9) j++
            at = j
            // Without indent mode the leading whitespace is dropped and `text` is lexed as a
            // keyword on a later call.
            if (keyword(j, "text") && host.indentMode) {
              at = j + 4
              lineStart = false
              // The token text is the indentation itself, not the keyword.
              text = jsSlice(src, start, j)
              return 9
            }
            continue
          }
          // Blank lines leave line-start state and indent mode as they are.
          10, 13 -> Unit  // newlines keep the line start
          else -> {
            host.indentMode = false
            lineStart = false
          }
        }
      }
      when (c) {
        10, 13 -> {
          var j = at + 1
          while (src.charCodeAt(j) == 10 || src.charCodeAt(j) == 13) j++
          lineStart = true
          return token(3, j)
        }
        // Only reached after the first check passed on "%%{", so that form is also consumed as a
        // comment when it comes here.
        0x25 -> if (src.charCodeAt(at + 1) == 0x25) {   // %% comment
          at = lineEnd(at)
          continue
        }
        9, 32 -> {
          var j = at + 1
          while (src.charCodeAt(j) == 32 || src.charCodeAt(j) == 9) j++
          at = j
          continue
        }
      }

      if ((c or 32) in 97..122 || c == 0x5F) {
        // `title` followed by a non-newline space takes the rest of the line up to `#`, `;` or a newline
        val sep = src.charCodeAt(at + 5)
        if (word(at, "title") && isSpace(sep) && sep != 10 && sep != 13) {
          var end = at + 6
          scan@ while (end < n) when (src.charCodeAt(end)) {
            10, 35, 59 -> break@scan   // stop at newline, '#' or ';'
            else -> end++
          }
          // A title with nothing before the stop character falls through to the keyword rules.
          if (end > at + 6) return token(5, end)
        }

        // keywords directly followed by '-' are lexed as plain words
        for ((word, type) in KEYWORDS) {
          // The character after the keyword must also be a non-word character, so "sets" does not
          // match a shorter keyword prefix.
          if (keyword(at, word) && src.charCodeAt(at + word.length) != 0x2D) {
            return token(type, at + word.length)
          }
        }
        // rgb/rgba colors (before the word rule)
        if (word(at, "rgb")) {
          val alpha = (src.charCodeAt(at + 3) or 32) == 0x61
          val open = at + if (alpha) 4 else 3
          val end = if (src.charCodeAt(open) == 40) color(open, if (alpha) 4 else 3) else -1
          // A malformed argument list falls back to lexing "rgb" as a plain word.
          if (end != -1) return token(if (alpha) 15 else 14, end)
        }
        // words: match any of the words/identifiers
        var j = at + 1
        while (isWord(src.charCodeAt(j)) || src.charCodeAt(j) == 0x2D) j++
        return token(16, j)
      }

      when (c) {
        0x5B -> {  // [ "label" ] or [ label ]
          if (src.charCodeAt(at + 1) == 0x22) {
            val e = src.indexOf('"', at + 2)
            // An unclosed quote or a quote not directly followed by ']' is an error token.
            if (e == -1 || src.charCodeAt(e + 1) != 0x5D) return 1
            at = e + 2
            text = jsSlice(src, start + 2, e)
            return 11
          }
          var end = at + 1
          // A bare label stops at ']' or a quote; empty brackets or a quote inside give an error
          // token.
          while (end < n && src.charCodeAt(end) != 0x5D && src.charCodeAt(end) != 0x22) end++
          if (end == at + 1 || src.charCodeAt(end) != 0x5D) return 1
          at = end + 1
          text = jsTrim(jsSlice(src, start + 1, end))
          return 11
        }
        0x22 -> {  // "string"
          val e = src.indexOf('"', at + 1)
          return if (e == -1) 1 else token(17, e + 1)
        }
        0x2C -> return token(18, at + 1)
        0x3A -> return token(19, at + 1)
        0x23 -> {  // #hex
          var end = at + 1
          // Reads at most eight hex digits and needs at least three, e.g. "#fff" or "#ff000080".
          while (end < at + 9 && isHex(src.charCodeAt(end))) end++
          return if (end >= at + 4) token(13, end) else 1
        }
      }
      // numbers with optional sign and fraction
      if (isDigit(c) || c == 0x2E || c == 0x2B || c == 0x2D) {
        var i = at
        if (c == 0x2B || c == 0x2D) i++
        val from = i
        while (isDigit(src.charCodeAt(i))) i++
        if (i > from) {
          // A trailing dot without a digit after it is not consumed, so "3." lexes as 3 then '.'.
          if (src.charCodeAt(i) == 0x2E && isDigit(src.charCodeAt(i + 1))) {
            i += 2
            while (isDigit(src.charCodeAt(i))) i++
          }
        } else if (src.charCodeAt(i) == 0x2E && isDigit(src.charCodeAt(i + 1))) {
          i += 2
          while (isDigit(src.charCodeAt(i))) i++
        } else {
          // A lone sign or dot is an error token.
          return 1
        }
        return token(12, i)
      }
      return 1
    }
  }

  private fun token(type: Int, end: Int): Int {
    // Sets the lexeme from the current position, so callers must not move `at` first.
    text = jsSlice(src, at, end)
    at = end
    return type
  }
}
