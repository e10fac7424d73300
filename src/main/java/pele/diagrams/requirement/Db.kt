/*
 * Defines shared global regexes: RE_LEADING matches leading whitespace, RE_INDENT a newline plus
 * following whitespace.
 */
package pele.diagrams.requirement

import pele.js.JsRegExp

private const val MAX_STYLE_COPIES: Int = 1_000_000

internal val RE_LEADING: JsRegExp = JsRegExp("^\\s+", "g")

internal val RE_INDENT: JsRegExp = JsRegExp("\\n\\s+", "g")
