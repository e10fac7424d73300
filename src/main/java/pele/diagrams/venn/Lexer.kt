package pele.diagrams.venn

// Token names, indexed by the token ids the lexer returns and the parser
// switches on.
internal val TOKEN_NAMES: List<String> = listOf(
  "\$end",
  "INVALID",
  "EOF",
  "NEWLINE",
  "VENN",
  "TITLE",
  "SET",
  "UNION",
  "TEXT",
  "INDENT_TEXT",
  "STYLE",
  "BRACKET_LABEL",
  "NUMERIC",
  "HEXCOLOR",
  "RGBCOLOR",
  "RGBACOLOR",
  "IDENTIFIER",
  "STRING",
  "COMMA",
  "COLON",
)

/**
 * Keyword ids must match their positions in TOKEN_NAMES, so "venn-beta" maps to 4 (VENN) and
 * "style" to 10 (STYLE).
 */
internal val KEYWORDS: List<Pair<String, Int>> = listOf(
  "venn-beta" to 4,
  "set" to 6,
  "union" to 7,
  "text" to 8,
  "style" to 10,
)
