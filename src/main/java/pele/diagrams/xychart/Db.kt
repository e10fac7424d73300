package pele.diagrams.xychart

import pele.js.JsRegExp

// Leading whitespace and indented line break patterns.
private val RE_LEADING = JsRegExp("^\\s+", "g")
/**
 * Matches a line break plus the indentation that follows it.
 */
private val RE_INDENT = JsRegExp("\\n\\s+", "g")
