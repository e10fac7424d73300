/*
 * Lays out and emits an SVG pie or donut chart. renderPie passes a width to draw, which halves it
 * into the outer radius. draw then reads the pie options, turns each section into a fraction,
 * decides which percent labels go outside, and sizes the canvas around pie, legend and title. It
 * then writes the slices, labels and legend swatches and wraps them with svgDocument. slice and
 * point build path data centred on the pie, with angle zero at the top and angles increasing
 * clockwise; Placed records outside labels so later ones can be moved clear of earlier ones.
 */
package pele.diagrams.pie

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin
import pele.RenderOptions
import pele.Rendered
import pele.diagrams.common.fitWidth
import pele.diagrams.common.titleRoom
import pele.js.jsRound
import pele.js.jsString
import pele.js.jsStr
import pele.js.toFixed
import pele.svg.escText
import pele.svg.labelSvg
import pele.svg.num
import pele.svg.seriesColor
import pele.svg.svgDocument
import pele.text.defaultMeasurer
import pele.text.layoutLabel

private const val RADIUS = 120.0
private const val SWATCH = 12
private const val ROW = 26.0
private const val GAP = 32.0
private const val OUTSIDE = 28.0

/** Reads a key from the `pie` section of the config. */
private fun option(config: Map<String, Any?>, key: String): Any? =
    (config["pie"] as? Map<*, *>)?.get(key)

/**
 * Converts an angle in radians, measured clockwise from the top, into x,y; for angle PI/2 and
 * radius 10 this gives about (10, 0).
 */
private fun point(angle: Double, radius: Double): String =
    num(sin(angle) * radius) + "," + num(-cos(angle) * radius)

/** One pie/donut slice as an SVG arc path; a full turn is drawn as one or two closed rings. */
private fun slice(start: Double, end: Double, outer: Double, inner: Double): String {
    // Draws a full circle as two half-circle arcs, top to bottom and back, because one SVG arc
    // cannot start and end at the same point; sweep 1 runs clockwise and 0 counter-clockwise.
    fun ring(r: Double, sweep: Int): String =
        "M0," + num(-r) + "A" + num(r) + "," + num(r) + " 0 1 " + sweep + " 0," +
            num(r) + "A" + num(r) + "," + num(r) + " 0 1 " + sweep + " 0," + num(-r) + "Z"
    // A slice of a full turn (with a 1e-9 tolerance for summed floats) uses rings. The inner ring
    // is wound the opposite way, so under SVG's default nonzero fill rule the hole stays empty.
    if (end - start >= 2 * PI - 1e-9) {
        return ring(outer, 1) + if (inner > 0) ring(inner, 0) else ""
    }
    // Large-arc flag is set past half a turn; a 0.6 fraction spans 1.2π, so it gets 1.
    val large = if (end - start > PI) 1 else 0
    // Without a hole the path runs from the centre to the outer start and along the arc. With a
    // hole it runs clockwise along the outer arc, steps in to the inner radius, and returns
    // counter-clockwise.
    return if (inner <= 0) {
        "M0,0L" + point(start, outer) + "A" + num(outer) + "," + num(outer) + " 0 " +
            large + " 1 " + point(end, outer) + "Z"
    } else {
        "M" + point(start, outer) + "A" + num(outer) + "," + num(outer) + " 0 " + large +
            " 1 " + point(end, outer) + "L" + point(end, inner) + "A" + num(inner) + "," +
            num(inner) + " 0 " + large + " 0 " + point(start, inner) + "Z"
    }
}

/**
 * Renders a pie or donut chart: slices, percent labels placed by textPosition, and a
 * legend with a color swatch per section.
 */
fun renderPie(model: PieModel, config: Map<String, Any?>, options: RenderOptions): Rendered =
    fitWidth(options, natural = 240.0, least = 140.0) { width, tight ->
        draw(model, config, options, width / 2, tight)
    }

/** One layout pass at the given outer radius. */
private fun draw(model: PieModel, config: Map<String, Any?>, options: RenderOptions, radius: Double, tight: Boolean): Rendered {
    val fontSize = options.fontSize ?: 16.0
    // Labels use 7/8 of the base size, so 16 gives 14.
    val font = jsRound(fontSize * 0.875)
    val measurer = options.measurer ?: defaultMeasurer(options.fontFamily, options.fontFamilyMono)
    val padding = options.padding ?: 8.0
    // Only Double values are read: textPosition falls back to 0.75 outside [0, 1], and donutHole
    // outside (0, 0.9] gives no hole.
    val textPosition = (option(config, "textPosition") as? Double)
        ?.takeIf { it in 0.0..1.0 } ?: 0.75
    val inner = (option(config, "donutHole") as? Double)
        ?.takeIf { it > 0.0 && it <= 0.9 }?.let { it * radius } ?: 0.0
    // Side legends move below the pie in a tight layout.
    val position = jsString(option(config, "legendPosition") ?: "right")
    val legendPosition = if (tight && (position == "left" || position == "right")) "bottom"
    else position

    // Map iteration order fixes both the slice order and the color index i.
    val entries = model.sections.entries.map { it.key to it.value }
    val total = entries.fold(0.0) { acc, (_, value) -> acc + value }
    val labels = entries.map { (label, value) ->
        layoutLabel(
            if (model.showData) label + " [" + jsStr(value) + "]" else label,
            wrap = false, measurer, font, maxWidth = 4000.0,
        )
    }
    // The extra 20 covers the 12-unit swatch plus the 8-unit gap before the legend text.
    val legendWidth = (labels.fold(0.0) { m, l -> maxOf(m, l.width) }) +
        (if (labels.isEmpty()) 0.0 else 20.0)
    val legendHeight = labels.size * ROW
    val title = layoutLabel(model.title, wrap = false, measurer, fontSize, titleRoom(options), 1)
    val titleBand = if (title.height > 0) title.height + 16 else 0.0

    // Slices under 1% are dropped.
    val fractions = entries.map { (_, value) ->
        val f = if (total > 0) value / total else 0.0
        if (f * 100 >= 1.0 && (f * 100).toFixed(0) != "0") f else 0.0
    }
    // Percent labels wider than the chord at their radius move outside the pie.
    val outside = fractions.map { f ->
        f != 0.0 && !(f >= 0.5) &&
            2 * radius * textPosition * sin(f * PI) < measurer.width((f * 100).toFixed(0) + "%", font, 0) + 6
    }
    // Any outside label widens the pie's box by 28 on each side, and those labels sit at
    // radius+14, midway into that margin.
    val margin = if (outside.any { it }) OUTSIDE else 0.0
    val pieBottom = radius + margin

    val legendSide = when (legendPosition) {
        "left", "right", "center" -> legendPosition
        else -> ""
    }
    val legendAbove = legendPosition == "top" || legendPosition == "bottom"
    // With a side legend the width adds GAP plus the legend width: radius 120 and a 100-wide
    // legend give 240+32+100 = 372. Top and bottom legends add 20 plus the legend rows to the
    // height, while center overlays the pie.
    var width = (if (legendSide == "left" || legendSide == "right") 2 * pieBottom + if (legendWidth > 0) GAP + legendWidth else 0.0 else 2 * pieBottom)
    var height = 2 * pieBottom
    if (legendSide != "left" && legendSide != "right") {
        if (legendAbove) {
            width = maxOf(width, legendWidth)
            height += if (legendHeight > 0) 20 + legendHeight else 0.0
        }
    } else {
        height = maxOf(height, legendHeight)
    }
    width = maxOf(width, title.width)

    // tx and ty are the pie centre. A top legend pushes the pie down by the rows plus 20, a bottom
    // legend leaves it at the top, and side legends centre it vertically.
    val tx = padding + when {
        legendSide == "left" -> legendWidth + GAP + pieBottom
        legendSide == "right" -> pieBottom
        else -> width / 2
    }
    val ty = padding + titleBand + when {
        legendPosition == "top" -> legendHeight + 20 + radius + margin
        legendAbove -> radius + margin
        else -> height / 2
    }

    val slices = StringBuilder()
    val pctLabels = StringBuilder()
    val outsideLabels = StringBuilder()
    var a0 = 0.0
    val rOut = radius + 14.0
    // Outside labels placed so far; a candidate that overlaps one is rotated along the
    // ring until it is clear.
    val placedLabels = ArrayList<Placed>()
    // A candidate is clear if, for every placed label, it is apart horizontally by half the summed
    // widths plus 2 or vertically by font+2.
    fun inkFree(cx: Double, cy: Double, width: Double): Boolean = placedLabels.all { other ->
        abs(cx - other.x) >= (width + other.width) / 2 + 2 ||
            abs(cy - other.y) >= font + 2
    }
    entries.forEachIndexed { i, (label, _) ->
        val f = fractions[i]
        if (f == 0.0) return@forEachIndexed
        val a1 = a0 + f * 2 * PI
        slices.append("<path class=\"pele-slice\" data-id=\"" + escText(label) + "\" d=\"" +
            slice(a0, a1, radius, inner) + "\" fill=\"" + seriesColor(i) + "\"/>")
        val mid = (a0 + a1) / 2
        val text = (f * 100).toFixed(0) + "%"
        if (outside[i]) {
            val pw = measurer.width(text, font, 0)
            var ang = mid
            var tries = 0
            // Steps clockwise by 2/rOut radians, about 2 units of arc; after 360 steps the label
            // stays where the last step left it.
            while (tries < 360 && !inkFree(sin(ang) * rOut, -cos(ang) * rOut, pw)) { ang += 2.0 / rOut; tries++ }
            val ox = sin(ang) * rOut
            val oy = -cos(ang) * rOut
            placedLabels.add(Placed(ox, oy, pw))
            // Shifting y by 0.35·font roughly centres the text vertically on the point.
            outsideLabels.append("<text x=\"" + num(ox) + "\" y=\"" + num(oy + font * 0.35) + "\">" + text + "</text>")
        } else {
            val rl = radius * textPosition
            pctLabels.append("<text x=\"" + num(sin(mid) * rl) + "\" y=\"" + num(-cos(mid) * rl + font * 0.35) + "\">" + text + "</text>")
        }
        // Dropped slices leave a0 unchanged, so the next slice starts where the last drawn one
        // ended.
        a0 = a1
    }

    // With no drawable slice (no sections, zero total or all under 1%), an outlined circle stands
    // in for the pie.
    if (slices.isEmpty()) {
        slices.append("<circle class=\"pele-slice\" r=\"" + jsStr(radius) +
            "\" fill=\"none\" stroke=\"var(--_b)\"/>")
    }

    val legend = StringBuilder()
    val legendX = when (legendSide) {
        "left" -> padding
        "right" -> tx + pieBottom + GAP
        "center" -> tx - legendWidth / 2
        else -> padding + (width - legendWidth) / 2
    }
    // For top and bottom legends, the legend starts under the title or 20 below the pie.
    val legendY = when (legendSide) {
        "" -> padding + titleBand + if (legendPosition == "top") 0.0 else 2 * pieBottom + 20
        "center" -> ty - legendHeight / 2
        else -> padding + titleBand + (height - legendHeight) / 2
    }
    labels.forEachIndexed { i, label ->
        val (itemX, itemY) = when (legendSide) {
            "" -> legendX to legendY + i * ROW + ROW / 2
            else -> legendX to legendY + i * ROW + ROW / 2
        }
        val id = entries[i].first
        legend.append("<g class=\"pele-legend-item\" data-id=\"" + escText(id) + "\">" +
            "<rect x=\"" + num(itemX) + "\" y=\"" + num(itemY - SWATCH / 2.0) +
            "\" width=\"" + SWATCH + "\" height=\"" + SWATCH + "\" rx=\"2\" fill=\"" + seriesColor(i) + "\"/>" +
            labelSvg(label, itemX + SWATCH + 8 + label.width / 2, itemY, "") + "</g>")
    }

    // height excludes the title band, so the band is added here; both sizes round up.
    val w = ceil(width + 2 * padding)
    val h = ceil(height + titleBand + 2 * padding)
    // Slices and both label groups share the translate to the pie centre. Inside labels are filled
    // with the background color so they contrast with the slices, while title and legend use
    // absolute coordinates.
    val body =
        labelSvg(title, w / 2, padding + title.height / 2, " class=\"pele-title\" font-weight=\"var(--_tw)\"") +
        "<g class=\"pele-slices\" transform=\"translate(" + num(tx) + "," + num(ty) + ")\" " +
            "stroke=\"var(--_bg)\" stroke-width=\"1\" stroke-linejoin=\"round\">" + slices + "</g>" +
        (if (pctLabels.isNotEmpty()) "<g class=\"pele-slice-labels\" transform=\"translate(" + num(tx) + "," + num(ty) + ")\" font-size=\"" + jsStr(font) + "\" text-anchor=\"middle\" fill=\"var(--_bg)\">" + pctLabels + "</g>" else "") +
        (if (outsideLabels.isNotEmpty()) "<g class=\"pele-slice-labels\" transform=\"translate(" + num(tx) + "," + num(ty) + ")\" font-size=\"" + jsStr(font) + "\" text-anchor=\"middle\">" + outsideLabels + "</g>" else "") +
        (if (legend.isNotEmpty()) "<g class=\"pele-legend\" font-size=\"" + jsStr(font) + "\">" + legend + "</g>" else "")
    return Rendered(svgDocument("pie", w, h, fontSize, options, model, body),
        w, h, ArrayList())
}

/** An outside percent label already placed: its centre and measured width. */
private class Placed(val x: Double, val y: Double, val width: Double)
