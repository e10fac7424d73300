package pele.text

/**
 * Sub- and superscript text is measured at size / 1.2, so a 12-point subscript prices as 10
 * points.
 */
private const val SMALLER = 1.2

// Widths in thousandths of an em for printable ASCII 32..126 (positions 0..94),
// parsed once from the packed base-36 strings in Metrics.kt on first use.
private val regular: IntArray by lazy { unpack(REGULAR) }
private val bold: IntArray by lazy { unpack(BOLD) }

private fun unpack(packed: String): IntArray {
    val out = IntArray(95)
    for (i in 0 until 95) {
        // Each glyph takes two base-36 chars at offset i*2; "fg" parses to 556 thousandths. A
        // table shorter than 190 chars throws here on first use.
        out[i] = packed.substring(i * 2, i * 2 + 2).toInt(36)
    }
    return out
}

/** The width model: a fixed table of glyph advances for ASCII, with range rules
    for everything above it. */
val metricsMeasurer: TextMeasurer = TextMeasurer { text, size, style ->
    val mono = style and Style.Mono != 0
    // Both Sub and Sup shrink the same way; setting both still divides only once.
    val eff = if (style and (Style.Sub or Style.Sup) != 0) size / SMALLER else size
    val widths = if (style and Style.Bold != 0) bold else regular
    var units = 0.0
    for (ch in text) {
        val c = ch.code
        // Codes below 32 add nothing, so a trailing newline never widens a line.
        if (c < 32) continue // newlines, controls
        units += when {
            // ASCII is looked up only below 127, so code - 32 stays within 0..94.
            c < 127 -> if (mono) 600 else widths[c - 32]
            // The zero-width test comes before the wide test, so a low surrogate is never priced.
            isZeroWidth(c) -> 0
            isWide(c) -> if (mono) 1200 else 1000
            else -> if (mono) 600 else 580
        }
    }
    // Units are thousandths of an em: 1000 units at size 12 give 12.0.
    units * eff / 1000.0
}

/** CJK, fullwidth, Hangul: the only non-ASCII glyphs that are a full em wide. */
private fun isWide(c: Int): Boolean = c in 0x1100..0x115F || c in 0x2E80..0xA4CF ||
    c in 0xAC00..0xD7A3 || c in 0xF900..0xFAFF || c in 0xFE30..0xFE4F ||
    c in 0xFF00..0xFF60 || c in 0xFFE0..0xFFE6 || c in 0xD800..0xDBFF

/** Accents, zero-width and joining format characters: they take no advance. A
    lower surrogate is included so any surrogate pair prices once, on its high
    half, under the rule above. */
private fun isZeroWidth(c: Int): Boolean = c == 0xAD || c in 0x300..0x36F ||
    c in 0x200B..0x200F || c in 0xDC00..0xDFFF || c in 0xFE00..0xFE0F ||
    c == 0xFEFF

/** Ignores both family hints; always returns [metricsMeasurer]. */
@Suppress("UNUSED_PARAMETER")
fun defaultMeasurer(fontFamily: String? = null, monoFamily: String? = null): TextMeasurer =
    metricsMeasurer

/** No-op: the metrics measurer keeps no per-string state. */
fun forgetTextWidths() {}
