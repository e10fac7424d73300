package pele.diagrams.er

import pele.js.JsRegExp

// Only "string" and "text" are kept; everything else (including unspecified)
// falls back to "markdown".
internal fun labelType(type: String?): String = when (type) {
  "string" -> "string"
  "text" -> "text"
  else -> "markdown"
}

/**
 * Strips only leading whitespace, so the end of an accessibility title keeps its spacing.
 */
@JvmField
internal val RE_LEADING = JsRegExp("^\\s+", "g")
/**
 * Collapses a newline plus the following indentation into a bare newline, keeping line breaks.
 */
@JvmField
internal val RE_INDENT = JsRegExp("\\n\\s+", "g")
