package pele.diagrams.info

import pele.js.JsRegExp
import pele.js.jsReplace

/**
 * Builds the info model. A non-empty `title:` directive wins over the frontmatter title, which is the
 * fallback.
 */
public fun buildInfo(ast: InfoAst, title: String?): InfoModel = InfoModel(
    type = "info",
    title = ast.title?.takeIf { it.isNotEmpty() } ?: title,
    accTitle = ast.accTitle?.takeIf { it.isNotEmpty() }?.jsReplace(RE_LEADING, ""),
    accDescr = ast.accDescr?.takeIf { it.isNotEmpty() }?.jsReplace(RE_INDENT, "\n"),
)

/**
 * Strips the leading whitespace of an accessibility title, so "accTitle:   Hi" becomes "Hi".
 */
private val RE_LEADING = JsRegExp("^\\s+", "g")
/**
 * Collapses each line break and the indent after it into a single line break, so multi-line
 * descriptions lose their indentation.
 */
private val RE_INDENT = JsRegExp("\\n\\s+", "g")
