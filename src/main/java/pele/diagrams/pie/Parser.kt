package pele.diagrams.pie

import pele.diagrams.common.ACC_DESCR
import pele.diagrams.common.ACC_TITLE
import pele.diagrams.common.DIRECTIVE
import pele.diagrams.common.NEWLINE
import pele.diagrams.common.Reader
import pele.diagrams.common.SINGLE_LINE_COMMENT
import pele.diagrams.common.STRING
import pele.diagrams.common.TITLE
import pele.diagrams.common.TokenType
import pele.diagrams.common.WHITESPACE
import pele.diagrams.common.YAML
import pele.diagrams.common.accDescrValue
import pele.diagrams.common.accTitleValue
import pele.diagrams.common.keyword
import pele.diagrams.common.stringValue
import pele.diagrams.common.titleValue
import pele.diagrams.common.tokenize
import pele.js.JsRegExp
import pele.js.charCodeAt
import pele.js.jsNumber

val PIE_TOKENS: List<TokenType> = listOf(
  keyword("showData"),
  keyword("pie"),
  TokenType(":", ":"),
  // The guarded decimal alternative is tried first (so "42.5" and "-0.5" keep the fractional form),
  // and the sticky (y) flag makes the regex match in place at lastIndex. The scanner factory
  // reproduces the same match without the regex engine.
  TokenType("NUMBER_PIE", JsRegExp("(?:-?[0-9]+\\.[0-9]+(?!\\.))|(?:-?(0|[1-9][0-9]*)(?!\\.))", "y"), first = "-0123456789", scanner = ::numberScanner),
  ACC_DESCR,
  ACC_TITLE,
  TITLE,
  STRING,
  NEWLINE,
  WHITESPACE,
  YAML,
  DIRECTIVE,
  SINGLE_LINE_COMMENT,
)

// Index just past the run of ASCII digits starting at from.
private fun digits(src: String, from: Int): Int {
  var i = from
  var c = charCodeAt(src, i)
  while (c in 48..57) { i = i + 1; c = charCodeAt(src, i) }
  return i
}

// A manual scan reproducing the sticky NUMBER_PIE regex exactly (including the decimal alternative's
// failure not retrying the integer branch at an advanced offset).
internal fun numberScanner(): (String, Int, Int) -> Int {
  // The scan for the current digit span is valid from any start up to its end: compute it once and
  // answer every later token inside the span without rescanning the digits.
  var spanFrom = 0
  var spanEnd = 0
  var dec = -1
  return { src, p, i ->
    val start = if (charCodeAt(src, p) == 45) p + 1 else p // '-'
    // Reuse the cached span when start falls inside it; a new start outside it rescans and resets
    // dec.
    if (start < spanFrom || start >= spanEnd) {
      spanFrom = start
      spanEnd = digits(src, start)
      dec = -1
      if (spanEnd > start && charCodeAt(src, spanEnd) == 46) {
        val end2 = digits(src, spanEnd + 1)
        val len2 = end2 - spanEnd - 1
        // A decimal needs a digit after the dot that is not followed by another dot; otherwise the
        // sticky regex backtracks one fractional digit, so "1.23.4" matches "1.2".
        if (len2 > 0 && charCodeAt(src, end2) != 46) dec = end2 // decimal matched to end2
        else if (len2 > 1) dec = end2 - 1 // decimal lookahead-rejected: matched to end2 - 1
      }
    }
    when {
      spanEnd == start -> -1 // neither alternative matches
      dec >= 0 -> dec // decimal alternative matches
      // A leading zero matches only as "0"; "0.5" that failed the decimal branch fails outright
      // rather than matching "0".
      charCodeAt(src, start) == 48 -> // "0": integer alternative, longer digit runs fail (?!\d)
        if (charCodeAt(src, start + 1) == 46) -1 else start + 1
      charCodeAt(src, spanEnd) != 46 -> spanEnd // run not followed by '.': whole run matches
      // For "12." the integer branch backs off to "1", since "12" is rejected by the lookahead on
      // the dot.
      spanEnd - 1 > start -> spanEnd - 1 // trailing '.' backed off, lookahead-rejected one back
      else -> -1
    }
  }
}

// Recursive descent over the pie grammar; the trailing line end of each statement factors out into
// endOfLine. Token kinds are indices into PIE_TOKENS, with -1 for the end of input.
fun parsePie(src: String): PieAst {
  val r = Reader(tokenize(src, PIE_TOKENS, "pie"), PIE_TOKENS, "pie")
  val ast = PieAst()

  // A statement must be followed by at least one line break or end of input; every consecutive
  // line break is consumed.
  fun endOfLine() { if (r.kind != -1) { if (r.kind != 8) r.fail("a line break or the end of input"); while (r.kind == 8) r.i += 1 } }

  while (r.kind == 8) r.i += 1 // NEWLINE
  // Leading blank lines are skipped, then "pie" must come first, optionally followed by
  // "showData".
  r.expect(1) // "pie"
  ast.showData = r.accept(0) // "showData"
  while (r.kind != -1) {
    when (r.kind) {
      4 -> { ast.accDescr = accDescrValue(r.take()); endOfLine() } // ACC_DESCR
      5 -> { ast.accTitle = accTitleValue(r.take()); endOfLine() } // ACC_TITLE
      6 -> { ast.title = titleValue(r.take()); endOfLine() } // TITLE
      // The label comes from the string token and the value is read as a number; a missing ":" or
      // number fails here.
      7 -> { val label = stringValue(r.take()); r.expect(2); val value = jsNumber(r.expect(3)); ast.sections.add(PieSection(label, value)); endOfLine() } // STRING ":" NUMBER_PIE
      8 -> r.i += 1 // NEWLINE
      else -> r.fail("a section, a title, or a line break")
    }
  }
  return ast
}
