package pele.diagrams.common

import kotlin.math.floor
import pele.js.jsTrimEnd
import pele.js.toCodePointStrings
import pele.text.TextMeasurer

/** Fits [text] into [max] width: at [size] when it fits, else at a smaller size stepping down by 1
 *  from a proportional estimate to [min], else the longest prefix that fits at [min] with a
 *  trailing `…`. `null` when nothing fits. */
fun fitText(
    text: String,
    max: Double,
    size: Double,
    min: Double,
    measurer: TextMeasurer,
    style: Int = 0,
): Fitted? {
    if (text == "" || max <= 0.0) return null
    var w = measurer.width(text, size, style)
    if (w <= max) return Fitted(text, size, w)
    // Proportional guess: size 20, max 100, width 160 gives floor(12.5) = 12, then it steps down
    // by 1.
    var fs = maxOf(min, floor(size * max / w))
    while (fs >= min) {
        w = measurer.width(text, fs, style)
        if (w <= max) return Fitted(text, fs, w)
        fs -= 1.0
    }
    val chars = text.toCodePointStrings()
    var lo = 0
    // Binary search over prefix lengths for the longest one that fits at min with the ellipsis;
    // the full text is excluded since it already failed at min.
    var hi = chars.size - 1
    while (lo < hi) {
        // Rounds mid up so lo = mid always moves forward and the loop ends.
        val mid = (lo + hi + 1) shr 1
        if (measurer.width((chars.subList(0, mid).joinToString("")).jsTrimEnd() + "\u2026", min, style) <= max) lo = mid else hi = mid - 1
    }
    if (lo == 0) return null
    val out = (chars.subList(0, lo).joinToString("")).jsTrimEnd() + "\u2026"
    w = measurer.width(out, min, style)
    // Re-measured because the trimmed prefix plus ellipsis is the exact string returned.
    return if (w <= max) Fitted(out, min, w) else null
}
