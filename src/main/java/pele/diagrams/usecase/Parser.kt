/*
 * Precomputes token-role tables and exposes parseUsecase, which tokenizes the whole source and
 * then hands both the source text and the tokens to UsecaseParser. FLAGS is built once by OR-ing
 * role bits into an array indexed by token type, so checking a role is one AND against
 * FLAGS[type].
 */
package pele.diagrams.usecase

import pele.js.JsRegExp
import pele.js.jsSplit

/**
 * Distinct powers of two, so several roles can share one Int without clashing.
 */
private const val LINE = 0b1
private const val RELATION = 0b10
private const val STYLE_PART = 0b100
private const val FOLLOWS_NAME = 0b1000
private const val BOUNDARY_LINE = 0b10000
private const val CLOSES_LABEL = 0b100000
private const val METADATA_FIRST = 0b1000000

// Bit set of syntactic roles for each token type.
internal val FLAGS = run {
  // One slot per token type, 0 (EOF) through 66 (RPAREN).
  val flags = IntArray(67)

  fun addFlags(names: String, bits: Int) {
    jsSplit(names, "|").forEach { name ->
      if (name == "WORD") {
        // WORD covers every keyword token plus IDENTIFIER.
        for (type in T.USECASE..T.IDENTIFIER) {
          flags[type] = flags[type] or bits
        }
      } else {
        // A name's position in TOKEN_NAMES is taken as its type number, so every name passed here
        // must be listed there.
        val type = TOKEN_NAMES.indexOf(name)
        flags[type] = flags[type] or bits
      }
    }
  }

  addFlags("NEWLINE|COMMENT|ACC_TITLE_LINE|ACC_DESCR_LINE|ACC_DESCR_BLOCK|DIRECTION|ACTOR|SYSTEM_BOUNDARY|NOTE|JSON_DECLARATION_START|CLASS_DEF|CLASS|STYLE|IDENTIFIER|PLAIN_STRING|MARKDOWN_STRING", LINE)
  addFlags("IDENTIFIER|DEPENDENCY_ARROW|GENERALIZATION|FORWARD_SOLID|BACKWARD_SOLID|MARKERLESS_SOLID|FORWARD_CIRCLE|BACKWARD_CIRCLE|FORWARD_CROSS|BACKWARD_CROSS", RELATION)
  addFlags("WORD|PLAIN_STRING|NUMBER|HASH_COLOR|CSS_IDENTIFIER|CSS_ESCAPED_COMMA|DASH|DOT|PERCENT|CSS_PUNCTUATION|COLON|LPAREN|RPAREN|LBRACKET|RBRACKET|LBRACE|RBRACE|AT|MARKERLESS_SOLID", STYLE_PART)
  addFlags("STEREOTYPE_START|CLASS_SEPARATOR|IDENTIFIER|DEPENDENCY_ARROW|GENERALIZATION|FORWARD_SOLID|BACKWARD_SOLID|MARKERLESS_SOLID|FORWARD_CIRCLE|BACKWARD_CIRCLE|FORWARD_CROSS|BACKWARD_CROSS|NEWLINE|EOF", FOLLOWS_NAME)
  addFlags("NEWLINE|COMMENT|ACTOR|IDENTIFIER|PLAIN_STRING|MARKDOWN_STRING", BOUNDARY_LINE)
  addFlags("FORWARD_SOLID|MARKERLESS_SOLID|FORWARD_CIRCLE|FORWARD_CROSS", CLOSES_LABEL)
  addFlags("NEWLINE|IDENTIFIER|PLAIN_STRING|RBRACE", METADATA_FIRST)

  // For example, IDENTIFIER ends as 1+2+4+8+16+64 = 95, lacking only CLOSES_LABEL, and
  // MARKERLESS_SOLID ends as 2+4+8+32 = 46.
  flags
}

internal val FORBIDDEN = setOf("allowmixing", "newpage", "package", "rectangle", "skinparam")
internal val RE_NON_WORD = JsRegExp("\\W", "g")
internal val RE_WORD = JsRegExp("\\w")

public fun parseUsecase(source: String, title: String? = null): UsecaseModel {
  val tokens = tokenize(source)
  return UsecaseParser(source, tokens).parseUsecase(title)
}
