/*
 * Global regexes that strip leading whitespace and the whitespace after newlines.
 */
package pele.diagrams.timeline

import pele.js.JsRegExp

internal val RE_LEADING = JsRegExp("^\\s+", "g")
internal val RE_INDENT = JsRegExp("\\n\\s+", "g")
