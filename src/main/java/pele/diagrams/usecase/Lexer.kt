/*
 * Splits use-case diagram source into parallel lists of token types, start offsets and end
 * offsets, scanning code units left to right in one pass in tokenize. The CLASS table and isWord
 * decide which characters extend a word, keywordAt and KEYWORD_LENGTH pick out reserved words, and
 * stringEnd with startsToken bound quoted text. A lineStart flag carried from token to token lets
 * accTitle/accDescr lines and %% comments be recognised only at the start of a line. Unterminated
 * quotes and stereotype fences followed directly by a line break throw a PeleError whose position
 * text comes from lineColumn.
 */
package pele.diagrams.usecase

import pele.PeleError
import pele.PeleErrorCode
import pele.PeleErrorInfo
import pele.js.charCodeAt
import pele.js.jsSlice
import pele.js.jsTrim
import pele.util.isBlank
import pele.util.isDigit
import pele.util.isHex
import pele.util.isLetter
import pele.written

// Character classes of ASCII code units.

private const val WORD = 1
private const val PUNCTUATION = 2

/**
 * Indexed by code units below 128: digits, both letter cases (the +32 offset maps each uppercase
 * code to its lowercase one) and underscore are WORD, the listed symbols are PUNCTUATION, and
 * every other entry stays 0.
 */
private val CLASS = IntArray(128).also { table ->
    for (c in 48..57) table[c] = WORD
    for (c in 65..90) {
        table[c] = WORD
        table[c + 32] = WORD
    }
    table['_'.code] = WORD
    for (ch in "!#\$&*+/=?^|~") table[ch.code] = PUNCTUATION
}

// Length of each keyword, indexed by its token type.
private val KEYWORD_LENGTH = intArrayOf(0, 12, 5, 14, 3, 9, 2, 2, 2, 2, 2, 4, 3, 4, 8, 5, 5, 7, 6, 4, 5)

/**
 * The range check comes before indexing, so any value outside 0..127, including every non-ASCII
 * code unit, is never a word character.
 */
private fun isWord(c: Int): Boolean = c in 0..127 && (CLASS[c] and WORD) != 0

/**
 * Only the source side is folded, so word must be lowercase; because it holds only lowercase
 * letters, a source unit OR 0x20 can equal one of them only when it is that same letter in either
 * case.
 */
private fun startsWithNoCase(src: String, at: Int, word: String): Boolean {
    for (k in word.indices) {
        // Setting bit 0x20 folds ASCII uppercase letters to lowercase.
        if ((src.charCodeAt(at + k) or 0x20) != word[k].code) return false
    }
    return true
}

// Token type of the keyword starting at `at` with first code unit `c`, or 0.
// Only "include" and "extend" ignore ASCII case.
private fun keywordAt(src: String, at: Int, c: Int): Int = when (c) {
    // Dispatch is on the first code unit (105 and 73 are 'i' and 'I'); only the prefix is checked
    // here, and tokenize then rejects the match unless the whole word run has the keyword's exact
    // length.
    105, 73 -> if (startsWithNoCase(src, at, "include")) 17 else 0
    66 -> if (src.startsWith("BT", at)) 8 else 0
    97 -> if (src.startsWith("actor", at)) 2 else 0
    115 -> if (src.startsWith("systemBoundary", at)) 3
           else if (src.startsWith("style", at)) 16 else 0
    100 -> if (src.startsWith("direction", at)) 5 else 0
    101 -> if (src.startsWith("end", at)) 4
           else if (startsWithNoCase(src, at, "extend")) 18 else 0
    69 -> if (startsWithNoCase(src, at, "extend")) 18 else 0
    76 -> if (src.startsWith("LR", at)) 9 else 0
    82 -> if (src.startsWith("RL", at)) 10 else 0
    84 -> if (src.startsWith("TD", at)) 6 else if (src.startsWith("TB", at)) 7 else 0
    110 -> if (src.startsWith("note", at)) 11 else 0
    106 -> if (src.startsWith("json", at)) 13 else 0
    // classDef must be tried before class, because "class" is a prefix of "classDef" and would
    // otherwise always win.
    99 -> if (src.startsWith("classDef", at)) 14
          else if (src.startsWith("class", at)) 15 else 0
    // The dash in usecase-beta stops a word run, which is why tokenize accepts keyword 1 without
    // the length check.
    117 -> if (src.startsWith("usecase-beta", at)) 1 else 0
    102 -> if (src.startsWith("for", at)) 12 else if (src.startsWith("false", at)) 20 else 0
    116 -> if (src.startsWith("true", at)) 19 else 0
    else -> 0
}

// 1-based line and column of an offset, as written in error text.
fun lineColumn(srcIn: String, offsetIn: Int): Pair<Int, Int> {
    val (src, offset) = written(srcIn, offsetIn)
    var line = 1
    var lineStart = 0
    var i = 0
    while (i < offset) {
        val c = src.charCodeAt(i)
        if (c == 10 || c == 13) {
            if (c == 13 && i + 1 < offset && src.charCodeAt(i + 1) == 10) i++
            line++
            lineStart = i + 1
        }
        i++
    }
    return line to (offset - lineStart + 1)
}

fun locationText(src: String, start: Int, end: Int): String {
    // The column comes from start alone, while the bracketed half-open range shows both offsets
    // after mapping by written.
    val (line, column) = lineColumn(src, start)
    return "line $line, column $column [${written(src, start).second},${written(src, end).second})"
}

/**
 * A half-open source range [start, end) as offsets into the source text.
 */
fun span(start: Int, end: Int): IntArray = intArrayOf(start, end)

// Input-dependent end of a quoted token, or -1 for a lexical error.
private fun stringEnd(src: String, at: Int, quote: Int): Int {
    // Returns the offset just past the matching quote; there are no escapes, so a backslash does
    // not hide the quote. A line break or end of input before the close gives -1, e.g. 'ab' at
    // offset 0 returns 4.
    var k = at + 1
    while (k < src.length) {
        val c = src.charCodeAt(k)
        if (c == quote) return k + 1
        if (c == 10 || c == 13) return -1
        k++
    }
    return -1
}

// Whether a token can start at `at`; used to find where lexing resumes
// after a lexical error.
private fun startsToken(src: String, at: Int): Boolean {
    // Every position counts except a quote opening an unterminated string; a "` pair always
    // counts, since backtick strings never fail.
    val c = src.charCodeAt(at)
    if (c == 34 || c == 39) {
        if (c == 34 && src.charCodeAt(at + 1) == 96) return true
        return stringEnd(src, at, c) != -1
    }
    return true
}

// Syntax error for `length` characters skipped at `offset`.
private fun lexError(src: String, offset: Int, length: Int): PeleError {
    val (line, column) = lineColumn(src, offset)
    val (_, start) = written(src, offset)
    val (_, end) = written(src, offset + length)
    // found is the single code unit at offset, and the reported skipped count is the difference of
    // the mapped start and end offsets.
    val found = src.getOrNull(offset)?.toString() ?: ""
    return PeleError(
        "Error lexing usecase diagram: unexpected character: ->" + found + "<- at offset: " + start + ", skipped " +
            (end - start) + " characters. at line " + line + ", column " + column + " [" + start + "," + end + ")",
        PeleErrorCode.SYNTAX, PeleErrorInfo("usecase", line = line, column = column))
}

// Token types; 1 to 20 are the keywords returned by keywordAt.
private const val EOF = 0
/**
 * NAME follows the last keyword type, 20, so keyword types and these constants never overlap.
 */
private const val NAME = 21
private const val NUMBER = 22
private const val AT = 23
private const val COMMA = 24
private const val COLON = 25
private const val HEX_COLOR = 26
private const val PSEUDO_NAME = 27
private const val ESCAPED_COMMA = 28
private const val DASH = 29
private const val DOT = 30
private const val PERCENT = 31
private const val PUNCT = 32
private const val OTHER = 33
private const val NON_ASCII_TEXT = 34
private const val STRING = 35
private const val BACKTICK_STRING = 36
private const val UNCLOSED_BACKTICK_STRING = 37
private const val COMMENT = 38
private const val NEWLINE = 39
private const val ACC_DESCR_MULTILINE = 40
private const val ACC_TITLE = 41
private const val ACC_DESCR = 42
private const val JSON_START = 43
private const val JSON_BODY = 44
private const val JSON_UNCLOSED = 45
private const val TRIANGLE_ARROW = 46
private const val DOTTED_ARROW = 47
private const val FENCE_OPEN = 48
private const val FENCE_CLOSE = 49
/**
 * Emitted only when the text between << and >> is non-blank after trimming; the token keeps the
 * untrimmed range.
 */
private const val STEREOTYPE_TEXT = 50
private const val FENCE_UNCLOSED = 51
private const val COLONS = 52
private const val DIRECTIONAL_ARROW = 53
private const val BACKWARD_ARROW = 54
private const val CIRCLE_ARROW = 55
private const val CIRCLE_TAIL = 56
private const val CROSS_ARROW = 57
private const val CROSS_TAIL = 58
private const val LINE = 59
private const val AT_LBRACE = 60
private const val LBRACE = 61
private const val RBRACE = 62
private const val LBRACK = 63
private const val RBRACK = 64
private const val LPAREN = 65
private const val RPAREN = 66

/**
 * Entry k of each list gives token k's type and its [start, end) range, and the three lists are
 * always the same length.
 */
fun tokenize(src: String): Tokens {
  val types = ArrayList<Int>()
  val starts = ArrayList<Int>()
  val ends = ArrayList<Int>()
  val n = src.length
  var i = 0
  var lineStart = true
  // Set once an accDescr{ has no closing brace; later ones are then not
  // read as multiline descriptions.
  var noBrace = false
  while (i < n) {
    val c = src.charCodeAt(i)
    // Spaces and tabs separate tokens without producing any and without changing lineStart.
    if (c == 9 || c == 32) { i++; continue }
    // end defaults to one unit past i, so branches that set only type emit single-character
    // tokens.
    var end = i + 1
    var type: Int
    // Only NEWLINE tokens set fresh, which becomes lineStart after storing, so lineStart is true
    // at input start and right after a line break, and false after any other token.
    var fresh = false
    // Word characters: type 0 means undecided, and each stage below runs only while it is still 0.
    if (c < 128 && (CLASS[c] and WORD) != 0) {
      type = 0
      // Recognised only at a line start; i + 8 skips the eight letters of either accTitle or
      // accDescr.
      if (c == 97 && lineStart && src.startsWith("acc", i)) {
        val descr = src.startsWith("Descr", i + 3)
        if (descr || src.startsWith("Title", i + 3)) {
          var j = i + 8
          while (isBlank(src.charCodeAt(j))) j++
          val next = src.charCodeAt(j)
          // The single-line form runs from the name through the colon to the end of the line,
          // excluding the line break.
          if (next == 58) { // :
            type = if (descr) ACC_DESCR else ACC_TITLE
            end = j + 1
            while (end < n && src.charCodeAt(end) != 10 && src.charCodeAt(end) != 13) end++
          } else if (next == 123 && descr && !noBrace) { // {
            // The multiline form ends at the first } anywhere later, across lines; if there is
            // none, noBrace is set and this word falls through to the ordinary word rules.
            val close = src.indexOf('}', j + 1)
            if (close == -1) noBrace = true
            else {
              type = ACC_DESCR_MULTILINE
              end = close + 1
            }
          }
        }
      }
      // Only "json", a blank, an identifier, optional blanks, @ and { start an embedded block; any
      // other shape falls through, so json is lexed as a keyword or name.
      if (type == 0 && c == 106 && src.startsWith("json", i) && isBlank(src.charCodeAt(i + 4))) {
        var j = i + 5
        while (isBlank(src.charCodeAt(j))) j++
        val id = j
        while (isWord(src.charCodeAt(j))) j++
        if (j > id) {
          while (isBlank(src.charCodeAt(j))) j++
          if (src.charCodeAt(j) == 64) { // @
            j++
            while (isBlank(src.charCodeAt(j))) j++
            if (src.charCodeAt(j) == 123) { // {
              // JSON_START ends just before the {, which begins the body token.
              types.add(JSON_START); starts.add(i); ends.add(j); i = j
              // Depth counts braces only outside double-quoted strings, and a backslash inside a
              // string makes the next unit inert, so braces or quotes in string values don't end
              // the block.
              var depth = 0; var string = false; var escaped = false; var k = j
              while (k < n) {
                val ch = src.charCodeAt(k)
                if (string) {
                  if (escaped) escaped = false else if (ch == 92) escaped = true else if (ch == 34) string = false
                } else if (ch == 34) string = true
                else if (ch == 123) depth++
                else if (ch == 125 && --depth == 0) break
                k++
              }
              // With no matching close the body runs to end of input as JSON_UNCLOSED; otherwise
              // it ends just past the brace that brings depth back to 0.
              types.add(if (k < n) JSON_BODY else JSON_UNCLOSED)
              starts.add(j); i = if (k < n) k + 1 else n; ends.add(i)
              lineStart = false
              // Both tokens are already stored, so the common store at the bottom is skipped.
              continue
            }
          }
        }
      }
      if (type == 0) {
        while (end < n && isWord(src.charCodeAt(end))) end++
        val keyword = keywordAt(src, i, c)
        if (keyword != 0) {
          // A keyword counts only when the word run has exactly its length, so "actors" or
          // "endpoint" become NAME.
          if (keyword == 1 || end - i == KEYWORD_LENGTH[keyword]) {
            type = keyword
            end = i + KEYWORD_LENGTH[keyword]
          } else type = NAME
        } else if ((c == 111 || c == 120) && src.charCodeAt(i + 1) == 45 && src.charCodeAt(i + 2) == 45) {
          // A word starting with o or x followed directly by two dashes yields a three-unit tail
          // token, e.g. "o--".
          type = if (c == 111) CIRCLE_TAIL else CROSS_TAIL
          end = i + 3
        } else if (isDigit(c)) {
          // A digit start becomes NUMBER only with a fraction: digits, a dot, at least one digit,
          // then units isLetter accepts, e.g. "1.5px" spans 5 units; "12" or "3d" stays NAME
          // ending at the word run's end.
          var digits = i + 1
          while (isDigit(src.charCodeAt(digits))) digits++
          if (src.charCodeAt(digits) == 46 && isDigit(src.charCodeAt(digits + 1))) {
            type = NUMBER
            end = digits + 2
            while (isDigit(src.charCodeAt(end))) end++
            while (isLetter(src.charCodeAt(end))) end++
          } else type = NAME
        } else {
          type = NAME
          // Each dash followed by a word character joins the next word run into a PSEUDO_NAME,
          // e.g. "my-actor-1"; a dash with no word after it is left for the next token.
          while (src.charCodeAt(end) == 45 && isWord(src.charCodeAt(end + 1))) {
            type = PSEUDO_NAME
            end += 2
            while (isWord(src.charCodeAt(end))) end++
          }
        }
      }
    }
    else if (c == 10) { type = NEWLINE; fresh = true }
    else if (c == 13) {
      type = NEWLINE; fresh = true
      // A CR LF pair forms a single NEWLINE token.
      if (src.charCodeAt(end) == 10) end++
    } else if (c == 34 || c == 39) {
      // A "` opener may span lines and ends just past the first `" pair; without one it takes the
      // rest of the input.
      if (c == 34 && src.charCodeAt(i + 1) == 96) { // "`
        val close = src.indexOf("`\"", i + 2)
        type = if (close == -1) UNCLOSED_BACKTICK_STRING else BACKTICK_STRING
        end = if (close == -1) n else close + 2
      } else {
        type = STRING
        end = stringEnd(src, i, c)
        if (end == -1) {
          // Skip to the next offset where a token can start.
          var resume = i + 1
          // The reported length reaches the next offset where startsToken holds, usually i + 1
          // unless the following units also open unterminated strings.
          while (resume < n && !startsToken(src, resume)) resume++
          throw lexError(src, i, resume - i)
        }
      }
    }
    else if (c == 37) {
      // %% begins a comment to end of line only at a line start; elsewhere each % is its own
      // PERCENT token.
      if (lineStart && src.charCodeAt(end) == 37) {
        type = COMMENT
        while (end < n && src.charCodeAt(end) != 10 && src.charCodeAt(end) != 13) end++
      } else type = PERCENT
    }
    else if (c == 45) {
      // A single - is DASH. A longer dash run is classified by what follows: "--|>", "--o" and
      // "--x" need exactly two dashes, while "-->" allows any run, e.g. "---->"; otherwise the run
      // is a LINE.
      if (src.charCodeAt(end) != 45) type = DASH
      else {
        while (src.charCodeAt(end) == 45) end++
        val next = src.charCodeAt(end)
        val two = end - i == 2
        if (two && next == 124 && src.charCodeAt(end + 1) == 62) { // --|>
          type = TRIANGLE_ARROW; end += 2
        } else if (next == 62) { // -->
          type = DIRECTIONAL_ARROW; end++
        } else if (two && (next == 111 || next == 120)) { // --o, --x
          type = if (next == 111) CIRCLE_ARROW else CROSS_ARROW; end++
        } else type = LINE
      }
    }
    else if (c == 46) {
      val next = src.charCodeAt(end)
      // A dot before a digit starts a NUMBER such as ".5em"; ".." without > gives two DOT tokens.
      if (next == 46 && src.charCodeAt(end + 1) == 62) { end += 2; type = DOTTED_ARROW } // ..>
      else if (isDigit(next)) {
        type = NUMBER
        while (isDigit(src.charCodeAt(end))) end++
        while (isLetter(src.charCodeAt(end))) end++
      } else type = DOT
    }
    else if (c == 60) { // <
      if (src.charCodeAt(end) == 60) { // <<
        // FENCE_OPEN is stored at once, and scanning continues just after it; "<<>>" closes
        // immediately.
        types.add(FENCE_OPEN); starts.add(i); ends.add(i + 2); lineStart = false; i += 2
        // At end of input only the opener is emitted, and the loop exits before the common store.
        if (i >= n) break
        if (src.charCodeAt(i) == 62 && src.charCodeAt(i + 1) == 62) { type = FENCE_CLOSE; end = i + 2 }
        else {
          var close = i
          var found = false
          while (close < n) {
            val ch = src.charCodeAt(close)
            if (ch == 10 || ch == 13) break
            if (ch == 62 && src.charCodeAt(close + 1) == 62) { found = true; break }
            close++
          }
          // With >> on the same line and non-blank text between, STEREOTYPE_TEXT covers the text
          // and the >> becomes FENCE_CLOSE; otherwise the rest of the line becomes FENCE_UNCLOSED,
          // e.g. for "<< >>".
          if (found && jsTrim(jsSlice(src, i, close)) != "") {
            types.add(STEREOTYPE_TEXT); starts.add(i); ends.add(close)
            type = FENCE_CLOSE; i = close; end = close + 2
          } else {
            while (close < n && src.charCodeAt(close) != 10 && src.charCodeAt(close) != 13) close++
            if (close == i) {
              while (close < n && (src.charCodeAt(close) == 10 || src.charCodeAt(close) == 13)) close++
              throw lexError(src, i, close - i)
            }
            type = FENCE_UNCLOSED; end = close
          }
        }
      } else if (src.charCodeAt(end) == 45 && src.charCodeAt(end + 1) == 45) {
        // <-- plus any further dashes is BACKWARD_ARROW; < followed by anything else is OTHER.
        type = BACKWARD_ARROW; end += 2 // <--
        while (src.charCodeAt(end) == 45) end++
      }
      else type = OTHER
    }
    else if (c == 58) { // :
      // Only three colons form COLONS; one or two colons give separate COLON tokens.
      if (src.charCodeAt(end) == 58 && src.charCodeAt(end + 1) == 58) { type = COLONS; end += 2 } // :::
      else type = COLON
    }
    else if (c == 64) { // @
      val next = src.charCodeAt(end)
      if (next == 123) { type = AT_LBRACE; end++ } // @{
      else type = AT
    }
    else if (c == 123) type = LBRACE
    else if (c == 125) type = RBRACE
    else if (c == 91) type = LBRACK
    else if (c == 93) type = RBRACK
    else if (c == 40) type = LPAREN
    else if (c == 41) type = RPAREN
    else if (c == 44) type = COMMA
    else if (c == 35) {
      // # plus any number of hex digits is HEX_COLOR, e.g. "#ff0"; a lone # is PUNCT.
      while (isHex(src.charCodeAt(end))) end++
      type = if (end > i + 1) HEX_COLOR else PUNCT
    }
    else if (c == 92) {
      if (src.charCodeAt(end) == 44) { end++; type = ESCAPED_COMMA }
      else type = OTHER
    } else if (c >= 127 || c <= 32) {
      // Tab, LF, CR and space are handled earlier, so this run starts at code units from 127 up or
      // at other control units, and lasts until printable ASCII, tab, LF or CR.
      type = NON_ASCII_TEXT
      while (end < n) {
        val ch = src.charCodeAt(end)
        if ((ch >= 32 && ch < 127) || ch == 9 || ch == 10 || ch == 13) break
        end++
      }
    }
    else type = if ((CLASS[c] and PUNCTUATION) != 0) PUNCT else OTHER
    // Common store for single tokens.
    types.add(type); starts.add(i); ends.add(end); i = end; lineStart = fresh
  }
  // Pad with three end-of-input tokens.
  for (k in 0 until 3) {
    // Each EOF entry is an empty range at n, so the lists are non-empty even for empty input.
    types.add(EOF); starts.add(n); ends.add(n)
  }
  return Tokens(types.toIntArray(), starts.toIntArray(), ends.toIntArray())
}
