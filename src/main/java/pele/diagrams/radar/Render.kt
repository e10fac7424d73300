/*
 * Lays out a radar chart as an SVG document from a parsed model and the "radar" configuration
 * block. renderRadar passes fitWidth a lambda that receives a width and a tight flag, and calls
 * draw with the configured height scaled by the same ratio. draw fills separate buffers for rings,
 * spokes, axis labels, curves and legend in a coordinate system centred on the chart, growing
 * left/right/top/bottom bounds as it goes. It then sizes the canvas from those bounds plus title
 * and padding, and translates the centre into place. relativeRadius, closedRoundCurve and polygon
 * turn values into geometry and path strings.
 */
package pele.diagrams.radar

import kotlin.math.abs
import kotlin.math.ceil
import pele.RenderOptions
import pele.Rendered
import pele.diagrams.common.fitWidth
import pele.diagrams.common.titleRoom
import pele.js.jsRound
import pele.js.jsStr
import pele.svg.escText
import pele.svg.labelSvg
import pele.svg.num
import pele.svg.seriesColor
import pele.svg.svgDocument
import pele.text.defaultMeasurer
import pele.text.layoutLabel

private const val SWATCH = 12
private const val ROW = 26.0
private const val GAP = 24.0

/**
 * Reads a number from the "radar" sub-config. A missing value, a non-Double or anything below min
 * falls back to the default, and values above max are capped. For example, width 5000 gives 4000
 * and width 0 gives 320.
 */
private fun option(config: Config, key: String, fallback: Double, min: Double, max: Double): Double {
    val value = (config["radar"] as? Config)?.get(key)
    return if (value is Double && value >= min) minOf(value, max) else fallback
}

// Linear map of value, clamped to [min, max], onto [0, radius].
internal fun relativeRadius(value: Double, min: Double, max: Double, radius: Double): Double {
    val clipped = minOf(maxOf(value, min), max)
    val scaled = radius * (clipped - min)
    // If radius*(clipped-min) overflows the Double range, it divides first so huge ranges still
    // give a finite result. Example: value 5, min 0, max 10, radius 100 gives 50. When max equals
    // min the result is not finite, and draw places such points at the centre.
    return if (abs(scaled) <= Double.MAX_VALUE) scaled / (max - min) else radius * ((clipped - min) / (max - min))
}

// Closed cubic Bézier path through the points; tension scales the control handles.
internal fun closedRoundCurve(points: List<Point>, tension: Double): String {
    val n = points.size
    // Requires at least one point, because points[0] opens the path.
    val d = StringBuilder("M${num(points[0].x)},${num(points[0].y)}")
    for (i in 0 until n) {
        // Each segment runs from p1 to p2, with neighbours wrapping around the list. Its control
        // points are offset along the chords p0→p2 and p1→p3, scaled by tension, so tension 0
        // gives straight edges.
        val p0 = points[(i - 1 + n) % n]
        val p1 = points[i]
        val p2 = points[(i + 1) % n]
        val p3 = points[(i + 2) % n]
        d.append(
            " C${num(p1.x + (p2.x - p0.x) * tension)},${num(p1.y + (p2.y - p0.y) * tension)} " +
                "${num(p2.x - (p3.x - p1.x) * tension)},${num(p2.y - (p3.y - p1.y) * tension)} " +
                "${num(p2.x)},${num(p2.y)}",
        )
    }
    // The last iteration ends back at points[0], and Z closes the outline.
    return "$d Z"
}

/**
 * Builds the SVG points attribute as space-separated "x,y" pairs; an empty list gives an empty
 * string.
 */
private fun polygon(points: List<Point>): String =
    points.fold("") { out, p -> out + (if (out.isEmpty()) "" else " ") + "${num(p.x)},${num(p.y)}" }

internal fun renderRadar(model: RadarModel, config: Config, options: RenderOptions): Rendered {
    val natural = option(config, "width", 320.0, 1.0, 4000.0)
    // Height keeps the configured aspect ratio. With the default 320×320 and a fitted width of
    // 160, the height is 160.
    return fitWidth(options, natural, 160.0) { width, tight ->
        draw(model, config, options, width, option(config, "height", 320.0, 1.0, 4000.0) * width / natural, tight)
    }
}

private fun draw(
    model: RadarModel,
    config: Config,
    options: RenderOptions,
    width: Double,
    height: Double,
    tight: Boolean,
): Rendered {
    val fontSize = options.fontSize ?: 16.0
    // With the default 16, axis and legend labels use 14.
    val small = (fontSize * .875).jsRound()
    val m = options.measurer ?: defaultMeasurer(options.fontFamily, options.fontFamilyMono)
    val pad = options.padding ?: 8.0
    val scale = option(config, "axisScaleFactor", 1.0, 0.0, 10.0)
    var labelDistance = option(config, "axisLabelFactor", 1.05, 0.0, 10.0)
    val tension = option(config, "curveTension", 0.17, 0.0, 1.0)
    // The chart is centred on the origin, so the outer ring touches the nearer pair of edges.
    val radius = minOf(width, height) / 2

    val axes = model.axes
    val curves = model.curves
    val ticks = model.options.ticks
    // "circle" switches both the rings to circles and the curves to smoothed paths.
    val filled = model.options.graticule == "circle"
    val docMin = model.options.min
    val n = axes.size
    val angles = axes.mapIndexed { i, _ ->
        val angle = 2 * Math.PI * i / n - Math.PI / 2
        Point(StrictMath.cos(angle), StrictMath.sin(angle))
    }

    // largest entry across all curves unless a max is set
    val docMax = model.options.max ?: run {
        var found = Double.NEGATIVE_INFINITY
        for (c in curves) for (entry in c.entries) if (entry > found) found = entry
        // With no curves or no entries this stays negative infinity.
        found
    }

    // The bounds start as the chart box plus margins (16 by default) and below only grow, except
    // where the legend resets them.
    var left = -width / 2 - option(config, "marginLeft", 16.0, 0.0, 2000.0)
    var right = width / 2 + option(config, "marginRight", 16.0, 0.0, 2000.0)
    var top = -height / 2 - option(config, "marginTop", 16.0, 0.0, 2000.0)
    var bottom = height / 2 + option(config, "marginBottom", 16.0, 0.0, 2000.0)

    val gridParts = StringBuilder()
    var level = 0
    while (level < ticks) {
        // Rings are evenly spaced: 5 ticks on radius 160 give 32, 64, 96, 128 and 160. Zero or
        // negative ticks draw no rings.
        val radiusAt = minOf(radius, radius * (level + 1) / ticks)
        if (filled) gridParts.append("<circle r=\"${num(radiusAt)}\"/>")
        else gridParts.append("<polygon points=\"${polygon(angles.map { Point(it.x * radiusAt, it.y * radiusAt) })}\"/>")
        level++
    }

    val axisParts = StringBuilder()
    val labelParts = StringBuilder()
    angles.forEachIndexed { i, ray ->
        val lineEnd = radius * scale
        axisParts.append("M0,0L${num(ray.x * lineEnd)},${num(ray.y * lineEnd)}")
        val lines = layoutLabel(axes[i].label, false, m, small, 4000.0)
        var distance = radius * labelDistance + 6
        // The label box is shifted outward by half its width or height unless the ray is nearly
        // vertical or horizontal, so it sits beside the spoke's end. Example: ray (1,0), radius
        // 160 and factor 1.05 give distance 174 and cx = 174 + width/2.
        val cx = ray.x * distance + if (ray.x > 0.01) lines.width / 2 else if (ray.x < -0.01) -lines.width / 2 else 0.0
        val cy = ray.y * distance + if (ray.y > 0.01) lines.height / 2 else if (ray.y < -0.01) -lines.height / 2 else 0.0
        labelParts.append(
            "<g class=\"pele-axis-label\" data-id=\"${escText(axes[i].name)}\">" +
                labelSvg(lines, cx, cy, "") + "</g>",
        )
        // Grows the bounds so every axis label fits on the canvas.
        left = minOf(left, cx - lines.width / 2)
        right = maxOf(right, cx + lines.width / 2)
        top = minOf(top, cy - lines.height / 2)
        bottom = maxOf(bottom, cy + lines.height / 2)
    }

    val curveParts = StringBuilder()
    curves.forEachIndexed { i, curve ->
        if (curve.entries.size != n) return@forEachIndexed
        val docRadii = curve.entries.mapIndexed { j, value ->
            val r = relativeRadius(value, docMin, docMax, radius)
            // Non-finite radii, such as those from max equal to min, collapse onto the centre.
            Point(angles[j].x * (if (abs(r) <= Double.MAX_VALUE) r else 0.0), angles[j].y * (if (abs(r) <= Double.MAX_VALUE) r else 0.0))
        }
        val color = seriesColor(i)
        curveParts.append(
            if (filled)
                "<path class=\"pele-curve\" data-id=\"${escText(curve.name)}\" fill=\"$color\" stroke=\"$color\" d=\"${closedRoundCurve(docRadii, tension)}\"/>"
            else
                "<polygon class=\"pele-curve\" data-id=\"${escText(curve.name)}\" fill=\"$color\" stroke=\"$color\" points=\"${polygon(docRadii)}\"/>",
        )
    }

    // ---- legend
    val rows = if (!model.options.showLegend) emptyList() else
        curves.map { layoutLabel(it.label, false, m, small, 4000.0) }
    val legendLabelWidth = rows.maxOfOrNull { it.width } ?: 0.0
    val legendHeight = rows.size * ROW
    // below the graph when 'tight', to its right otherwise
    val legendLeft = if (tight) -(SWATCH + 8 + legendLabelWidth) / 2 else right + GAP
    val legendTop = if (tight) bottom + SWATCH else -legendHeight / 2
    if (rows.isNotEmpty() && tight) {
        left = minOf(left, legendLeft)
        // Mirrors the left edge so the chart stays centred on the origin.
        right = maxOf(right, -legendLeft)
        bottom = legendTop + legendHeight
    } else if (rows.isNotEmpty()) {
        // The legend's right edge becomes the canvas's right bound.
        right = legendLeft + SWATCH + 8 + legendLabelWidth
        top = minOf(top, -legendHeight / 2)
        bottom = maxOf(bottom, legendHeight / 2)
    }
    val legendParts = StringBuilder()
    rows.forEachIndexed { i, lines ->
        val y = legendTop + i * ROW + ROW / 2
        val color = seriesColor(i)
        legendParts.append(
            "<g class=\"pele-legend-item\" data-id=\"${escText(curves[i].name)}\">" +
                "<rect x=\"${num(legendLeft)}\" y=\"${num(y - SWATCH / 2)}\" width=\"$SWATCH\" height=\"$SWATCH\" rx=\"2\" " +
                "fill=\"$color\" fill-opacity=\"0.4\" stroke=\"$color\"/>" +
                labelSvg(lines, legendLeft + SWATCH + 8 + lines.width / 2, y, "") + "</g>",
        )
    }

    // ---- title
    val titleBlock = layoutLabel(model.title, false, m, fontSize, titleRoom(options), 1)
    // With no title the gap is zero, so no space is reserved.
    val titleGap = if (titleBlock.height > 0) titleBlock.height + 8 else 0.0

    val bodyWidth = maxOf(right - left, titleBlock.width)
    val totalWidth = ceil(bodyWidth + 2 * pad)
    val totalHeight = ceil((bottom - top) + titleGap + 2 * pad)
    // Centres the chart within a wider title and maps the left bound onto the padding. Example:
    // bounds -200..200, title 500 and pad 8 give originX 8 + 50 + 200 = 258.
    val originX = pad + (bodyWidth - (right - left)) / 2 - left
    val originY = pad + titleGap - top

    val content = buildString {
        append(labelSvg(titleBlock, totalWidth / 2, pad + titleBlock.height / 2, " class=\"pele-title\" font-weight=\"var(--_tw)\""))
        append("<g transform=\"translate(${num(originX)},${num(originY)})\">")
        // Groups are emitted only when non-empty. Their order sets paint order, so curves cover
        // rings and spokes, and labels and legend sit on top.
        if (gridParts.isNotEmpty()) append("<g class=\"pele-graticule\" fill=\"none\" stroke=\"var(--_a)\">$gridParts</g>")
        if (axisParts.isNotEmpty()) append("<path class=\"pele-axes\" d=\"$axisParts\" fill=\"none\" stroke=\"var(--_b)\"/>")
        if (curveParts.isNotEmpty()) append("<g class=\"pele-curves\" fill-opacity=\"0.2\" stroke-width=\"1.5\" stroke-linejoin=\"round\">$curveParts</g>")
        if (labelParts.isNotEmpty()) append("<g class=\"pele-axis-labels\" font-size=\"${small.jsStr()}\">$labelParts</g>")
        if (legendParts.isNotEmpty()) append("<g class=\"pele-legend\" font-size=\"${small.jsStr()}\">$legendParts</g>")
        append("</g>")
    }
    return Rendered(
        svg = svgDocument("radar", totalWidth, totalHeight, fontSize, options, model, content),
        width = totalWidth,
        height = totalHeight,
        ArrayList(),
    )
}
