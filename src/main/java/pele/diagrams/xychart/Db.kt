package pele.diagrams.xychart

import pele.js.JsRegExp

// Leading whitespace and indented line break patterns.
internal val RE_LEADING = JsRegExp("^\\s+", "g")
/**
 * Matches a line break plus the indentation that follows it.
 */
internal val RE_INDENT = JsRegExp("\\n\\s+", "g")
