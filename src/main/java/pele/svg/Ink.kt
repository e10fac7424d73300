/*
 * Chooses a dark or light text colour for text drawn over an SVG shape, based on the fill in the
 * shape's style string. `ink` caches the result of `pick`. `pick` finds the fill declaration and
 * parses it with `color` into a relative luminance and an alpha. It multiplies that alpha by every
 * opacity declaration, then returns ON_LIGHT or ON_DARK. It returns null when the colour is too
 * transparent or cannot be parsed, or when the text style sets its own fill. `paints` only checks
 * whether the shape's fill is visible, and `inkFill` turns the chosen colour into an SVG fill
 * attribute.
 */
package pele.svg

import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt
import pele.js.JsRegExp
import pele.js.jsMatchAll
import pele.js.jsParseFloat
import pele.js.jsParseInt
import pele.js.jsReplace
import pele.js.jsSlice
import pele.js.jsSplit
import pele.js.jsSplitStrings
import pele.js.jsTrim

/**
 * `color` maps these names to luminance 0 with full alpha, so they always get ON_DARK.
 */
private val DARK = setOf(
    "black", "blue", "blueviolet", "brown", "crimson", "darkblue", "darkcyan", "darkgreen",
    "darkmagenta", "darkolivegreen", "darkorchid", "darkred", "darkslateblue", "darkslategray",
    "darkviolet", "dimgray", "firebrick", "forestgreen", "green", "indigo", "maroon",
    "mediumblue", "mediumslateblue", "mediumvioletred", "midnightblue", "navy", "olive",
    "purple", "rebeccapurple", "royalblue", "saddlebrown", "seagreen", "sienna", "slateblue",
    "steelblue", "teal",
)

/**
 * `color` maps these names to luminance 1, so they always get ON_LIGHT; a name in neither set
 * gives null.
 */
private val LIGHT = setOf(
    "aliceblue", "antiquewhite", "aqua", "aquamarine", "azure", "beige", "bisque",
    "blanchedalmond", "burlywood", "cadetblue", "chartreuse", "chocolate", "coral",
    "cornflowerblue", "cornsilk", "cyan", "darkgoldenrod", "darkgray", "darkkhaki",
    "darkorange", "darksalmon", "darkseagreen", "darkturquoise", "deeppink", "deepskyblue",
    "dodgerblue", "floralwhite", "fuchsia", "gainsboro", "ghostwhite", "gold", "goldenrod",
    "gray", "greenyellow", "honeydew", "hotpink", "indianred", "ivory", "khaki", "lavender",
    "lavenderblush", "lawngreen", "lemonchiffon", "lightblue", "lightcoral", "lightcyan",
    "lightgoldenrodyellow", "lightgray", "lightgreen", "lightpink", "lightsalmon",
    "lightseagreen", "lightskyblue", "lightslategray", "lightsteelblue", "lightyellow", "lime",
    "limegreen", "linen", "magenta", "mediumaquamarine", "mediumorchid", "mediumpurple",
    "mediumseagreen", "mediumspringgreen", "mediumturquoise", "mintcream", "mistyrose",
    "moccasin", "navajowhite", "oldlace", "olivedrab", "orange", "orangered", "orchid",
    "palegoldenrod", "palegreen", "paleturquoise", "palevioletred", "papayawhip", "peachpuff",
    "peru", "pink", "plum", "powderblue", "red", "rosybrown", "salmon", "sandybrown",
    "seashell", "silver", "skyblue", "slategray", "snow", "springgreen", "tan", "thistle",
    "tomato", "turquoise", "violet", "wheat", "white", "whitesmoke", "yellow", "yellowgreen",
)

/**
 * CSS custom properties with fallbacks; ON_LIGHT is used over light fills and ON_DARK over dark
 * ones.
 */
const val ON_LIGHT = "var(--pele-fg-on-light,#1f1f1f)"
const val ON_DARK = "var(--pele-fg-on-dark,#fff)"

/**
 * Requires a quote or semicolon before `fill:`, so a declaration at the very start of a bare
 * string does not match; it is not global, so only the first fill is read.
 */
private val RE_FILL = JsRegExp("[\";]fill:([^;\"]*)")
/**
 * Global, and it matches both `opacity` and `fill-opacity`, so `opacity` multiplies every
 * declaration it finds.
 */
private val RE_OPACITIES = JsRegExp("[\";](?:fill-)?opacity:([^;\"]*)", "g")
private val RE_HEX = JsRegExp("^#(?:[\\da-f]{3,4}|[\\da-f]{6}|[\\da-f]{8})$", "i")
private val RE_FUNCTION = JsRegExp("^(rgba?|hsla?)\\(([^()]*)\\)$", "i")
/**
 * Group 1 captures the optional unit, which `amount` and `hue` use to accept or reject the value.
 */
private val RE_NUMBER = JsRegExp("^[+-]?(?:\\d+(?:\\.\\d+)?|\\.\\d+)(?:e[+-]?\\d+)?(%|deg|grad|rad|turn)?$", "i")
// Luminance at which the light-background ink (#1f1f1f) and white give equal contrast.
private val EVEN = sqrt(1.05 * (luminance(0.12156862745098039, 0.12156862745098039, 0.12156862745098039) + 0.05)) - 0.05
private val RE_COMMA_LIST = JsRegExp("\\s*,\\s*")
private val RE_SPACE_LIST = JsRegExp("\\s+")
/**
 * Used with "$&$&" to double every character, expanding short hex, e.g. "f0a" becomes "ff00aa".
 */
private val RE_ANY = JsRegExp(".", "g")

/**
 * Converts an sRGB channel in 0..1 to linear light before it is weighted.
 */
private fun linear(c: Double): Double =
    if (c <= 0.04045) c / 12.92 else ((c + 0.055) / 1.055).pow(2.4)

private fun luminance(r: Double, g: Double, b: Double): Double =
    0.2126 * linear(r) + 0.7152 * linear(g) + 0.0722 * linear(b)

private fun clamp(n: Double): Double = min(max(n, 0.0), 1.0)

/**
 * Turns a plain number or a percentage into a fraction in 0..1, e.g. "128" with full 255 gives
 * about 0.502 and "150%" clamps to 1; any other unit or bad text gives NaN.
 */
private fun amount(raw: String, full: Double): Double {
    val m = RE_NUMBER.exec(raw) ?: return Double.NaN
    val u = m[1]
    if (!u.isNullOrEmpty() && u != "%") return Double.NaN
    val v = jsParseFloat(raw)
    return clamp(v / (if (u.isNullOrEmpty()) full else 100.0))
}

/**
 * Returns degrees: "0.5turn" gives 180 and "100grad" gives 90; a percentage gives NaN.
 */
private fun hue(raw: String): Double {
    val m = RE_NUMBER.exec(raw) ?: return Double.NaN
    if (m[1] == "%") return Double.NaN
    val u = m[1]?.lowercase()
    val n = jsParseFloat(raw)
    return when (u) {
        "rad" -> n * 180 / PI
        "grad" -> n * 0.9
        "turn" -> n * 360
        else -> n
    }
}

/**
 * Legacy form needs 3 or 4 comma-separated items; modern form needs exactly 3 space-separated
 * items plus an optional alpha after one slash, and a second slash gives null.
 */
private fun args(body: String, hsl: Boolean): List<String>? {
    // Comma-separated arguments use the legacy syntax; otherwise alpha follows a slash.
    val legacy = ',' in body
    val parts = if (legacy) listOf(body) else jsSplit(body, "/")
    val main = parts[0]
    val alpha = parts.getOrNull(1)
    val extra = parts.getOrNull(2)
    if (extra != null) return null
    val list = jsSplitStrings(jsTrim(main), if (legacy) RE_COMMA_LIST else RE_SPACE_LIST).toMutableList()
    if (if (legacy) list.size !in 3..4 else list.size != 3) return null
    if (alpha != null) list.add(jsTrim(alpha))
    if (!legacy) return list.map { if (it == "none") "0" else it }
    // Legacy rgb needs all three channels as percentages or none of them; legacy hsl needs both
    // saturation and lightness as percentages.
    val percent = list.jsSliceList(if (hsl) 1 else 0, 3).count { it.endsWith("%") }
    return if (percent != (if (hsl) 2 else 3) && (hsl || percent != 0)) null else list
}

/**
 * Clamps both bounds to the size, so a short list gives a shorter slice instead of throwing.
 */
private fun List<String>.jsSliceList(from: Int, to: Int): List<String> =
    subList(min(from, size), min(to, size))

/**
 * Returns [luminance, alpha] or null; replacing "grey" lets spellings such as "darkslategrey"
 * match the sets.
 */
private fun color(raw: String): DoubleArray? {
    val value = jsTrim(raw).lowercase()
    val name = value.replaceFirst("grey", "gray")
    if (name in DARK) return doubleArrayOf(0.0, 1.0)
    if (name in LIGHT) return doubleArrayOf(1.0, 1.0)
    if (RE_HEX.test(value)) {
        // Lengths below 6 are "#rgb" or "#rgba"; "#f008" expands to "ff000088", so the 8-digit
        // branch reads its alpha.
        val digits = if (value.length < 6) jsReplace(jsSlice(value, 1), RE_ANY, "$&$&") else jsSlice(value, 1)
        val ch = { i: Int -> jsParseInt(jsSlice(digits, 2 * i, 2 * i + 2), 16) / 255.0 }
        return doubleArrayOf(luminance(ch(0), ch(1), ch(2)), if (digits.length == 8) ch(3) else 1.0)
    }
    val fn = RE_FUNCTION.exec(value)
    val hsl = fn?.get(1)?.startsWith("hsl") == true
    val list = if (fn != null) args(fn[2]!!, hsl) else null
    val a = list ?: return null
    val alpha = if (a.size == 4) amount(a[3], 1.0) else 1.0
    val rgb = if (!hsl) {
        a.take(3).map { amount(it, 255.0) }
    } else {
        // Normalises even negative hues into 0..360 and expresses them in 30° steps for the
        // hsl-to-rgb formula; hsl(0,100%,50%) gives f(0)=1, f(8)=0, f(4)=0, which is pure red.
        val h = (hue(a[0]) % 360 + 360) % 360 / 30.0
        val s = amount(a[1], 100.0)
        val l = amount(a[2], 100.0)
        val k = s * min(l, 1 - l)
        fun f(n: Int): Double {
            val t = (n + h) % 12
            return l - k * max(-1.0, min(min(t - 3, 9 - t), 1.0))
        }
        listOf(f(0), f(8), f(4))
    }
    val lum = luminance(rgb[0], rgb[1], rgb[2])
    // A NaN from any component or the alpha reaches the sum, so one bad part rejects the whole
    // colour.
    return if ((lum + alpha).isNaN()) null else doubleArrayOf(lum, alpha)
}

/**
 * With no declarations the product is 1; one unparseable value makes it NaN.
 */
private fun opacity(shape: String): Double {
    var product = 1.0
    for (m in jsMatchAll(shape, RE_OPACITIES)) product *= amount(jsTrim(m[1]!!), 1.0)
    return product
}

/**
 * Shared across threads under its own lock; null results are cached too, and the whole map is
 * cleared once it exceeds 1000 entries.
 */
private val known = HashMap<String, String?>()

fun ink(shape: String, text: String = ""): String? {
    // The NUL separator keeps ("a","bc") and ("ab","c") as distinct keys.
    val key = "$shape\u0000$text"
    synchronized(known) { if (key in known) return known[key] }
    // The lock is not held here, so two callers with the same key may both compute it.
    val result = pick(shape, text)
    synchronized(known) {
        if (known.size > 1000) known.clear()
        known[key] = result
    }
    return result
}

private fun pick(shape: String, text: String): String? {
    val fill = RE_FILL.exec(shape)
    val found = (if (fill != null && !RE_FILL.test(text)) color(fill[1]!!) else null) ?: return null
    // Written as a negated `>=` so a NaN alpha also returns null; alpha 1 with opacity 0.4 gives
    // 0.4, which returns null.
    if (!(found[1] * opacity(shape) >= 0.5)) return null
    return if (found[0] > EVEN) ON_LIGHT else ON_DARK
}

/**
 * An unparseable colour counts as alpha 1 and a NaN opacity is ignored, so "fill:url(#g)" paints
 * while "fill:#0000" does not.
 */
fun paints(shape: String): Boolean {
    val fill = RE_FILL.exec(shape)?.get(1)?.let { jsTrim(it).lowercase() }
    if (fill == null || fill.isEmpty() || fill == "none" || fill == "transparent") return false
    val scale = opacity(shape)
    val alpha = color(fill)?.get(1) ?: 1.0
    return alpha * (if (scale.isNaN()) 1.0 else scale) > 0.0
}

/**
 * The result has a leading space so it can be appended directly inside a tag; it is empty when
 * neither the ink nor the fallback is non-empty.
 */
fun inkFill(style: InkStyle, fallback: String? = null): String {
    val color = ink(style.shape, style.text) ?: fallback
    return if (!color.isNullOrEmpty()) " fill=\"$color\"" else ""
}

fun inkFill(style: ResolvedStyle, fallback: String? = null): String =
    inkFill(InkStyle(style.shape, style.text), fallback)
