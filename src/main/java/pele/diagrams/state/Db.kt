/*
 * Global regexes for leading whitespace, indented newlines and semicolons.
 */
package pele.diagrams.state

import pele.js.JsRegExp

@JvmField
internal val RE_LEADING = JsRegExp("^\\s+", "g")

@JvmField
internal val RE_INDENT = JsRegExp("\\n\\s+", "g")

@JvmField
internal val RE_SEMI = JsRegExp(";", "g")
