/*
 * Validates classDef style strings into a PointStyle for the quadrant chart. Each entry is split
 * by keyValue, and its value is checked against the pattern for its key before being copied onto
 * the style. An unknown key or a malformed value throws a semantic PeleError, which rejects the
 * whole list.
 */
package pele.diagrams.quadrant

import pele.PeleError
import pele.PeleErrorCode
import pele.PeleErrorInfo
import pele.js.JsRegExp
import pele.js.jsParseInt
import pele.js.jsSlice
import pele.js.jsTrim
import pele.js.jsTrimEnd
import pele.js.jsTrimStart

private val RE_NUMBER = JsRegExp("^\\d+$")
private val RE_HEX = JsRegExp("^#?([\\dA-Fa-f]{6}|[\\dA-Fa-f]{3})$")
private val RE_PIXELS = JsRegExp("^\\d+px$")

private fun invalid(style: String, value: String, kind: String): PeleError =
    PeleError("value for $style $value is invalid, please use a valid $kind", PeleErrorCode.SEMANTIC,
        PeleErrorInfo("quadrantChart"))

/**
 * Splits one `key: value` entry at its first colon and trims both sides. With no colon, the value
 * is the literal text undefined, which then fails every value check. Text after a second colon is
 * dropped, so `color: #fff: x` yields (color, #fff).
 */
private fun keyValue(style: String): Pair<String, String> {
    val s = style.jsTrim()
    val colon = s.indexOf(':')
    if (colon == -1) return Pair(s, "undefined")
    val rest = s.jsSlice(colon + 1).jsTrimStart()
    val next = rest.indexOf(':')
    return Pair(s.jsSlice(0, colon).jsTrimEnd(), if (next == -1) rest else rest.jsSlice(0, next).jsTrimEnd())
}

/** Parse a class's style list into a [PointStyle]. Unrecognized keys and invalid values throw. */
fun parseStyles(styles: List<String>): PointStyle {
    val out = PointStyle()
    for (style in styles) {
        val (key, value) = keyValue(style)
        // Entries apply in order, so a repeated key keeps its last valid value.
        when (key) {
            "stroke-color" -> if (RE_HEX.test(value)) out.strokeColor = value else throw invalid(key, value, "hex code")
            "stroke-width" -> if (RE_PIXELS.test(value)) out.strokeWidth = value
                else throw invalid(key, value, "number of pixels (eg. 10px)")
            "radius" -> if (RE_NUMBER.test(value)) out.radius = jsParseInt(value) else throw invalid(key, value, "number")
            "color" -> if (RE_HEX.test(value)) out.color = value else throw invalid(key, value, "hex code")
            else -> throw PeleError("style named $key is not supported.", PeleErrorCode.SEMANTIC,
                PeleErrorInfo("quadrantChart"))
        }
    }
    return out
}

internal fun trimmed(label: QuadrantText): QuadrantText = QuadrantText(label.text.jsTrim(), label.type)

internal val RE_LEADING = JsRegExp("^\\s+", "g")
internal val RE_INDENT = JsRegExp("\\n\\s+", "g")
