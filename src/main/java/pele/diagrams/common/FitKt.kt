package pele.diagrams.common

import pele.js.JsRegExp
import pele.js.jsMatchGlobal
import pele.js.jsReplace
import pele.js.jsTrim
import pele.text.Label
import pele.text.TextMeasurer
import pele.text.layoutLabel

/**
 * Matches every `<` except one that opens `<br>`, `<br/>` or `<br />`, so only line breaks survive
 * escaping.
 */
private val RE_TAG_START = JsRegExp("<(?!br\\s*\\/?>)", "gi")
private val RE_ICON = JsRegExp(":fa-", "g")
/**
 * Units in order: a `<br>` tag, a fixed marker sequence, an HTML entity, a surrogate pair, else
 * any single char, so an emoji or entity is never split across rows.
 */
private val RE_UNIT = JsRegExp(
    "<br\\s*\\/?>|\ufb02\u00b0\u00b0?\\w+\u00b6\u00df|&#?\\w+;|[\\ud800-\\udbff][\\udc00-\\udfff]|[\\s\\S]",
    "gi",
)

/**
 * Lays out [raw] as plain text: every `<` that does not open a `<br>` is escaped and `:fa-` icon
 * markers are neutralised, so line breaks are the only markup left.
 */
internal fun plainLabel(
    raw: String?,
    measurer: TextMeasurer,
    size: Double,
    max: Double,
    base: Int = 0,
): Label {
    var plain = raw
    if (plain != null) {
        if ('<' in plain) plain = plain.jsReplace(RE_TAG_START, "&lt;")
        if (":fa-" in plain) plain = plain.jsReplace(RE_ICON, "&colon;fa-")
    }
    return layoutLabel(plain, false, measurer, size, max, base)
}

/**
 * Like [plainLabel], but a label wider than [max] is first broken greedily between units
 * (characters, surrogate pairs, entities), starting a new row when the next unit would overflow.
 * Whitespace and `<br>` reset the row width; an entity is measured as a single `x`.
 */
internal fun fitLabel(
    raw: String?,
    measurer: TextMeasurer,
    size: Double,
    max: Double,
    base: Int = 0,
): Label {
    val direct = plainLabel(raw, measurer, size, max, base)
    // Breaking is skipped when the plain layout already fits.
    if (raw == null || direct.width <= max) return direct
    val out = StringBuilder()
    var width = 0.0
    fun append(unit: String, unitWidth: Double) {
        // A row never breaks before its first unit, so one unit wider than max still gets its own
        // row.
        if (width > 0.0 && width + unitWidth > max) {
            out.append('\n')
            width = 0.0
        }
        out.append(unit)
        width += unitWidth
    }
    val units = ((raw.jsMatchGlobal(RE_UNIT) as? List<String>) ?: emptyList())
    for (unit in units) {
        // Whitespace and `<br>` pass through unmeasured and start width again at zero; breaks fall
        // only between visible units.
        if (unit.jsTrim() == "" || (unit.length > 2 && unit[0] == '<')) {
            out.append(unit)
            width = 0.0
            continue
        }
        // Units longer than two chars are entities or markers; each counts as the width of one
        // "x".
        val printable = if (unit.length > 2) "x" else unit
        append(unit, measurer.width(printable, size, base))
    }
    return plainLabel(out.toString(), measurer, size, max, base)
}
