package pele.diagrams.flowchart

import pele.js.JsRegExp
import pele.js.jsSlice
import pele.js.jsSubstring
import pele.js.jsTrim

// Keeps string, text and markdown as given; anything else (or null) falls back to markdown.
internal fun labelType(type: String?): String = when (type) {
    "string", "text", "markdown" -> type
    else -> "markdown"
}

// `"x"` -> `x` (no-op if it doesn't start AND end with a double quote).
internal fun unquote(text: String): String =
    if (text.startsWith("\"") && text.endsWith("\"")) text.jsSubstring(1, text.length - 1) else text

// Count occurrences of [ch] in [s].
private fun countChar(ch: Char, s: String): Int {
    var c = 0
    for (i in 0 until s.length) if (s[i] == ch) c++
    return c
}

// Trims the raw link start, detects and strips the leading arrow shape char,
// then classifies the line style from the remainder.
internal fun destructStartLink(raw: String): LinkInfo {
    // An empty or blank input yields no first char, giving arrow_open with a normal stroke.
    var str = raw.jsTrim()
    var type = "arrow_open"
    when (str.getOrNull(0)) {
        '<' -> { type = "arrow_point"; str = str.jsSlice(1) }
        'x' -> { type = "arrow_cross"; str = str.jsSlice(1) }
        'o' -> { type = "arrow_circle"; str = str.jsSlice(1) }
        else -> {}
    }
    var stroke = "normal"
    // A dot overrides an equals sign, so a line holding both is classed dotted.
    if ('=' in str) stroke = "thick"
    if ('.' in str) stroke = "dotted"
    return LinkInfo(type, stroke)
}

// Classifies the trailing arrow char (a matching leading char makes it a
// double arrow), derives the stroke from the line, and computes length as the
// line length minus 1, or the dot count for dotted lines. `str` is trimmed
// up-front.
internal fun destructEndLink(raw: String): LinkInfo {
    val str = raw.jsTrim()
    // Drops the last char, assumed to be the arrow head; for an open end this cuts a line char,
    // which the length calculation below absorbs.
    var line = str.jsSlice(0, -1)
    var type = "arrow_open"
    when (str.jsSlice(-1)) {
        "x" -> { type = "arrow_cross"; if (str.startsWith("x")) { type = "double_" + type; line = line.jsSlice(1) } }
        ">" -> { type = "arrow_point"; if (str.startsWith("<")) { type = "double_" + type; line = line.jsSlice(1) } }
        "o" -> { type = "arrow_circle"; if (str.startsWith("o")) { type = "double_" + type; line = line.jsSlice(1) } }
        else -> {}
    }
    var stroke = "normal"
    // Length is line chars minus one, e.g. "--->" leaves line "---", length 2; "-..->" leaves
    // "-..-", and its 2 dots give length 2.
    var length = line.length - 1
    if (line.startsWith("=")) stroke = "thick"
    // Checked after "=", so a line starting with "~" ends invisible, while any dot below still
    // forces dotted.
    if (line.startsWith("~")) stroke = "invisible"
    val dots = countChar('.', line)
    if (dots != 0) { stroke = "dotted"; length = dots }
    return LinkInfo(type, stroke, length.toDouble())
}

/**
 * Matches a backslash followed by a comma; the doubled escaping covers both Kotlin and the regex.
 */
internal val RE_ESCAPED_COMMA = JsRegExp("\\\\,", "g")
internal val RE_COMMA = JsRegExp(",", "g")
internal val RE_MARK = JsRegExp("\u00a7\u00a7\u00a7", "g")
internal val RE_LEADING = JsRegExp("^\\s+", "g")
internal val RE_INDENT = JsRegExp("\\n\\s+", "g")
/**
 * No "g" flag, so this pattern keeps no lastIndex state between test calls.
 */
internal val RE_SPACE = JsRegExp("\\s")
