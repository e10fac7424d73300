package pele.diagrams.venn

import pele.PeleError
import pele.PeleErrorCode
import pele.PeleErrorInfo
import pele.js.jsParseFloat
import pele.js.jsSlice
import pele.syntaxError

// Recursive-descent parser for the venn grammar; each statement is fed into
// the db as soon as it is read.

private const val STATEMENT = "'EOF', 'NEWLINE', 'TITLE', 'SET', 'UNION', 'TEXT', 'INDENT_TEXT', 'STYLE'"
private const val VALUE = "'NUMERIC', 'IDENTIFIER', 'STRING', 'HEXCOLOR', 'RGBCOLOR', 'RGBACOLOR'"

/**
 * Parses a venn diagram source, populating [db].
 *
 * @param src the diagram source text.
 * @param db the venn database the statements feed.
 */
fun parseVenn(src: String, db: VennDb) {
  val lexer = VennLexer(src, db)
  // -1 means no token is buffered, and the next peek pulls one from the lexer.
  var lookahead = -1

  fun peek(): Int {
    if (lookahead == -1) lookahead = lexer.next()
    return lookahead
  }

  // Clears the buffer and returns the text of the token peek just read, so it must follow a peek.
  fun take(): String {
    lookahead = -1
    return lexer.text
  }

  fun fail(expected: String): Nothing {
    // Token 1 is INVALID, which is reported without an expected list.
    if (peek() == 1) {
      throw syntaxError("venn", src, lexer.start, "", true)
    }
    val name = TOKEN_NAMES[lookahead]
    throw syntaxError("venn", src, lexer.start, "Expecting $expected, got '$name'")
  }

  fun expect(token: Int): String {
    if (peek() != token) fail("'${TOKEN_NAMES[token]}'")
    return take()
  }

  // identifier: IDENTIFIER | STRING, both token values pass through.
  fun identifier(): String {
    // Short-circuits: when peek() returns 16 the second test is skipped, and lookahead is already
    // filled for it.
    if (peek() != 16 && lookahead != 17) {
      fail("'IDENTIFIER', 'STRING'")
    }
    return take()
  }

  // identifiers: identifier (comma identifier)*
  fun identifiers(): List<String> {
    val list = mutableListOf(identifier())
    while (peek() == 18) {
      take()
      list.add(identifier())
    }
    return list
  }

  // Shared by the SET and UNION statements.
  fun subset(ids: List<String>, union: Boolean) {
    // Label and size are both optional, but the label must come before ':' and the size.
    val label = if (peek() == 11) take() else null
    var size: Double? = null
    if (peek() == 19) {
      take()
      size = jsParseFloat(expect(12))
    }
    if (union) {
      if (ids.size < 2) {
        throw PeleError(
          "union requires multiple identifiers",
          PeleErrorCode.SEMANTIC,
          PeleErrorInfo("venn"),
        )
      }
      db.validateUnionIdentifiers(ids)
    }
    db.addSubsetData(ids, label, size)
    // After any SET or UNION, indent mode is on for the lines that follow.
    db.indentMode = true
  }

  // textNoTags: NUMERIC | IDENTIFIER | STRING, then an optional BRACKET_LABEL.
  fun text(sets: () -> List<String>) {
    val kind = peek()
    if (kind != 16 && kind != 17 && kind != 12) {
      fail("'NUMERIC', 'IDENTIFIER', 'STRING'")
    }
    val textToken = take()
    // A NUMERIC text takes no bracket label.
    val label = if (kind != 12 && peek() == 11) take() else null
    db.addTextData(sets(), textToken, label)
  }

  fun style() {
    val targets = identifiers()
    val stmts = mutableListOf<Pair<String, String>>()
    while (true) {
      val key = expect(16)
      expect(19)
      val value = when (peek()) {
        17 -> take()
        12, 16, 13, 14, 15 -> {
          val values = mutableListOf<String>()
          // Numbers, identifiers and colour tokens are joined with spaces, so "1px solid" becomes
          // one value.
          while (peek() == 16 || (lookahead in 12..15)) {
            values.add(take())
          }
          if (values.isEmpty()) fail(VALUE)
          values.joinToString(" ")
        }
        else -> fail(VALUE)
      }
      stmts.add(key to value)
      if (peek() == 18) {
        take()
      } else {
        db.addStyleData(targets, stmts)
        return
      }
    }
  }

  // Leading newlines, the venn header, then statements until EOF.
  while (peek() == 3) take()
  expect(4) // VENN
  while (true) {
    when (peek()) {
      2 -> return // EOF
      3 -> take()
      5 -> {
        take()
        // Drops the first six characters of the title token's text.
        db.setDiagramTitle(lexer.text.jsSlice(6))
      }
      6 -> {
        take()
        subset(listOf(identifier()), union = false)
      }
      7 -> {
        take()
        subset(identifiers(), union = true)
      }
      8 -> {
        take()
        val ids = identifiers()
        text { ids }
      }
      9 -> {
        take()
        // The set list is read lazily, when text() calls it, so INDENT_TEXT fails only once its
        // text parses.
        text {
          db.getCurrentSets()
            ?: throw PeleError(
              "text requires set",
              PeleErrorCode.SEMANTIC,
              PeleErrorInfo("venn"),
            )
        }
      }
      10 -> {
        take()
        style()
      }
      else -> fail(STATEMENT)
    }
  }
}
