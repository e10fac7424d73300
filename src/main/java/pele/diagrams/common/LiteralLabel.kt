package pele.diagrams.common

import kotlin.math.max
import pele.js.JsRegExp
import pele.js.jsRound
import pele.js.jsSplit
import pele.js.jsTrimEnd
import pele.js.toCodePointStrings
import pele.svg.esc
import pele.svg.labelSvg
import pele.svg.num
import pele.svg.sharedStyle
import pele.svg.spanStyle
import pele.svg.textStyle
import pele.text.Label
import pele.text.Span
import pele.text.TextMeasurer
import pele.text.withHeights

/** `\s` — a single whitespace code point. */
private val SPACE = JsRegExp("\\s")

/**
 * Per newline-delimited line, pack the longest run of code points that fits
 * [room] (a doubling search followed by a binary search), then pull the cut back
 * to the last whitespace in the run, if any, so a word is not split. Blank lines
 * are kept; an empty [text] gives no lines. Returns the [Label] with per-line
 * widths and the wrapped block's size.
 */
fun literalLabel(text: String, measurer: TextMeasurer, size: Double, room: Double, style: Int = 0): Label {
    val lines = ArrayList<String>()
    for (raw in jsSplit(text, "\n")) {
        val chars = toCodePointStrings(raw)
        // A blank line still takes a row; the loop below adds nothing for it.
        if (chars.isEmpty()) lines.add("")
        var from = 0
        while (from < chars.size) {
            val fits = { take: Int ->
                val slice = chars.subList(from, minOf(chars.size, from + take)).joinToString("")
                measurer.width(slice, size, style) <= room
            }
            var hi = 1
            // The doubling search stops at the first width that fails or at the rest of the line,
            // so [hi] bounds the largest take that fits.
            while (hi < chars.size - from && fits(hi)) hi = minOf(chars.size - from, hi * 2)
            // The search starts at one code point, so a single glyph wider than [room] is still
            // taken and the loop always progresses.
            var lo = 1
            while (lo < hi) {
                // Rounding the midpoint up lets `lo = mid` always advance; with lo=1 and hi=2, mid
                // is 2.
                val mid = kotlin.math.ceil((lo + hi) / 2.0).toInt()
                if (fits(mid)) lo = mid else hi = mid - 1
            }
            var take = lo
            val wraps = from + take < chars.size
            // The cut is pulled back only when a cut after position 1 lands on whitespace; with
            // none, the word is split at [take].
            if (wraps && !SPACE.test(chars[from + take])) {
                for (back in take - 1 downTo 1) {
                    if (SPACE.test(chars[from + back])) {
                        take = back + 1
                        break
                    }
                }
            }
            val slice = chars.subList(from, minOf(chars.size, from + take)).joinToString("")
            // A slice that is all whitespace would trim to "", so the untrimmed slice is kept
            // instead.
            lines.add(if (wraps) jsTrimEnd(slice).ifEmpty { slice } else slice)
            from += take
            // Leading whitespace on the next wrapped line is dropped.
            if (wraps) while (from < chars.size && SPACE.test(chars[from])) from += 1
        }
    }
    // splitting "" yields one blank line, which is cleared so an empty text gives zero lines and
    // zero height.
    if (text == "") lines.clear()
    val widths = lines.map { measurer.width(it, size, style) }
    var width = 0.0
    for (w in widths) width = max(width, w)
    // The line height is 1.5 times [size], rounded; size 14 gives 21.
    val lineHeight = jsRound(size * 1.5)
    return Label(
        lines = lines.mapIndexed { i, s -> mutableListOf(Span(s, style, width = widths[i])) },
        widths = widths,
        width = width,
        height = lines.size * lineHeight,
        size = size,
        lineHeight = lineHeight,
    )
}

/**
 * Break the lines of [label] wider than [room] into sub-lines, packing the code
 * points of text spans and whole icon/math spans greedily by measured width;
 * lines that already fit are kept as they are. A no-op when the label already
 * fits.
 */
fun breakLabel(label: Label, measurer: TextMeasurer, room: Double): Label {
    if (label.width <= room) return label
    val lines = ArrayList<List<Span>>()
    val widths = ArrayList<Double>()
    for (i in label.lines.indices) {
        if (label.widths[i] <= room) {
            lines.add(label.lines[i])
            widths.add(label.widths[i])
            continue
        }
        var current = ArrayList<Span>()
        var lineWidth = 0.0
        fun flush() {
            lines.add(current)
            widths.add(lineWidth)
            current = ArrayList()
            lineWidth = 0.0
        }
        for (span in label.lines[i]) {
            if (span.icon != null || span.math != null) {
                // An icon or math span is never split; it moves to a fresh line unless the line is
                // empty, so it may overflow alone.
                if (current.isNotEmpty() && lineWidth + span.width > room) flush()
                current.add(span)
                lineWidth += span.width
                continue
            }
            for (c in toCodePointStrings(span.text)) {
                val last = current.lastOrNull()
                val joins = last != null && last.icon == null && last.math == null && last.style == span.style
                val merged = if (joins) last!!.text + c else c
                val width = measurer.width(merged, label.size, span.style)
                val prior = if (joins) last!!.width else 0.0
                // The merged text is measured as a whole, so the increment captures kerning with
                // the previous code point; [added] is that difference.
                var added = width - prior
                if (current.isNotEmpty() && lineWidth + added > room) {
                    flush()
                    // After a flush the new line starts empty, so the code point's own width
                    // replaces the merged increment.
                    added = measurer.width(c, label.size, span.style)
                }
                val nLast = current.lastOrNull()
                if (nLast != null && nLast.icon == null && nLast.math == null && nLast.style == span.style) {
                    nLast.text += c
                    nLast.width += added
                } else {
                    current.add(Span(c, span.style, width = added))
                }
                lineWidth += added
            }
        }
        // An originally empty line is flushed so that its row is kept.
        if (current.isNotEmpty() || label.lines[i].isEmpty()) flush()
    }
    var maxWidth = 0.0
    for (w in widths) maxWidth = max(maxWidth, w)
    val broken = label.copy(
        lines = lines,
        widths = widths,
        width = maxWidth,
        height = lines.size * label.lineHeight,
    )
    // Heights are recomputed only when the input label carried them.
    return if (label.heights != null) withHeights(broken) else broken
}

/**
 * The markup of [label] left-aligned at [x] from [top], one `<text>` per line;
 * a span's style beyond the one shared by the block (`sharedStyle`) goes in its
 * own `<tspan>`. A line holding an icon is drawn centred on its width through
 * [labelSvg]. Lines with no text emit nothing but keep their row.
 */
fun leftLabelSvg(label: Label, x: Double, top: Double, attrs: String): String {
    val shared = sharedStyle(label)
    val style = "<text" + textStyle(attrs, shared)
    var lines = ""
    for (i in label.lines.indices) {
        val spans = label.lines[i]
        // [y] is the centre of row i; the text baseline sits 0.35 of [size] below it.
        val y = top + (i + 0.5) * label.lineHeight
        if (spans.any { it.icon != null }) {
            val lw = label.widths[i]
            // [labelSvg] centres its content, so passing the centre x keeps the line left-aligned
            // at [x].
            lines += labelSvg(label.copy(lines = listOf(spans), widths = listOf(lw), width = lw, height = label.lineHeight), x + lw / 2.0, y, attrs)
            continue
        }
        var content = ""
        for (span in spans) {
            // Only the style bits not already in the shared style go on the `<tspan>`.
            val spanStyle = spanStyle(span.style and shared.inv())
            content += if (spanStyle.isEmpty()) esc(span.text) else "<tspan$spanStyle>${esc(span.text)}</tspan>"
        }
        if (content.isEmpty()) continue
        val baseline = y + label.size * 0.35
        lines += "$style x=\"${num(x)}\" y=\"${num(baseline)}\" text-anchor=\"start\" xml:space=\"preserve\">$content</text>"
    }
    return lines
}
