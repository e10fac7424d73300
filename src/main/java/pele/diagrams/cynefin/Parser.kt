/*
 * Parses Cynefin text into a CynefinAst by walking tokens from the shared tokenizer. Token indices
 * follow the order of CYNEFIN_TOKENS, so that list must stay aligned with T. The nested helpers
 * share the Reader's cursor r.i. After the header, each statement is a title, an accessibility
 * line, a transition or a domain block. Every statement except a domain block must end at a line
 * break or at the end of input.
 */
package pele.diagrams.cynefin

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

/** Token types in [T] order; the first ten indices match the constants in [T]. */
val CYNEFIN_TOKENS: List<TokenType> = listOf(
  TokenType("cynefin-beta:", "cynefin-beta:"),
  keyword("cynefin-beta"),
  TokenType("-->", "-->"),
  TokenType(":", ":"),
  TokenType("DOMAIN_NAME", JsRegExp("complex|complicated|clear|chaotic|confusion", "y")),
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

internal fun parseCynefin(src: String): CynefinAst {
  val r = Reader(tokenize(src, CYNEFIN_TOKENS, "cynefin"), CYNEFIN_TOKENS, "cynefin")
  val ast = CynefinAst()

  // Steps past any run of newline tokens; getOrNull stops it at the end of the token list instead
  // of throwing.
  fun skipLines() {
    while (r.kinds.getOrNull(r.i) == T.newline) r.i += 1
  }
  skipLines()
  // Either header form is accepted. Blank lines are skipped first, so the header need not be on
  // the first line.
  if (r.kind != T.keyword && r.kind != T.keywordColon) r.fail("'cynefin-beta'")
  r.i += 1

  // -1 marks the end of input
  fun endOfLine() {
    if (r.kind == -1) return
    if (r.kind != T.newline) r.fail("a line break or the end of input")
    skipLines()
  }

  while (r.kind != -1) {
    when (r.kind) {
      T.newline -> r.i += 1
      T.accTitle -> { ast.accTitle = accTitleValue(r.take()); endOfLine() }
      T.accDescr -> { ast.accDescr = accDescrValue(r.take()); endOfLine() }
      T.title -> { ast.title = titleValue(r.take()); endOfLine() }
      T.domain -> {
        val name = r.take()
        // A domain followed by an arrow is a transition, for example complex --> clear : "x",
        // where the label is optional; a bare domain starts a block.
        if (r.accept(T.arrow)) {
          val transition = TransitionAst(name, r.expect(T.domain))
          if (r.accept(T.colon)) transition.label = stringValue(r.expect(T.string))
          endOfLine()
          ast.transitions.add(transition)
        } else {
          val block = DomainBlockAst(name, mutableListOf())
          skipLines()
          // Items are string tokens, taken on one line or across several, until the first token
          // that is not a string; a block with no items is still added.
          while (r.kinds.getOrNull(r.i) == T.string) {
            block.items.add(DomainItemAst(stringValue(r.take())))
            skipLines()
          }
          ast.domains.add(block)
        }
      }
      else -> r.fail("a domain, a transition, a title, or a line break")
    }
  }
  return ast
}
