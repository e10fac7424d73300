package pele.diagrams.timeline

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import pele.RenderOptions
import pele.Rendered
import pele.diagrams.common.fitLabel
import pele.diagrams.common.plainLabel
import pele.diagrams.common.turnToFit
import pele.js.jsRound
import pele.js.jsStr
import pele.js.jsTrim
import pele.svg.escText
import pele.svg.labelSvg
import pele.svg.marker
import pele.svg.num
import pele.svg.rounded
import pele.svg.seriesColor
import pele.svg.svgDocument
import pele.text.Label
import pele.text.defaultMeasurer

/**
 * Timeline layout. `LR` places the periods left to right along a
 * horizontal arrow axis, each with its events stacked below its tick,
 * and may turn vertical to fit the requested width. `TD` stacks the
 * periods top to bottom with their events to the right of a vertical
 * arrow axis. Periods are grouped under optional section headers.
 */

private const val PAD_X = 12.0 // node label padding (x)
private const val PAD_Y = 8.0 // node label padding (y)
private const val MIN_TEXT = 152.0 // upper bound of the initial period text width
private const val MAX_TEXT = 216.0 // upper bound of a widened period text width
private const val EVENT_TEXT_TD = 264.0 // upper bound of the vertical event text width
private const val GAP = 20.0 // gap between period columns or rows
private const val AXIS = 20.0
private const val SPINE = 14.0
private const val EVENT_GAP = 8.0
private const val SECTION_GAP = 8.0
private const val TAIL = 12.0

private const val ON_COLOR = """ fill="var(--_bg)""""

private fun box(x: Double, y: Double, w: Double, h: Double, attrs: String): String =
    """<rect x="${num(x)}" y="${num(y)}" width="${num(w)}" height="${num(h)}"${rounded(attrs)}/>"""

internal fun renderTimeline(
    model: TimelineModel,
    config: Map<String, Any?>,
    options: RenderOptions,
): Rendered {
    // A `TD` model is always drawn vertically. Any other direction goes through `turnToFit`, which
    // supplies the Boolean that `draw` uses as `vertical`.
    if (model.direction == "TD") return draw(model, config, options, vertical = true)
    return turnToFit(options) { draw(model, config, options, it) }
}

private fun draw(
    model: TimelineModel,
    config: Map<String, Any?>,
    options: RenderOptions,
    vertical: Boolean,
): Rendered {
    val fontSize = options.fontSize ?: 16.0
    val smallFontSize = jsRound(fontSize * 0.875)
    val measurer = options.measurer ?: defaultMeasurer(options.fontFamily, options.fontFamilyMono)
    val pad = options.padding ?: 8.0
    val timeline = config["timeline"] as? Map<*, *>
    // Multicolour stays on unless `timeline.disableMulticolor` is exactly `true`. A string or any
    // other value leaves it on.
    val multicolor = timeline?.get("disableMulticolor") != true
    val periods = model.periods
    val hasSections = model.sections.isNotEmpty()
    val groups = ArrayList<Group>()
    // There is one group per declared section, in section order, and each group holds period
    // indices. A period whose `sectionIndex` has no matching section goes to `leading`. `leading`
    // is put first only when it has periods.
    for ((i, _) in model.sections.withIndex()) groups.add(Group(i, mutableListOf()))
    val leading = Group(-1, mutableListOf())
    for ((i, p) in periods.withIndex()) (groups.getOrNull(p.sectionIndex) ?: leading).periods.add(i)
    if (leading.periods.isNotEmpty()) groups.add(0, leading)
    // A vertical chart under a requested width splits the room left after
    // the fixed padding and axis parts between the period and event texts.
    val maxWidth = options.maxWidth
    // Horizontal charts, and charts with no positive `maxWidth`, get an infinite budget. For
    // example, with maxWidth 400 and pad 8 the budget is 384, the overhead is 48+20+28=96, the
    // period text is min(152, max(80, round(288*0.38)=109))=109, and the event text is min(264,
    // max(110, 179))=179. With an infinite budget the results are 152 and 264.
    val budget = if (vertical && maxWidth != null && maxWidth > 0) maxWidth - 2 * pad else Double.POSITIVE_INFINITY
    val overhead = 4 * PAD_X + AXIS + 2 * SPINE
    val textWidth = min(MIN_TEXT, max(80.0, jsRound((budget - overhead) * 0.38)))
    val eventTextWidth = min(EVENT_TEXT_TD, max(110.0, budget - overhead - textWidth))
    var labelTextWidth = textWidth
    // Horizontal event cards sit under their period box, so they share its text width. Vertical
    // cards have their own column.
    fun tw(): Double = if (vertical) eventTextWidth else labelTextWidth
    var labels = periods.map { plainLabel(it.text, measurer, fontSize, labelTextWidth) }
    var cards = periods.map { p ->
        p.events.map { plainLabel(it, measurer, smallFontSize, tw()) }
    }
    // A label wider than its wrap width widens the period column to the
    // widest label (capped by MAX_TEXT when the width is unconstrained)
    // and all labels are fitted again.
    var widest = labels.fold(0.0) { acc, l -> maxOf(acc, l.width) }
    // In a horizontal chart the event cards count toward `widest`, because they widen the shared
    // column too.
    if (!vertical) cards.forEach { c -> c.forEach { widest = maxOf(widest, it.width) } }
    var widened = widest > labelTextWidth ||
        (vertical && cards.any { c -> c.any { it.width > eventTextWidth } })
    if (widened) {
        // The cap is `MAX_TEXT` only with an infinite budget. Horizontal charts always have one,
        // so a widest label of 190.3 gives min(191, 216)=191. Under a width budget the cap is
        // `textWidth`, so the width stays put and only the labels are refitted.
        labelTextWidth = min(maxOf(ceil(widest), textWidth), if (budget == Double.POSITIVE_INFINITY) MAX_TEXT else textWidth)
        labels = periods.map { fitLabel(it.text, measurer, fontSize, labelTextWidth) }
        cards = periods.map { p -> p.events.map { fitLabel(it, measurer, smallFontSize, tw()) } }
    }
    val eventHeightLine = jsRound(smallFontSize * 1.5)
    // The box width adds the 2*`PAD_X` horizontal padding to the text width.
    val boxW = labelTextWidth + 24
    val eventW = tw() + 24
    val lineH = jsRound(fontSize * 1.5)
    // A box is at least one line tall plus vertical padding. At fontSize 16 the line is 24, so a
    // box is at least 40.
    fun boxH(l: Label) = max(l.height, lineH) + 2 * PAD_Y
    fun eventH(l: Label) = max(l.height, eventHeightLine) + 2 * PAD_Y
    // A period in a section takes that section's colour. A leading period in a chart that has
    // sections gets `var(--_m)`. Without sections, colours follow the period index, or all periods
    // use colour 0 when multicolour is off.
    val pColor = { group: Group, p: Int ->
        when {
            group.section >= 0 -> seriesColor(group.section)
            hasSections -> "var(--_m)"
            else -> seriesColor(if (multicolor) p else 0)
        }
    }
    val hasEvents = cards.any { it.isNotEmpty() }
    // Each group takes at least one column, so an empty section still gets room for its caption.
    val slots = groups.sumOf { max(it.periods.size, 1) }
    val pitch = boxW + GAP
    val drawn = periods.isNotEmpty()
    // In a horizontal chart the trailing `GAP` is removed and then added back whenever periods
    // exist, which leaves room for the arrow tip. For example, 3 slots with a pitch of 196 give
    // 588.
    val bodyW = if (vertical) {
        boxW + if (hasEvents) AXIS + 2 * SPINE + eventW else if (drawn) AXIS + TAIL else 0.0
    } else if (slots > 0) {
        slots * pitch - GAP + if (drawn) GAP else 0.0
    } else 0.0
    val title = fitLabel(model.title, measurer, fontSize, max(bodyW, 320.0), 1)
    val titleH = if (title.height > 0) title.height + 2 * PAD_Y else 0.0
    // The chart widens to fit the title, and `left` centres the body within that width.
    val width = max(bodyW, title.width)
    val left = pad + (width - bodyW) / 2
    val top = pad + titleH
    // Section captions are fitted to one line inside their span minus padding.
    val sectionLabel = { group: Group, span: Double -> fitLabel(model.sections[group.section], measurer, fontSize, span - 2 * PAD_X, 1) }

    fun header(group: Group, label: Label, x: Double, y: Double, span: Double, h: Double): String =
        box(x, y, span, h, """ fill="${seriesColor(group.section)}"""") +
            labelSvg(label, x + span / 2, y + h / 2, """ font-weight="var(--_hw)"$ON_COLOR""")

    fun period(i: Int, color: String, x: Double, y: Double, h: Double): String =
        box(x, y, boxW, h, """ fill="$color"""") + labelSvg(labels[i], x + boxW / 2, y + h / 2, ON_COLOR)

    fun event(label: Label, color: String, x: Double, y: Double, h: Double): String =
        """<g class="pele-node pele-event">""" +
            box(x, y, eventW, h, """ fill="$color" fill-opacity="0.16"""") +
            labelSvg(label, x + eventW / 2, y + h / 2, """ font-size="${jsStr(smallFontSize)}"""") + "</g>"

    fun dot(x: Double, y: Double, color: String) =
        """<circle class="pele-dot" cx="${num(x)}" cy="${num(y)}" r="4" fill="$color" stroke="var(--_bg)" stroke-width="2"/>"""

    // Section groups wrap the groups of their periods.
    fun clusterOpen(group: Group) = if (group.section >= 0)
        "<g class=\"pele-cluster pele-section\" data-id=\"${escText(jsTrim(model.sections[group.section]))}\">" else ""
    fun periodOpen(p: Int) = "<g class=\"pele-node pele-period\" data-id=\"${escText(jsTrim(periods[p].text))}\">"

    var body = ""
    val height: Double
    if (!vertical) {
        // Axis at mid-height with the period boxes above and the event
        // cards below; section captions above their column groups.
        var captionBottom = 0.0
        val captions = groups.map { group ->
            if (group.section < 0) {
                null
            } else {
                // Each caption spans the columns of its group. `captionBottom` becomes the tallest
                // caption height, and every header is drawn at that height.
                val label = sectionLabel(group, max(group.periods.size, 1) * pitch - GAP)
                captionBottom = max(captionBottom, boxH(label))
                label
            }
        }
        // The period row is as tall as the tallest period box.
        val labelH = labels.fold(0.0) { acc, l -> max(acc, boxH(l)) }
        val labelTop = top + if (hasSections) captionBottom + SECTION_GAP else 0.0
        val axisY = labelTop + labelH + if (labelH > 0) AXIS else 0.0
        val eventY = axisY + AXIS
        // With no events, `maxBottom` starts just below the axis. When a period has no cards, `y -
        // EVENT_GAP` equals `axisY + TAIL`, which is the same value.
        var maxBottom = if (drawn) axisY + TAIL else top + captionBottom
        var slot = 0
        for ((g, group) in groups.withIndex()) {
            val span = max(group.periods.size, 1)
            val x0 = left + slot * pitch
            body += clusterOpen(group)
            captions[g]?.let { body += header(group, it, x0, top, span * pitch - GAP, captionBottom) }
            for ((k, p) in group.periods.withIndex()) {
                val color = pColor(group, p)
                val x = x0 + k * pitch
                val cx = x + boxW / 2
                // The connector runs from the bottom of the box down to the first card, or stops
                // at the axis dot when there are no cards.
                var edge = "M${num(cx)},${num(labelTop + labelH)}V${num(if (cards[p].isNotEmpty()) eventY else axisY)}"
                var group2 = ""
                var y = eventY
                for (c in cards[p]) {
                    val h = eventH(c)
                    // Short segments bridge the `EVENT_GAP` between stacked cards.
                    if (y > eventY) edge += "M${num(cx)},${num(y - EVENT_GAP)}V${num(y)}"
                    group2 += event(c, color, x, y, h)
                    y += h + EVENT_GAP
                }
                maxBottom = max(maxBottom, y - EVENT_GAP)
                body += periodOpen(p) + period(p, color, x, labelTop, labelH) +
                    """<path class="pele-edge" d="$edge" fill="none" stroke="var(--_b)"/>""" +
                    dot(cx, axisY, color) + group2 + "</g>"
            }
            if (group.section >= 0) body += "</g>"
            slot += span
        }
        if (drawn) {
            val tip = left + bodyW
            // The axis is prepended so that it paints under the periods. Its line stops just short
            // of `tip`, where the arrow marker sits.
            body = """<path class="pele-axis" d="M${num(left)},${num(axisY)}H${num(tip - EVENT_GAP + 1)}" fill="none" stroke="var(--_l)"/>""" + marker("arrow_point", tip, axisY, 1.0, 0.0, "var(--_l)") + body
        }
        height = maxBottom + pad
    } else {
        // Vertical ladder: boxes left, axis down the middle, events on
        // the right of their period; section captions over their groups.
        val boxX = left
        val axisX = left + boxW + AXIS
        val eventX = axisX + 2 * SPINE
        var y = top
        for (group in groups) {
            body += clusterOpen(group)
            if (group.section >= 0) {
                val label = sectionLabel(group, bodyW)
                val h = boxH(label)
                body += header(group, label, left, y, bodyW, h)
                y += h + PAD_Y + EVENT_GAP / 2
            }
            for (p in group.periods) {
                val color = pColor(group, p)
                val h = boxH(labels[p])
                // Each row is centred on the taller of the period box and its first event card, so
                // the two line up on `cy`.
                val span = if (cards[p].isNotEmpty()) eventH(cards[p][0]) else h
                val cy = y + maxOf(h, span) / 2
                var edge = "M${num(boxX + boxW)},${num(cy)}H${num(axisX)}"
                // Cards stack downward from the top of the first card. The first card is centred
                // on `cy`.
                var y2 = cy - span / 2
                var group2 = ""
                var lastCy = cy
                for (c in cards[p]) {
                    val h2 = eventH(c)
                    lastCy = y2 + h2 / 2
                    edge += "M${num(axisX + SPINE)},${num(lastCy)}H${num(eventX)}"
                    group2 += event(c, color, eventX, y2, h2)
                    y2 += h2 + EVENT_GAP
                }
                // The spine is a stub from the axis right by `SPINE`, then down to the centre of
                // the last card. The per-card ticks at 232 branch from it.
                if (group2.isNotEmpty()) edge += "M${num(axisX)},${num(cy)}H${num(axisX + SPINE)}V${num(lastCy)}"
                body += periodOpen(p) + period(p, color, boxX, cy - h / 2, h) +
                    """<path class="pele-edge" d="$edge" fill="none" stroke="var(--_b)"/>""" +
                    dot(axisX, cy, color) + group2 + "</g>"
                // The next row begins below whichever ends lower, the period box or the last card,
                // plus `GAP`.
                y = max(cy + h / 2, y2 - EVENT_GAP) + GAP
            }
            // A section with no periods still advances by `SECTION_GAP`, so consecutive headers do
            // not touch.
            if (group.periods.isEmpty()) y += SECTION_GAP
            if (group.section >= 0) body += "</g>"
        }
        // This drops the `GAP` added after the last row.
        if (groups.isNotEmpty()) y -= GAP
        if (drawn) {
            // The arrow tip sits `TAIL` plus `EVENT_GAP` below the content. The axis line ends
            // just above the tip, as in the horizontal case.
            val tip = y + TAIL + EVENT_GAP
            body = """<path class="pele-axis" d="M${num(axisX)},${num(top)}V${num(tip - EVENT_GAP + 1)}" fill="none" stroke="var(--_l)"/>""" + marker("arrow_point", axisX, tip, 0.0, 1.0, "var(--_l)") + body
            y = tip
        }
        height = y + pad
    }
    val svgWidth = ceil(width + 2 * pad)
    // Both dimensions are rounded up. The height is never less than the padding on both sides.
    val svgHeight = ceil(max(height, 2 * pad))
    val svg = svgDocument(
        "timeline",
        svgWidth,
        svgHeight,
        fontSize,
        options,
        model,
        labelSvg(title, svgWidth / 2, pad + title.height / 2, """ class="pele-title" font-weight="var(--_tw)"""") + body,
    )
    return Rendered(svg, svgWidth, svgHeight, mutableListOf())
}
