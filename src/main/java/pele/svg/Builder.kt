package pele.svg

import pele.MathMarkup
import pele.js.JsRegExp
import pele.js.jsRound
import pele.js.jsStr
import pele.js.jsTrim
import pele.text.Label
import pele.text.Span
import pele.text.Style
import pele.text.decodeEntities

/** Fraction strings for `i / 100`, indexed by the hundredths (index 0 is empty), so [num] needs no formatting. */
private val FRACTION: Array<String> = Array(100) { i ->
    when {
        i == 0 -> ""
        // A multiple of ten drops its trailing zero, so 0.50 prints as ".5" the way JS prints 0.5.
        i % 10 == 0 -> ".${i / 10}"
        // Single-digit hundredths keep the leading zero: 7 becomes ".07".
        i < 10 -> ".0$i"
        else -> ".$i"
    }
}

/**
 * True when the code unit at [i] is forbidden in XML 1.0: C0 controls other than tab/LF/CR, DEL,
 * U+FFFE/U+FFFF, and lone surrogate halves.
 */
private fun isInvalidXmlUnit(text: String, i: Int): Boolean {
    val c = text[i]
    return when {
        // Code units from 127 up are checked only for DEL, the two noncharacters and unpaired
        // surrogates; a properly paired surrogate is valid.
        c.code >= 127 -> c.code == 127 || c.code == 0xfffe || c.code == 0xffff ||
            c.isHighSurrogate() && (i + 1 >= text.length || !text[i + 1].isLowSurrogate()) ||
            c.isLowSurrogate() && (i == 0 || !text[i - 1].isHighSurrogate())
        c.code >= 32 -> false
        else -> c.code != 9 && c.code != 10 && c.code != 13
    }
}

/** True when [text] carries any code unit XML 1.0 forbids. */
fun hasInvalidXml(text: String): Boolean {
    // The scan stops at the first forbidden unit, so the worst case is one pass over the text.
    for (i in text.indices) if (isInvalidXmlUnit(text, i)) return true
    return false
}

/** [text] with the forbidden code units dropped; the same instance (zero allocation) when there are none. */
fun stripInvalidXml(text: String): String {
    var sb: StringBuilder? = null
    var last = 0
    for (i in text.indices) {
        if (!isInvalidXmlUnit(text, i)) continue
        // The builder is created only at the first forbidden unit, which keeps the common case
        // free of allocation.
        if (sb == null) sb = StringBuilder(text.length)
        // The slice before the bad unit is copied and the unit itself is skipped by moving last
        // past it.
        sb.append(text, last, i); last = i + 1
    }
    // The tail after the last dropped unit is appended here; without it the end of the text would
    // be lost.
    return sb?.append(text, last, text.length)?.toString() ?: text
}

/**
 * Escape text for an XML element value or attribute: `&`, `<`, `>` and `"` become references and the code units
 * XML 1.0 forbids are dropped. Returns [text] itself when nothing needs changing.
 */
fun esc(text: String): String {
    var sb: StringBuilder? = null
    var last = 0
    for (i in text.indices) {
        val repl = when (text[i]) {
            '&' -> "&amp;"
            '<' -> "&lt;"
            '>' -> "&gt;"
            '"' -> "&quot;"
            else -> if (isInvalidXmlUnit(text, i)) "" else continue
        }
        // The extra 16 leaves room for a few entity expansions before the builder has to grow.
        if (sb == null) sb = StringBuilder(text.length + 16)
        // A forbidden unit maps to "", so appending it drops the unit through the same path as the
        // escapes.
        sb.append(text, last, i).append(repl); last = i + 1
    }
    return sb?.append(text, last, text.length)?.toString() ?: text
}

/** Entity-decode first, then escape, so `&lt;` escapes one level. */
fun escText(text: String): String = esc(decodeEntities(text))

@JvmName("escTextOf")
fun String.escText(): String = escText(this)

@JvmName("escOf")
fun String.esc(): String = esc(this)

/** Format [value] rounded to two decimals, like JS number-to-string: `5.0`->"5", `0.1+0.2`->"0.3", `-0.0`/`1e-7`->"0". */
fun num(value: Double): String {
    val n = jsRound(value * 100.0) // two-decimal precision
    // A rounded zero becomes "0", so -0.0 and tiny values such as 1e-7 never print as "-0".
    if (n == 0.0) return "0"
    // Below 1e11 hundredths the integer part comes from Long division and the fraction from the table;
    // anything larger (or not finite) falls back to jsStr.
    return if (n > 0.0 && n < 1e11) {
        // For example, 12.345 gives n = 1235, so q = 12, the remainder 35 selects ".35", and the
        // result is "12.35".
        val l = n.toLong()
        val q = l / 100
        "$q${FRACTION[(l - q * 100).toInt()]}"
    } else if (n < 0.0 && n > -1e11) {
        // Negative values are formatted from their magnitude and given a sign, so -1.5 gives m =
        // 150 and prints "-1.5".
        val m = (-n).toLong()
        val q = m / 100
        "-${q}${FRACTION[(m - q * 100).toInt()]}"
    } else {
        // Values of 1e9 and above, and non-finite ones, take this path; n / 100 restores the
        // two-decimal value.
        jsStr(n / 100.0)
    }
}

/** Stringify an `Int`; for integers this matches JS `Number.toString()`. */
fun num(value: Int): String = value.toString()

@JvmName("numOf")
fun Double.num(): String = num(this)

/**
 * Render [label] as SVG `<text>` centered on ([cx], [cy]). A single unstyled text span becomes one plain `<text>`;
 * otherwise each line gets `<tspan>`s with their style bits, the styles shared by every text span are put on the
 * `<text>` itself, and icons (inlined via [icons]) and math are emitted after the text as separate elements.
 */
fun labelSvg(
    label: Label,
    cx: Double,
    cy: Double,
    attrsIn: String,
    icons: ((String) -> String)? = null,
): String {
    var attrs = attrsIn
    val lines = label.lines
    // A label with no lines renders nothing, not even an empty <text>.
    if (lines.isEmpty()) return ""
    val lh = label.lineHeight
    val heights = label.heights
    // Shifting by 0.35 of the font size moves the baseline down so the glyphs sit visually centred
    // on the line's middle.
    val shift = label.size * 0.35
    var top = cy - label.height / 2
    val only: Span? = if (lines.size == 1 && lines[0].size == 1) lines[0][0] else null
    // The fast path applies only to one plain span, so shared styles and xml:space are not needed.
    if (only != null && only.icon == null && only.math == null && only.style == 0) {
        return """<text$attrs x="${num(cx)}" y="${num(top + lh / 2 + shift)}" text-anchor="middle">""" +
            """${esc(only.text)}</text>"""
    }
    val shared = sharedStyle(label)
    // The attributes are saved before the shared styles are added, so the math colour is taken
    // from the caller's attributes.
    val given = attrs
    var math: MathLook? = null
    attrs = textStyle(attrs, shared)
    val body = StringBuilder()
    val extra = StringBuilder()
    for (i in lines.indices) {
        val line = lines[i]
        val h = if (heights != null) heights[i] else lh
        val mid = top + h / 2
        val y = mid + shift
        // Lines holding an icon or math are laid out span by span from the left edge.
        var placed = false
        for (span in line) {
            if (span.icon == null && span.math == null) continue
            placed = true
        }
        if (placed) {
            var x = cx - label.widths[i] / 2
            for (span in line) {
                val spanMath = span.math
                if (spanMath != null) {
                    val box = """x="${num(x)}" y="${num(mid - spanMath.height / 2)}" width="${num(spanMath.width)}" """ +
                        """height="${num(spanMath.height)}""""
                    // The math look is parsed once per label, lazily, on the first math span.
                    if (math == null) math = mathLook(given)
                    extra.append(
                        if (math.halo == null) mathSvg(spanMath, box, label.size, math.attrs)
                        else """<rect $box rx="2" fill="${math.halo}"/>""",
                    )
                } else if (span.icon != null) {
                    val side = label.size * 1.1
                    val inner = icons?.invoke(span.icon) ?: ""
                    extra.append(
                        """<svg class="pele-icon" data-icon="${escText(span.icon)}" x="${num(x)}" y="${num(mid - side / 2)}" """ +
                            """width="${num(side)}" height="${num(side)}" viewBox="0 0 24 24" fill="none" stroke="currentColor" """ +
                            """stroke-width="2" stroke-linecap="round" stroke-linejoin="round">$inner</svg>""",
                    )
                } else if (span.text != "") {
                    body.append(
                        """<tspan x="${num(x)}" y="${num(y)}" text-anchor="start"${spanStyle(span.style and shared.inv())}>""" +
                            """${esc(span.text)}</tspan>""",
                    )
                }
                // Every span advances x, including empty ones and icons, so later spans stay
                // aligned to the measured widths.
                x += span.width
            }
        } else {
            for (j in line.indices) {
                val span = line[j]
                // Only the first span carries a position; the following spans flow on from it
                // within the centred <text>.
                val pos = if (j == 0) """ x="${num(cx)}" y="${num(y)}"""" else ""
                body.append("""<tspan$pos${spanStyle(span.style and shared.inv())}>${esc(span.text)}</tspan>""")
            }
            // An empty line still gets a positioned space, so it keeps its height in the output.
            if (line.isEmpty()) body.append("""<tspan x="${num(cx)}" y="${num(y)}"> </tspan>""")
        }
        top += h
    }
    // Icons and math in extra are emitted after </text>, because <svg> and <foreignObject> cannot
    // nest inside <text>.
    return """<text$attrs text-anchor="middle" xml:space="preserve">$body</text>$extra"""
}

private val RE_FILL = JsRegExp(""" fill="([^"]*)"""")
private val RE_STROKE = JsRegExp(""" stroke="([^"]*)"""")
private val RE_STYLE = JsRegExp(""" style="([^"]*)"""")
private val RE_STYLE_FILL = JsRegExp("""(?:^|;)\s*fill:([^;]*)""")
private val RE_STYLE_OPACITY = JsRegExp("""(?:^|;)\s*opacity:([^;]*)""")

/**
 * How math inside a label is painted: [attrs] carry the label's colour and opacity onto the math markup, or,
 * for a stroked (`fill="none"`) label, [halo] is the stroke colour drawn as a rect behind the math instead.
 */
private class MathLook(
    val attrs: String, val halo: String? = null
)

/** The label's fill (from its `style` or its `fill` attribute) and opacity, as applied to embedded math. */
private fun mathLook(attrs: String): MathLook {
    val style = RE_STYLE.exec(attrs)?.get(1) ?: ""
    val fill = (RE_STYLE_FILL.exec(style)?.get(1) ?: RE_FILL.exec(attrs)?.get(1) ?: "").jsTrim()
    // A stroked label has no fill to copy, so the stroke colour is drawn as a halo and the math
    // markup is left out.
    if (fill == "none") return MathLook("", halo = RE_STROKE.exec(attrs)?.get(1) ?: "none")
    val opacity = RE_STYLE_OPACITY.exec(style)?.get(1)?.jsTrim()
    return MathLook(
        (if (fill == "") "" else """ color="$fill"""") +
            (if (opacity.isNullOrEmpty()) "" else """ opacity="$opacity""""),
    )
}

/** Math markup placed over its box: an inline `<svg>`, or HTML inside a `<foreignObject>`. */
private fun mathSvg(math: MathMarkup, box: String, size: Double, attrs: String): String = when (math) {
    is MathMarkup.Svg ->
        """<svg class="pele-math" $box overflow="visible"$attrs>${math.svg}</svg>"""
    else ->
        """<foreignObject class="pele-math" $box overflow="visible"$attrs>""" +
            """<div xmlns="http://www.w3.org/1999/xhtml" style="display:flex;align-items:center;""" +
            """justify-content:center;width:100%;height:100%;font-size:${num(size)}px;line-height:normal;white-space:nowrap">""" +
            """${(math as MathMarkup.Html).html}</div></foreignObject>"""
}

/** SVG presentation attributes for a span's style bits: weight, style, family, underline, then sub/superscript. */
fun spanStyle(style: Int): String =
    (if (style and Style.Bold != 0) BOLD else "") +
        (if (style and Style.Italic != 0) ITALIC else "") +
        (if (style and Style.Mono != 0) MONO else "") +
        (if (style and Style.Underline != 0) UNDERLINE else "") +
        (if (style and Style.Sub != 0) SUB else if (style and Style.Sup != 0) SUP else "")

/** Bold, italic and monospace bits common to every non-empty text span; 0 when there is none. Icon spans are skipped. */
fun sharedStyle(label: Label): Int {
    // Start with all three bits set and AND in each span, so a bit survives only if every text
    // span has it.
    var shared = Style.Bold or Style.Italic or Style.Mono
    var any = false
    for (line in label.lines) for (span in line) if (span.icon == null && span.text != "") {
        shared = shared and span.style
        any = true
    }
    // With no text spans, nothing is shared and 0 is returned instead of 7.
    return if (any) shared else 0
}

/** The `<text>` element's [attrs] plus the [shared] styles, unless [attrs] already sets that attribute. */
fun textStyle(attrs: String, shared: Int): String =
    attrs +
        (if (shared and Style.Bold != 0 && " font-weight=\"" !in attrs) BOLD else "") +
        (if (shared and Style.Italic != 0 && " font-style=\"" !in attrs) ITALIC else "") +
        (if (shared and Style.Mono != 0 && " font-family=\"" !in attrs) MONO else "")

private const val BOLD = """ font-weight="var(--_w)""""
private const val ITALIC = """ font-style="italic""""
private const val MONO = """ font-family="var(--_fm)""""
private const val UNDERLINE = """ text-decoration="underline""""
private const val SUB = """ baseline-shift="sub" font-size="smaller""""
private const val SUP = """ baseline-shift="super" font-size="smaller""""
