/*
 * Turns an XY chart model into an SVG string, and throws if the model has no plots. It first
 * derives font sizes, the canvas size and the value range. It then reserves room for the title,
 * legend, axis titles and tick labels, and draws the plot in what remains. The value range lo/hi
 * is shared mutable state: valueMarks may widen it, so valueMarks must run before scale, px/py and
 * any bar or line is placed. The left marks are computed first because their widest label fixes
 * the left margin, and that margin decides the plot width used for the bottom marks. Bars, lines,
 * labels and legend collect in separate strings that are joined at the end in a fixed painting
 * order.
 */
package pele.diagrams.xychart

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import pele.PeleError
import pele.PeleErrorCode
import pele.PeleErrorInfo
import pele.RenderOptions
import pele.Rendered
import pele.diagrams.common.capWidth
import pele.js.jsRound
import pele.js.jsStr
import pele.svg.esc
import pele.svg.escText
import pele.svg.labelSvg
import pele.svg.num
import pele.svg.seriesColor
import pele.svg.svgDocument
import pele.text.Label
import pele.text.TextMeasurer
import pele.text.defaultMeasurer
import pele.text.layoutLabel

// XY chart geometry and the SVG document it becomes.
//
// Budgets are computed in layout space and the plot is drawn into what remains:
//   [left margin | chart | right margin] of the width, fixed `bottomSpace` below
//   the plot (x side) and `top` above it (title + a value-label headroom).

private const val TICK = 4.0
/**
 * Side of a bar series' legend square, and length of a line series' legend stroke.
 */
private const val SWATCH = 12.0
/**
 * Minimum legend row height; each row takes max(ROW, label height + 6).
 */
private const val ROW = 26.0
/**
 * Space between the plot's right edge and the legend. A third of it (8) also separates the swatch
 * from its label.
 */
private const val LEGEND_GAP = 24.0
/**
 * Bound for finite(), so every accepted value sits within ±1e300 and differences such as hi - lo
 * stay finite.
 */
private const val LIMIT = 1e300

/**
 * Shared empty fallback, so a key looked up in a missing or non-map config section yields null and
 * the caller's default applies.
 */
private val NO_RECORD: Map<*, *> = emptyMap<Any?, Any?>()
private fun record(v: Any?): Map<*, *> = v as? Map<*, *> ?: NO_RECORD
/**
 * A flag counts only when it is a real Boolean; a string such as "false" or any other type falls
 * back to def.
 */
private fun on(config: Map<*, *>, key: String, def: Boolean = true): Boolean =
    config[key] as? Boolean ?: def

// A positive configured size is rounded and clamped to [100, 4000]; anything else uses the default.
private fun dimension(v: Any?, def: Double): Double =
    if (v is Double && v > 0) jsRound(min(max(v, 100.0), 4000.0)) else def

/**
 * Null, NaN and infinities become null; anything else is clamped, so 5e305 becomes 1e300.
 */
private fun finite(v: Double?): Double? = v?.takeIf { it.isFinite() }?.coerceIn(-LIMIT, LIMIT)

/**
 * Returns 0 for an empty list.
 */
private fun widest(marks: List<Mark>): Double = marks.fold(0.0) { w, m -> max(w, m.label.width) }

/**
 * Places a label by its `text-anchor`; a single unstyled span is written
 * as a plain `<text>`.
 */
private fun aligned(label: Label, x: Double, y: Double, anchor: String): String {
    // Non-null only when the label has exactly one line. The fast path further needs that line to
    // be a single span with no icon and style 0, and nudges the baseline down by 0.35 of the font
    // size.
    val one = label.lines.singleOrNull()
    // labelSvg places by centre, so "start" and "end" shift x by half the label width to keep the
    // same anchored edge.
    return if (one != null && one.size == 1 && one[0].icon == null && one[0].style == 0)
        "<text x=\"" + num(x) + "\" y=\"" + num(y + label.size * .35) +
            "\" text-anchor=\"" + anchor + "\">" + esc(one[0].text) + "</text>"
    else labelSvg(
        label,
        x + if (anchor == "start") label.width / 2 else if (anchor == "end") -label.width / 2 else 0.0, y, "",
    )
}

fun renderXyChart(model: XyChartModel, config: Map<String, Any?>, options: RenderOptions): Rendered {
    if (model.plots.isEmpty()) throw PeleError(
        "No Plot to render, please provide a plot with some data",
        PeleErrorCode.SEMANTIC, PeleErrorInfo("xychart"),
    )
    // Chart settings live under "xyChart"; a missing or non-map value behaves as an empty section.
    val chart = record(config["xyChart"])
    val size = options.fontSize ?: 16.0
    // With the default 16 px font, small is 14 and tiny is 12.
    val small = jsRound(size * .875)
    val tiny = jsRound(size * .75)
    val ts = options.measurer ?: defaultMeasurer(options.fontFamily, options.fontFamilyMono)
    val pad = options.padding ?: 8.0
    // For example, 50 becomes 100, 5000 becomes 4000, and -3 or a non-Double value gives 700.
    val requestedWidth = dimension(chart["width"], 700.0)
    val width = capWidth(options, requestedWidth, 240.0)
    // Height follows any narrowing of the width but never below 60%: if 350 of 700 comes back, the
    // factor is max(.6, .5) and height 500 becomes 300.
    val height = jsRound(dimension(chart["height"], 500.0) * max(.6, width / requestedWidth))
    // The model's own orientation takes precedence over the config setting.
    val horizontal = (model.orientation ?: chart["chartOrientation"]) == "horizontal"
    val dataLabels = on(chart, "showDataLabel", false)
    val x = model.xAxis
    val plots = model.plots

    // Lays out a label with the chart's measurer.
    fun text(t: String?, s: Double, w: Double) = layoutLabel(t, false, ts, s, w)
    // Heights of a one-line sample, used as the row heights of tick labels and of labels drawn
    // over data.
    val lineHeight = text("0", small, 4000.0).height
    val tinyHeight = text("0", tiny, 4000.0).height

    val title = layoutLabel(if (on(chart, "showTitle")) model.title else null, false, ts, size, width - 2 * pad, 1)
    // Adds 12 below a title that has height; otherwise reserves nothing.
    val titleHeight = if (title.height > 0) title.height + 12 else 0.0

    // One legend entry per titled plot.
    val legend = mutableListOf<LegendEntry>()
    var legendWidth = 0.0
    // Untitled plots get no entry, but the entry keeps the plot's index so its colour matches the
    // series colour.
    if (on(chart, "showLegend")) for ((i, p) in plots.withIndex()) {
        if (p.title.isEmpty()) continue
        val label = text(p.title, small, width * .3); legend += LegendEntry(i, label)
        // Room for label, swatch and the 8 px between them.
        legendWidth = max(legendWidth, label.width + SWATCH + LEGEND_GAP / 3)
    }
    // Reserved width includes the gap to the plot, or nothing when no entry exists.
    val legendWidth2 = if (legend.isNotEmpty()) legendWidth + LEGEND_GAP else 0.0
    // The bar count splits each slot among bar series and forces the range to include zero.
    val bars = plots.count { it.type == "bar" }

    // Value range: the configured y range when fully set, otherwise the extent of the data.
    var lo = finite(model.yAxis.min) ?: Double.POSITIVE_INFINITY
    var hi = finite(model.yAxis.max) ?: Double.NEGATIVE_INFINITY
    // The configured range is used only when it is flagged as set, both ends are finite and they
    // differ; otherwise the data extent is used.
    val ySet = model.hasSetYAxis && lo.isFinite() && hi.isFinite() && lo != hi
    if (!ySet) {
        lo = Double.POSITIVE_INFINITY; hi = Double.NEGATIVE_INFINITY
        for (p in plots) for ((_, v2) in p.data) finite(v2)?.let { if (it < lo) lo = it; if (it > hi) hi = it }
        // No finite data at all leaves lo > hi, which becomes the empty range 0..0.
        if (lo > hi) { lo = 0.0; hi = 0.0 }
        if (bars > 0) { lo = min(lo, 0.0); hi = max(hi, 0.0) } // anchor the bars' base
        // A flat range is widened: 0..0 becomes 0..1, 5..5 becomes 2.5..7.5, and -4..-4 becomes
        // -6..-2.
        if (lo == hi) if (lo == 0.0) hi = 1.0 else { lo -= abs(lo) / 2; hi += abs(hi) / 2 }
    }

    // Target tick count is floor(length / sizeStep) clamped to [2, 10], e.g. 300 px / 56 gives 5.
    // When the range is not configured, it replaces lo and hi via tickIndex/tickValue; the 1e-9
    // nudges keep a near-whole index from rounding one step too far. Marks are positions in [0, 1]
    // of the final range.
    fun valueMarks(length: Double, sizeStep: Double): List<Mark> {
        val step = tickStep(abs(hi - lo), max(2.0, min(10.0, floor(length / sizeStep))))
        if (!ySet) {
            lo = tickValue(step, floor(tickIndex(step, lo) + 1e-9))
            hi = tickValue(step, ceil(tickIndex(step, hi) - 1e-9))
        }
        return ticksBetween(min(lo, hi), max(lo, hi), step).map { v ->
            Mark((v - lo) / (hi - lo), text(jsStr(v), small, 4000.0))
        }
    }

    // A band axis has as many slots as categories, otherwise the longest plot sets the count; the
    // minimum is 1.
    var categories = 1.0
    if (x is BandAxis) categories = max(x.categories.size.toDouble(), 1.0)
    else for (p in plots) categories = max(categories, p.data.size.toDouble())
    val step = 1 / categories
    // band insets centres in the slots
    val positions = if (x is BandAxis || bars > 0) step / 2 else 0.0
    val x0 = finite(if (x is LinearAxis) x.min else null)
    val x1 = finite(if (x is LinearAxis) x.max else null)
    // A linear x range is usable only when both ends are finite and distinct.
    val xSet = x0 != null && x1 != null && x0 != x1
    // Band points sit in slot centres. Other points spread evenly across the inset range: with
    // bars and 4 slots (inset .125), 4 points land at .125, .375, .625, .875. A lone point goes to
    // 0 when the x range is set, else to the middle.
    fun place(i: Int, n: Int): Double = when {
        x is BandAxis -> (i + .5) * step
        else -> positions + (if (n > 1) i.toDouble() / (n - 1) else if (xSet) 0.0 else .5) * (1 - 2 * positions)
    }

    // On horizontal charts the category axis is on the left and the value axis at the bottom.
    val xConfig = record(chart["xAxis"])
    val yConfig = record(chart["yAxis"])
    // The config sections follow the screen side, not the data axis, so horizontal charts swap
    // them.
    val leftConfig = if (horizontal) xConfig else yConfig
    val bottomConfig = if (horizontal) yConfig else xConfig
    // The left title is drawn rotated, so it wraps at 80% of the height.
    val yLabel = text(
        if (on(leftConfig, "showTitle")) if (horizontal) x.title else model.yAxis.title else null,
        small, height * .8,
    )
    val xLabel = text(
        if (on(bottomConfig, "showTitle")) if (horizontal) model.yAxis.title else x.title else null,
        small, width * .8,
    )
    val leftTickLength = if (on(leftConfig, "showTick")) TICK else 0.0
    val tickLength = if (on(bottomConfig, "showTick")) TICK else 0.0
    val leftLabels = on(leftConfig, "showLabel")
    val labels = on(bottomConfig, "showLabel")

    // Before margins are known, a vertical chart's category label width is estimated from the slot
    // width, never under 48. For 700 wide, pad 8, no legend and 4 categories: (700 - 16 - 64) *
    // .25 - 8 = 147.
    val maxLabel = if (horizontal) width * .3 else max(48.0, (width - 2 * pad - 64 - legendWidth2) * step - TICK * 2)
    val categoryLabels = if (x is BandAxis && on(xConfig, "showLabel"))
        x.categories.map { text(it, small, maxLabel) } else emptyList()
    val widestCategory = categoryLabels.fold(0.0) { w, label -> max(w, label.width) }
    val tallestCategory = categoryLabels.fold(0.0) { h, label -> max(h, label.height) }

    // Category-axis marks, thinned so that labels don't overlap.
    fun categoryMarks(length: Double): List<Mark> {
        val marks = mutableListOf<Mark>()
        if (x is BandAxis) {
            // This width shadows the chart width; it is the space one category label needs along
            // the axis. every = ceil(need / slot px), so a need of 90 px with 50 px slots labels
            // every second category.
            val width = if (categoryLabels.isEmpty()) TICK * 2 else if (horizontal) tallestCategory else widestCategory + TICK * 3
            val every = max(1.0, ceil(width / (step * length)))
            var i = 0.0
            while (i < x.categories.size) {
                // categoryLabels is empty when labels are hidden, so each mark gets an empty label
                // instead.
                marks += Mark((i + .5) * step, categoryLabels.getOrElse(i.toInt()) { text(null, small, 0.0) })
                i += every
            }
        } else if (xSet) {
            // Linear x ticks target one per 32 px on a vertical (left) axis or 80 px on a
            // horizontal one, and are placed with the same inset mapping as place().
            val step = tickStep(abs(x1!! - x0!!), max(2.0, min(10.0, floor(length / (if (horizontal) 32 else 80)))))
            for (v in ticksBetween(min(x0!!, x1!!), max(x0!!, x1!!), step)) {
                val at = positions + (v - x0!!) / (x1!! - x0!!) * (1 - 2 * positions)
                marks += Mark(at, text(jsStr(v), small, 4000.0))
            }
        } else if (x0 != null) marks += Mark(.5, text(jsStr(x0), small, 4000.0))
        return marks
    }

    // Widest point annotation, and widest bar value label (measured only for horizontal bar charts
    // with data labels); both decide outside space.
    var pointWidth = 0.0
    var dataWidth = 0.0
    for (p in plots) {
        for (label in p.pointLabels ?: emptyList()) pointWidth = max(pointWidth, ts.width(label, tiny, 0))
        if (dataLabels && horizontal && p.type == "bar")
            for ((_, raw) in p.data) dataWidth = max(dataWidth, ts.width(finite(raw)?.let(::jsStr) ?: "", tiny, 0))
    }
    val labelHeight = if (!labels) 0.0
        else if (!horizontal && x is BandAxis) tallestCategory else lineHeight
    // Bottom space stacks tick, label row and axis title, each with a 4 px gap when present.
    val bottomSpace = tickLength + (if (labelHeight > 0) labelHeight + 4 else 0.0) +
        (if (xLabel.height > 0) xLabel.height + 4 else 0.0)
    // Headroom above the plot for labels drawn over points and bars.
    val top = pad + titleHeight + if (horizontal) 0.0
        else if (pointWidth > 0 || dataLabels) tinyHeight + 4
        else if (leftLabels) lineHeight / 2 else 0.0
    // Plot height is kept at least 1 so later divisions and scales stay defined.
    val height2 = max(1.0, height - pad - bottomSpace - top)
    val bottom = top + height2

    // Left marks first: their widest label sets the left margin.
    val verticalMarks = if (horizontal) categoryMarks(height2) else valueMarks(height2, 56.0)
    // leftLabelWidth is the widest left mark label.
    val leftLabelWidth = if (leftLabels) widest(verticalMarks) else 0.0
    // Left margin stacks rotated title + 6, widest mark label + 6, and the tick length.
    val left = pad + (if (yLabel.height > 0) yLabel.height + 6 else 0.0) +
        (if (leftLabelWidth > 0) leftLabelWidth + 6 else 0.0) + leftTickLength

    // Room to the right of a horizontal chart for labels beside the bars and points.
    val outsideWidth = max(if (pointWidth > 0) pointWidth + 12 else 0.0,
        if (dataWidth > 0) dataWidth + 8 else 0.0)
    // Only horizontal charts reserve right space, capped at a quarter of the width.
    val right = if (horizontal) min(width * .25, outsideWidth) else 0.0
    // Plot width is kept at least 1.
    var width2 = max(1.0, width - pad - left - legendWidth2 - right)
    val horizontalMarks = if (horizontal) valueMarks(width2, 80.0) else categoryMarks(width2)
    // The overflow check runs only when nothing (legend or outside labels) sits to the right.
    if (labels && legendWidth2 + right == 0.0) {
        // since labels are centred, shrink the plot so the last one doesn't overflow on the right
        var width3 = 0.0
        // Overflow past the plot's right edge: a mark at 1.0 with a 40 px label overflows by 20,
        // so the plot shrinks by 20.
        for (mark in horizontalMarks) width3 = max(width3, mark.at * width2 + mark.label.width / 2 - width2)
        width2 = max(1.0, width2 - width3)
    }
    val right2 = left + width2

    // c is the category fraction and v the value fraction; horizontal charts swap which one runs
    // along x.
    fun px(c: Double, v: Double): Double = if (horizontal) left + v * width2 else left + c * width2
    // Vertical charts invert the value so 0 sits at the bottom.
    fun py(c: Double, v: Double): Double = if (horizontal) top + c * height2 else bottom - v * height2

    // scale uses lo/hi after valueMarks has settled them; clamp keeps fractions within the plot.
    fun scale(v: Double): Double = (v - lo) / (hi - lo)
    fun clamp(v: Double): Double = min(max(v, 0.0), 1.0)
    // Rule across the plot at value fraction v, used for grid lines and the zero line.
    fun rule(v: Double): String = if (horizontal)
        "M" + num(px(0.0, v)) + "," + num(top) + "V" + num(bottom)
    else "M" + num(left) + "," + num(py(0.0, v)) + "H" + num(right2)

    var grid = ""
    // Grid lines follow the value marks only.
    for (m in if (horizontal) horizontalMarks else verticalMarks) grid += rule(m.at)
    var axes = ""
    var labelOut = ""
    if (on(leftConfig, "showAxisLine")) axes += "M" + num(left) + "," + num(top) + "V" + num(bottom)
    if (on(bottomConfig, "showAxisLine")) axes += "M" + num(left) + "," + num(bottom) + "H" + num(right2)
    for (m in verticalMarks) {
        val y = if (horizontal) top + m.at * height2 else bottom - m.at * height2
        // Ticks point outward, left of the axis.
        if (leftTickLength != 0.0) axes += "M" + num(left) + "," + num(y) + "h" + jsStr(-leftTickLength)
        // Left labels end 6 px before the tick.
        if (leftLabels) labelOut += aligned(m.label, left - leftTickLength - 6, y, "end")
    }
    for (m in horizontalMarks) {
        val xx = left + m.at * width2
        if (tickLength != 0.0) axes += "M" + num(xx) + "," + num(bottom) + "v" + jsStr(tickLength)
        // Bottom labels are centred half a label height below tick + 4.
        if (labels) labelOut += aligned(m.label, xx, bottom + tickLength + 4 + m.label.height / 2, "middle")
    }

    // Bars grow from the zero line, clamped into the plot; the zero line is drawn when inside.
    val slot = (if (horizontal) height2 else width2) * step
    // Bars share 70% of a slot: a 100 px slot with 2 bar series gives 35 px each, and a gap of
    // min(2, 7) = 2.
    val widthBar = slot * .7 / max(bars, 1)
    val gap = if (bars > 1) min(2.0, widthBar * .2) else 0.0
    // Zero's fraction in the range, clamped: lo -10, hi 30 gives .25. The zero line is drawn only
    // strictly inside the plot.
    val axisClamp = clamp(scale(0.0))
    if (bars > 0 && axisClamp > 0 && axisClamp < 1) axes += rule(axisClamp)

    var barOut = ""
    var lineOut = ""
    var labelsOut = ""
    var pointLabels = ""
    var barIndex = 0

    for ((series, p) in plots.withIndex()) {
        val color = seriesColor(series)
        // Titled series are tagged with their escaped title.
        val tag = if (p.title.isNotEmpty()) " data-id=\"" + escText(p.title) + "\"" else ""

        // A band chart ignores values beyond the category count.
        val n = if (x is BandAxis) p.data.size.coerceAtMost(categories.toInt())
            else p.data.size

        when (p.type) {
            "bar" -> {
                // Centres the bar series around the slot centre: with 2 series, 35 px bars and gap
                // 2, the first spans -34..-1 and the second 1..34.
                val offset = (barIndex++ - (bars - 1) / 2.0) * widthBar - (widthBar - gap) / 2
                var rects = ""
                for (i in 0 until n) {
                    // Non-finite values leave an empty slot but still advance the index.
                    val value = finite(p.data[i].second) ?: continue
                    val c = place(i, n)
                    val v = clamp(scale(value))
                    // A bar spans from zero to its value in either direction: zero at .25 and
                    // value .1 spans .1..25.
                    val location = min(axisClamp, v)
                    val size = max(axisClamp, v)
                    val x0 = if (horizontal) px(c, location) else px(c, 0.0) + offset
                    val y0 = if (horizontal) py(c, 0.0) + offset else py(c, size)
                    // x1 and y1 here are width and height, not end coordinates.
                    val x1 = if (horizontal) (size - location) * width2 else widthBar - gap
                    val y1 = if (horizontal) widthBar - gap else (size - location) * height2
                    rects += "<rect x=\"" + num(x0) + "\" y=\"" + num(y0) + "\" width=\"" + num(x1) +
                        "\" height=\"" + num(y1) + "\"/>"
                    if (dataLabels) {
                        // The value sits just beyond the bar's end, skipped when it doesn't fit.
                        val s = jsStr(value)
                        val w = ts.width(s, tiny, 0)
                        var anchor = "middle"
                        var dx = x0 + x1 / 2
                        var dy = y0 + y1 / 2
                        // above is +1 for bars at or over zero, -1 for those below, and flips the
                        // label side.
                        val above = if (v >= axisClamp) 1 else -1
                        if (horizontal) {
                            // A horizontal bar thinner than the tiny font gets no label; its rect
                            // is already added.
                            if (y1 < tiny) continue
                            anchor = if (above > 0) "start" else "end"
                            dx = (if (above > 0) x0 + x1 else x0) + above * (TICK + 2)
                        } else if (w + 2 > slot / bars) continue
                        else dy = (if (above > 0) y0 else y0 + y1) - above * (tinyHeight / 2 + 2)
                        labelsOut += "<text x=\"" + num(dx) + "\" y=\"" +
                            num(dy + tiny * .35) + "\" text-anchor=\"" + anchor + "\">" + s + "</text>"
                    }
                }
                // Bars of one series share a fill via their group.
                barOut += "<g class=\"pele-series pele-bars\"" + tag + " fill=\"" + color + "\">" +
                    rects + "</g>"
            }
            else -> {
                // Lines are clipped to the plot; dots are drawn when a slot is at least 12 wide.
                var shape = ""
                // pv NaN means no previous point, so a null value breaks the line into a new
                // subpath.
                var dots = ""
                // drawn tells whether the previous point was inside, i.e. whether the path already
                // ends where the next segment starts.
                var drawn = false
                var pc = 0.0
                var pv = Double.NaN
                for (i in 0 until n) {
                    val raw = finite(p.data[i].second)
                    if (raw == null) { pv = Double.NaN; continue }
                    val c = place(i, n)
                    val v = scale(raw)
                    // inside tests the unclamped fraction; out-of-range points get no dot or
                    // label.
                    val inside = v in 0.0..1.0
                    if (pv.isNaN()) {
                        // A first point outside only sets the state; the next clipped segment
                        // starts with its own M.
                        if (inside) shape += "M" + num(px(c, v)) + "," + num(py(c, v))
                        drawn = inside
                    } else {
                        // clip the segment to the visible value range [0, 1]
                        val dc = c - pc
                        val dv = v - pv
                        var t0 = 0.0
                        var t1 = 1.0
                        if (dv != 0.0) {
                            // a and b are the segment parameters where the value crosses 0 and 1.
                            // With pv .5 and v 1.5: a = -.5, b = .5, so t0 = 0 and t1 = .5, and
                            // the segment stops at the top edge.
                            val a = (-pv) / dv
                            val b = (1 - pv) / dv
                            t0 = max(t0, min(a, b))
                            t1 = min(t1, max(a, b))
                        } else if (!inside) t0 = 2.0
                        if (t0 <= t1) {
                            val x0 = pc + dc * t0
                            val y0 = pv + dv * t0
                            val x1 = pc + dc * t1
                            val y1 = pv + dv * t1
                            // A move is needed when the path doesn't already end at the clipped
                            // start.
                            if (!drawn || t0 > 0) shape += "M" + num(px(x0, y0)) + "," + num(py(x0, y0))
                            shape += "L" + num(px(x1, y1)) + "," + num(py(x1, y1))
                        }
                        drawn = inside
                    }
                    pc = c
                    pv = v
                    if (inside) {
                        val ox = px(c, v)
                        val oy = py(c, v)
                        // Dots appear only when a slot is at least 12 px.
                        if (slot >= 12.0) dots += "<circle cx=\"" + num(ox) + "\" cy=\"" +
                            num(oy) + "\" r=\"3\"/>"
                        // Annotation for point i, empty when absent.
                        val annotation = text(p.pointLabels?.getOrNull(i), tiny, 4000.0)
                        // Horizontal charts put it right of the point; vertical ones above it,
                        // shifting x so the label stays between left and right2.
                        if (annotation.height > 0.0) pointLabels += if (horizontal) aligned(annotation, ox + TICK * 2.5, oy, "start") else
                                aligned(annotation, max(min(ox, right2 - annotation.width / 2), left + annotation.width / 2),
                                    oy - TICK * 1.5 - annotation.height / 2, "middle")
                    }
                }
                // The path is omitted when no segment was inside; dots still go in the group.
                lineOut += "<g class=\"pele-series pele-line\"" + tag + " fill=\"" + color + "\">" +
                    (if (shape.isNotEmpty()) "<path d=\"" + shape + "\" fill=\"none\" stroke=\"" + color +
                        "\" stroke-width=\"2\" stroke-linecap=\"round\" stroke-linejoin=\"round\"/>"
                    else "") + dots + "</g>"
            }
        }
    }

    var titles = ""
    // Left title rotated -90° about its centre, midway down the plot.
    if (yLabel.height > 0) titles += "<g transform=\"translate(" + num(pad + yLabel.height / 2) +
        "," + num(top + height2 / 2) + ") rotate(-90)\">" + labelSvg(yLabel, 0.0, 0.0, "") + "</g>"
    titles += labelSvg(xLabel, left + width2 / 2, height - pad - xLabel.height / 2, "")

    var legendOut = ""
    var legendHeight = 0.0
    // Total legend height, used to centre the legend vertically beside the plot.
    for (entry in legend) legendHeight += max(ROW, entry.label.height + 6)
    var legendY = top + max(0.0, (height2 - legendHeight) / 2)
    val legendX = right2 + right + LEGEND_GAP
    for (entry in legend) {
        val index = entry.index
        val label = entry.label
        val legendRow = max(ROW, label.height + 6)
        // Rows that would pass the canvas bottom are dropped, along with all later ones.
        if (legendY + legendRow > height) break
        val wrapped = legendY + legendRow / 2
        val color = seriesColor(index)
        // Bar series get a square swatch, other types a short stroke.
        legendOut += "<g class=\"pele-legend-item\" data-id=\"" + escText(plots[index].title) + "\">" +
            (if (plots[index].type == "bar")
                "<rect x=\"" + num(legendX) + "\" y=\"" + num(wrapped - SWATCH / 2) + "\" width=\"" +
                    jsStr(SWATCH) + "\" height=\"" + jsStr(SWATCH) + "\" rx=\"2\" fill=\"" + color + "\"/>"
            else "<path d=\"M" + num(legendX) + "," + num(wrapped) + "h" + jsStr(SWATCH) + "\" stroke=\"" +
                color + "\" stroke-width=\"2\" stroke-linecap=\"round\"/>") +
            labelSvg(label, legendX + SWATCH + 8 + label.width / 2, wrapped, "") + "</g>"
        legendY += legendRow
    }
    // Later content paints over earlier: grid under plots, bars under lines, axes over both, then
    // labels, titles and legend on top.
    var content = labelSvg(title, width / 2, pad + title.height / 2, " class=\"pele-title\" font-weight=\"var(--_tw)\"")
    if (grid.isNotEmpty()) content += "<path class=\"pele-grid\" d=\"" + grid + "\" stroke=\"var(--_a)\"/>"
    content += "<g class=\"pele-plot\">" + barOut + lineOut + "</g>"
    if (axes.isNotEmpty()) content += "<path class=\"pele-axis\" d=\"" + axes + "\" fill=\"none\" stroke=\"var(--_b)\"/>"
    if (labelOut.isNotEmpty()) content += "<g class=\"pele-axis-labels\" font-size=\"" + jsStr(small) + "\" fill=\"var(--_m)\">" +
        labelOut + "</g>"
    if (titles.isNotEmpty()) content += "<g class=\"pele-axis-titles\" font-size=\"" + jsStr(small) + "\">" + titles + "</g>"
    if (labelsOut.isNotEmpty()) content += "<g class=\"pele-data-labels\" font-size=\"" + jsStr(tiny) + "\">" + labelsOut + "</g>"
    if (pointLabels.isNotEmpty()) content += "<g class=\"pele-point-labels\" font-size=\"" + jsStr(tiny) + "\">" + pointLabels + "</g>"
    if (legendOut.isNotEmpty()) content += "<g class=\"pele-legend\" font-size=\"" + jsStr(small) + "\">" + legendOut + "</g>"

    return Rendered(
        svgDocument("xychart", width, height, size, options, model, content),
        width, height, mutableListOf(),
    )
}
