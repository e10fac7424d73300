package pele.svg

import pele.js.JsRegExp
import pele.js.jsNumber
import pele.js.jsParseFloat
import pele.js.jsReplace
import pele.js.jsSlice
import pele.js.jsStr
import pele.js.jsTrim

const val ROOT_STYLE = "--_bg:var(--pele-bg,#fff);--_fg:var(--pele-fg,#1f1f1f);--_m:var(--pele-muted,#6e6e6e);--_l:var(--pele-line,#1f1f1f);--_s:var(--pele-surface,#f3f3f3);--_a:var(--pele-surface-alt,#e6e6e6);--_b:var(--pele-border,#8a8a8a);--_c:var(--pele-accent,#5b7bd5);color:var(--_fg)"
const val FONT_MONO = "var(--_fm)"
const val RADIUS = "var(--pele-radius,4px)"
const val ROUNDED = " style=\"rx:var(--_r)\""

/**
 * The fill must follow a quote or semicolon, so stroke-fill-like names do not match.
 */
private val RE_SETS_FILL = JsRegExp("[\";]fill:")

const val CRITICAL = "var(--pele-critical,#e45756)"

/** Whether a style string sets a fill. */
fun setsFill(shape: String): Boolean = RE_SETS_FILL.test(shape)

/** Adds the rounded-corner radius to an element's style attribute. */
fun rounded(attrs: String): String {
    // The offset 8 is the length of ' style="', so the radius goes first inside an existing style.
    val at = attrs.indexOf(" style=\"")
    return if (at < 0) "$attrs style=\"rx:var(--_r)\""
    else attrs.jsSlice(0, at + 8) + "rx:var(--_r);" + attrs.jsSlice(at + 8)
}

private const val FAMILY =
    """(?:"[^"'\\\n<>{}();:@]*"|'[^"'\\\n<>{}();:@]*'|[\p{L}\p{N}_-][\p{L}\p{N}_ .-]*)"""
// Bounded author input: comma-separated quoted names or spaced unquoted names.
private val RE_FAMILIES = JsRegExp("^\\s*$FAMILY(?:\\s*,\\s*$FAMILY)*\\s*$", "u")

/**
 * A list that fails the pattern falls back to the generic family instead of being partly used.
 */
private fun families(list: String?, generic: String): String =
    list?.takeIf { it.isNotEmpty() && RE_FAMILIES.test(it) } ?: generic

/** Root typography plus the configured font-family inherited by all text.
 *  Empty/invalid values use the built-in families. */
fun fontStyle(size: Double, family: String?, mono: String?): String =
    ";--_fm:var(--pele-font-mono,${families(mono, "monospace")})" +
    ";font:${jsStr(size)}px sans-serif;letter-spacing:normal;word-spacing:normal;" +
    "text-transform:none;direction:ltr;font-family:var(--pele-font," +
    families(family, "sans-serif") + ")"

private val SHAPE_PROPS = setOf(
    "fill", "fill-opacity", "stroke", "stroke-width",
    "stroke-dasharray", "stroke-dashoffset", "stroke-linecap", "stroke-linejoin",
    "stroke-opacity", "opacity", "rx", "ry",
)
private val TEXT_PROPS = setOf(
    "color", "font-size", "font-family", "font-weight", "font-style",
    "text-decoration", "letter-spacing", "word-spacing", "opacity",
)
/** Values that could break out of a declaration, load external content or
 *  hide comments are rejected. */
private val RE_UNSAFE = JsRegExp("url\\s*\\(|expression\\s*\\(|javascript:|[<>{};\\\\]|@import|image-set|\\/\\*", "i")
private val NONE = ResolvedStyle("", "", "", null, false, false, null)
private val RE_IMPORTANT = JsRegExp("!important", "gi")
private val RE_PX = JsRegExp("^[\\d.]+(px)?$")

/** Resolve style declarations into style attributes for shapes, lines and text. */
fun resolveStyle(declarations: List<String>): ResolvedStyle {
    // Empty input returns the shared empty style without building maps.
    if (declarations.isEmpty()) return NONE
    val shape = LinkedHashMap<String, String>()
    val text = LinkedHashMap<String, String>()
    for (declaration in declarations) {
        val colon = declaration.indexOf(':')
        if (colon <= 0) continue
        val property = declaration.jsSlice(0, colon).jsTrim().lowercase()
        val value = declaration.jsSlice(colon + 1).jsReplace(RE_IMPORTANT, "").jsTrim()
        // A declaration with an empty or rejected value is dropped whole, never partly kept.
        if (value.isEmpty() || RE_UNSAFE.test(value) || hasInvalidXml(value)) continue
        if (property in SHAPE_PROPS) shape[property] = value
        // CSS color maps to SVG text fill, so a color declaration colours the text.
        if (property in TEXT_PROPS) text[if (property == "color") "fill" else property] = value
    }
    // When every declaration was dropped or unmatched, the shared empty style is returned.
    if (shape.isEmpty() && text.isEmpty()) return NONE
    // Lines take the shape style without its fill.
    val shapeCss = StringBuilder()
    val lineCss = StringBuilder()
    for ((k, v) in shape) {
        shapeCss.append("$k:$v;")
        // Fill and fill-opacity are left out of the line style, so lines are never filled.
        if (k != "fill" && k != "fill-opacity") lineCss.append("$k:$v;")
    }
    val textCss = StringBuilder()
    for ((k, v) in text) textCss.append("$k:$v;")
    val weight = text["font-weight"]
    // Only plain numbers or px values are read, so "12px" gives 12 while "1.2em" gives null.
    val fontSize = text["font-size"]?.takeIf { it.isNotEmpty() && RE_PX.test(it) }?.let { jsParseFloat(it) }
    return ResolvedStyle(
        if (shapeCss.isEmpty()) "" else " style=\"${esc(shapeCss.toString())}\"",
        if (lineCss.isEmpty()) "" else " style=\"${esc(lineCss.toString())}\"",
        if (textCss.isEmpty()) "" else " style=\"${esc(textCss.toString())}\"",
        shape["stroke"], weight == "bold" || weight == "bolder" || (weight?.let { jsNumber(it) } ?: Double.NaN) >= 600.0,
        text["font-style"] == "italic",
        fontSize?.takeIf { it > 0.0 && it <= 200.0 },
    )
}

/** Author class names reduced to word characters and hyphens, with a leading
 *  space when any remain. */
fun classNames(raw: String): String {
    val clean = raw.jsReplace(RE_CLASS, " ").jsTrim()
    return if (clean.isEmpty()) "" else " $clean"
}
private val RE_CLASS = JsRegExp("[^\\w-]+", "g")

private val SERIES = listOf(
    "#4c78a8", "#f58518", "#54a24b", "#e45756",
    "#72b7b2", "#eeca3b", "#b279a2", "#9d755d",
)

fun seriesColor(index: Int): String {
    // Double modulo keeps negatives in range: index -1 gives 7, so the eighth colour.
    val i = ((index % 8) + 8) % 8
    return "var(--pele-series-${i + 1},${SERIES[i]})"
}
