/*
 * Builds the Cynefin model from a parsed AST. Domains and transitions pass through a CynefinDb,
 * and a non-empty AST title takes precedence over the caller's title.
 */
package pele.diagrams.cynefin

import pele.js.JsRegExp
import pele.js.jsReplace

fun buildCynefin(ast: CynefinAst, title: String?): CynefinModel {
  val db = CynefinDb()
  db.setDomainBlocks(ast.domains)
  db.setTransitionList(ast.transitions)
  val astTitle = ast.title?.takeIf { it.isNotEmpty() }
  return CynefinModel(
    type = "cynefin",
    title = astTitle ?: title,
    accTitle = ast.accTitle?.takeIf { it.isNotEmpty() }?.jsReplace(RE_LEADING, ""),
    accDescr = ast.accDescr?.takeIf { it.isNotEmpty() }?.jsReplace(RE_INDENT, "\n"),
    domains = db.getDomains(),
    transitions = db.getTransitions(),
  )
}

/**
 * Leading whitespace is stripped from accTitle; in accDescr each newline and the indent after it
 * become one newline, so "a\n   b" becomes "a\nb".
 */
private val RE_LEADING = JsRegExp("^\\s+", "g")
private val RE_INDENT = JsRegExp("\\n\\s+", "g")
