/*
 * Turns a requirement model into an SVG string. For each graph node, draw builds a NodeView and a
 * layout node, sizing the box from a stereotype line, a bold name and a two-column table of the
 * non-empty fields. Each edge between known ids becomes a layout edge, and a self-loop enlarges
 * its node's layout box. After compoundLayout places nodes and routes, spreadEnds spaces out route
 * ends that share a node side. Nodes, edges with markers, edge labels and the title are then
 * concatenated and wrapped by svgDocument. renderRequirement either calls draw once or hands
 * turnToFit a callback that draws in the orientation it is given.
 */
package pele.diagrams.requirement

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import pele.RenderOptions
import pele.Rendered
import pele.diagrams.common.runsAcross
import pele.diagrams.common.turnToFit
import pele.js.JsRegExp
import pele.js.cmp
import pele.js.jsReplace
import pele.js.jsRound
import pele.js.jsStr
import pele.layout.CEdge
import pele.layout.CNode
import pele.layout.LayeredOptions
import pele.layout.cnode
import pele.layout.compoundLayout
import pele.layout.direction
import pele.svg.EdgePath
import pele.svg.classNames
import pele.svg.edgeLabelSvg
import pele.svg.esc
import pele.svg.escText
import pele.svg.inkFill
import pele.svg.labelSvg
import pele.svg.num
import pele.svg.resolveStyle
import pele.svg.rounded
import pele.svg.routePath
import pele.svg.sharedStyle
import pele.svg.spanStyle
import pele.svg.svgDocument
import pele.svg.textStyle
import pele.svg.titleLabel
import pele.text.Label
import pele.text.TextMeasurer
import pele.text.defaultMeasurer
import pele.text.hasMath
import pele.text.labelLine
import pele.text.layoutLabel
import pele.text.lineMiddle

/**
 * The first three spacings go to LayeredOptions; the PAD, GAP and MIN values size node boxes and
 * their field tables.
 */
private const val NODE_SEP = 40.0
private const val EDGE_SEP = 16.0
private const val RANK_SEP = 56.0
private const val PAD_X = 14.0
private const val PAD_Y = 10.0
private const val ROW_GAP = 2.0
private const val COLUMN_GAP = 12.0
private const val MIN_WIDTH = 120.0
/**
 * Wrap widths passed to layoutLabel for node names and field values.
 */
private const val NAME_WRAP = 280.0
private const val VALUE_WRAP = 240.0
/**
 * Base outward reach of a self-loop, also reserved in the node's layout size.
 */
private const val LOOP = 26.0
private const val CONTAINS_RADIUS = 6.0

/**
 * No global flag, so jsReplace strips only a leading "default" plus at most one whitespace
 * character from the node's class string.
 */
private val RE_DEFAULT = JsRegExp("^default\\s?")

// Adds the given style bits to every span and re-measures the label's widths.
private fun restyle(label: Label, bits: Int, measurer: TextMeasurer): Label {
    // Nothing to add or nothing to measure, so the label is returned as is.
    if (bits == 0 || label.lines.isEmpty()) return label
    var width = 0.0
    val widths = mutableListOf<Double>()
    val lines = label.lines.map { line ->
        var lw = 0.0
        val spans = line.map { span ->
            val style = span.style or bits
            // The measurer only sees span.text, so icon and math spans keep their stored width.
            val measured = if (span.icon != null || span.math != null) {
                span.width
            } else {
                measurer.width(span.text, label.size, style)
            }
            lw += measured
            span.copy(style = style, width = measured)
        }
        widths.add(lw)
        if (lw > width) width = lw
        spans.toMutableList()
    }
    // Only the per-line widths and overall width change; height is carried over by copy, since
    // restyling may widen text but adds no lines.
    return label.copy(lines = lines, widths = widths, width = width)
}

/**
 * Draws a label left-aligned at x with top as its upper edge. Plain lines become tspans in one
 * text element, while lines containing math go through labelSvg, centred at x plus half the line
 * width, and are appended after it.
 */
private fun startText(label: Label, x: Double, top: Double, attrs: String): String {
    // Style bits common to all spans are set once on the text element, and each tspan carries only
    // its remaining bits.
    val shared = sharedStyle(label)
    var plain = ""
    var html = ""
    for (i in label.lines.indices) {
        val line = label.lines[i]
        val y = top + lineMiddle(label, i)
        if (hasMath(line)) {
            html += labelSvg(labelLine(label, i), x + label.widths[i] / 2, y, attrs)
            continue
        }
        // Baseline sits 0.35 of the font size below the line's middle, e.g. 4.9 below for size 14.
        val baseline = y + label.size * 0.35
        var first = true
        for (span in line) {
            // Only the first drawn span of a line gets x and y, so later spans follow it on the
            // same line. Icon spans and empty text emit nothing.
            if (span.icon == null && span.text != "") {
                plain += "<tspan" +
                    (if (first) " x=\"" + num(x) + "\" y=\"" + num(baseline) + "\"" else "") +
                    spanStyle(span.style and shared.inv()) +
                    ">" + esc(span.text) + "</tspan>"
                first = false
            }
        }
    }
    // The text element is omitted when no line produced a plain span.
    val svg = (if (plain == "") "" else
        "<text" + textStyle(attrs, shared) + " text-anchor=\"start\" xml:space=\"preserve\">" +
            plain + "</text>")
    return svg + html
}

// Containment terminal: a circle with a cross through it.
private fun containsMarker(x: Double, y: Double, dx: Double, dy: Double): String {
    // The centre is pulled one radius back against (dx, dy), so the circle touches (x, y). One
    // stroke runs along the direction and one across it. Example: (100,50) with dx=0, dy=-1 gives
    // centre (100,56), a vertical stroke from (100,62) to (100,50) and a horizontal one from 94 to
    // 106.
    val radius = CONTAINS_RADIUS
    val cx = x - dx * radius
    val cy = y - dy * radius
    return "<circle class=\"pele-marker\" cx=\"" + num(cx) + "\" cy=\"" + num(cy) +
        "\" r=\"" + jsStr(radius) + "\"/>" +
        "<path class=\"pele-marker\" d=\"M" +
        num(cx - dx * radius) + "," + num(cy - dy * radius) +
        "L" + num(cx + dx * radius) + "," + num(cy + dy * radius) +
        "M" + num(cx + dy * radius) + "," + num(cy - dx * radius) +
        "L" + num(cx - dy * radius) + "," + num(cy + dx * radius) + "\"/>"
}

// Open arrowhead with its tip at (x, y).
private fun arrowMarker(x: Double, y: Double, dx: Double, dy: Double): String {
    // Barbs lie 9 back along the direction and 4.5 to either side; the path is not closed, so it
    // stays open. Example: tip (0,0), dx=1, dy=0 gives barbs (-9,4.5) and (-9,-4.5).
    val length = 9.0
    val half = 4.5
    val bx = x - dx * length
    val by = y - dy * length
    return "<path class=\"pele-marker\" d=\"M" +
        num(bx - dy * half) + "," + num(by + dx * half) +
        "L" + num(x) + "," + num(y) +
        "L" + num(bx + dy * half) + "," + num(by - dx * half) +
        "\" stroke-linejoin=\"round\"/>"
}

// Ends that meet the same side of a node are spread along that side,
// ordered by the position of their next route point.
private const val END_STEP = 28.0
private const val END_MARGIN = 14.0

/**
 * Routes are flat lists with a stride of 3, x and y first, and are edited in place. Ends are
 * grouped under key node*4+side, with side 0 top, 1 right, 2 bottom, 3 left.
 */
private fun spreadEnds(cnodes: List<CNode>, cedges: List<CEdge>, views: List<NodeView>) {
    val sides = mutableMapOf<Int, MutableList<End>>()
    for (edge in cedges) {
        val route = edge.route
        // Self-loops and routes with fewer than two points are left alone.
        if (edge.src == edge.dst || route.size < 6) continue
        for (at in intArrayOf(0, route.size - 3)) {
            val node = if (at == 0) edge.src else edge.dst
            val cn = cnodes[node]
            val dx = route[at] - cn.x
            val dy = route[at + 1] - cn.y
            val next = if (at == 0) 3 else at - 3
            // An end counts as on a side only within 0.5 of that box edge; an end on neither edge
            // is skipped.
            val side = if (abs(abs(dy) - cn.h / 2) < 0.5) {
                if (dy < 0) 0 else 2
            } else if (abs(abs(dx) - cn.w / 2) < 0.5) {
                if (dx < 0) 3 else 1
            } else continue
            // For top and bottom ends this is the next point's x, for left and right its y.
            val toward = if (side % 2 == 0) route[next] else route[next + 1]
            sides.getOrPut(node * 4 + side) { mutableListOf() }.add(End(route, at, toward))
        }
    }
    for ((key, list) in sides) {
        if (list.size < 2) continue
        val node = key shr 2
        // node*4 is even, so key parity equals side parity: odd means left or right, where ends
        // move in y.
        val vertical = key % 2 == 1
        // Uses the NodeView size, which excludes self-loop room, minus a margin at each end.
        val length = (if (vertical) views[node].h else views[node].w) - END_MARGIN * 2
        // Step is capped at END_STEP, shrinks to fit and never goes negative. Example: width 120
        // gives length 92; three ends give 46, capped to 28, so offsets are -28, 0 and 28.
        val step = max(0.0, min(END_STEP, length / (list.size - 1)))
        // Sorting by the next point's coordinate keeps the order along the side matching the order
        // the routes head off in.
        list.sortWith { a, b -> cmp(a.toward - b.toward) }
        for (k in list.indices) {
            val offset = (k - (list.size - 1) / 2.0) * step
            if (vertical) list[k].route[list[k].at + 1] = cnodes[node].y + offset
            else list[k].route[list[k].at] = cnodes[node].x + offset
        }
    }
}

// Graphs that run across let turnToFit decide whether to draw them turned.
fun renderRequirement(
    model: RequirementModel,
    _config: Map<String, Any?>,
    options: RenderOptions,
): Rendered {
    // Directions that do not run across are drawn once, unturned.
    if (!runsAcross(model.direction)) return draw(model, _config, options, false)
    // The callback's flag becomes turned, which makes draw force the root direction to TB.
    return turnToFit(options) { down -> draw(model, _config, options, down) }
}

private fun draw(
    model: RequirementModel,
    _config: Map<String, Any?>,
    options: RenderOptions,
    turned: Boolean,
): Rendered {
    val graph = buildRequirementGraph(model)
    val fs = options.fontSize ?: 16.0
    // 16 gives 14.
    val small = jsRound(fs * 0.875)
    val measurer = options.measurer ?: defaultMeasurer(options.fontFamily, options.fontFamilyMono)
    val pad = options.padding ?: 8.0

    val views = mutableListOf<NodeView>()
    val index = mutableMapOf<String, Int>()
    val cnodes = mutableListOf<CNode>()
    for (node in graph.nodes) {
        val style = resolveStyle(node.cssStyles)
        // Style bits: 1 = bold, 2 = italic.
        val bits = (if (style.bold) 1 else 0) or
            (if (style.italic) 2 else 0)
        // A node font size overrides both title and body sizes.
        val titleSize = style.fontSize ?: fs
        val bodySize = style.fontSize ?: small
        val r = node.requirement
        val el = node.element
        // Long body text wraps; the box grows with the wrapped rows.
        val kind = restyle(
            layoutLabel("«" + (r?.type ?: "Element") + "»", false, measurer, bodySize, 4000.0),
            bits, measurer,
        )
        // Names are always bold, whatever the node style adds.
        val name = restyle(layoutLabel(node.id, true, measurer, titleSize, NAME_WRAP), bits or 1, measurer)
        // Requirement nodes offer four fields and element nodes two; a node without a requirement
        // is assumed to have an element.
        val entries: List<Pair<String, String>> = if (r != null) listOf(
            "ID" to r.requirementId,
            "Text" to r.text,
            "Risk" to r.risk,
            "Verification" to r.verifyMethod,
        ) else listOf(
            "Type" to el!!.type,
            "Doc Ref" to el.docRef,
        )
        val rows = mutableListOf<Row>()
        var keyWidth = 0.0
        var valueWidth = 0.0
        var rowsHeight = 0.0
        for ((key, value) in entries) {
            // Empty values get no row.
            if (value.isEmpty()) continue
            val keyLabel = restyle(layoutLabel(key, false, measurer, bodySize, 4000.0), bits, measurer)
            val valueLabel = restyle(layoutLabel(value, true, measurer, bodySize, VALUE_WRAP), bits, measurer)
            val height = max(keyLabel.height, valueLabel.height)
            rows.add(Row(keyLabel, valueLabel, height))
            keyWidth = max(keyWidth, keyLabel.width)
            valueWidth = max(valueWidth, valueLabel.width)
            // Each row adds its taller cell plus ROW_GAP.
            rowsHeight += height + ROW_GAP
        }
        // Adds 18 below a non-empty table.
        if (rows.size > 0) rowsHeight += COLUMN_GAP * 1.5
        val headHeight = PAD_Y * 2 + kind.height + name.height
        // Example: kind 60 and name 90 give max(120, 118) = 120; keys 50 and values 100 give
        // 50+12+100+28 = 190, so the box is 190 wide.
        val width = max(
            max(MIN_WIDTH, max(kind.width, name.width) + PAD_X * 2),
            if (rows.size > 0) keyWidth + COLUMN_GAP + valueWidth + PAD_X * 2 else 0.0,
        )
        // The first node with an id keeps the index, so edges naming a duplicate id attach to that
        // first box.
        if (!index.containsKey(node.id)) index[node.id] = views.size
        val cn = cnode(width, headHeight + rowsHeight)
        cn.seq = views.size.toDouble()
        // The NodeView keeps the unenlarged size; the CNode may grow below for self-loops.
        views.add(NodeView(node, style, kind, name, rows, keyWidth, headHeight, width, headHeight + rowsHeight))
        cnodes.add(cn)
    }

    val rootDir = if (turned) "TB" else direction(graph.direction)
    val lr = rootDir == "LR" || rootDir == "RL"
    val cedges = mutableListOf<CEdge>()
    val edgeLabels = mutableListOf<Label>()
    val drawnEdges = mutableListOf<GraphEdge>()
    for (edge in graph.edges) {
        // Edges with a missing or unknown end are dropped, keeping drawnEdges, edgeLabels and
        // cedges index-aligned.
        val src = edge.start?.let { index[it] } ?: continue
        val dst = edge.end?.let { index[it] } ?: continue
        val label = layoutLabel("«" + edge.type + "»", false, measurer, small, 4000.0)
        if (src == dst) {
            // Self-loop drawn as an outward arc; reserve room on both sides
            // of the cross axis for the loop and its label.
            if (lr) {
                // Example: label height 17 adds 2*(26+17+8) = 102 to the height.
                cnodes[src].h += 2 * (LOOP + label.height + 8)
            } else {
                cnodes[src].w += 2 * (LOOP + label.width + COLUMN_GAP)
            }
        }
        drawnEdges.add(edge)
        edgeLabels.add(label)
        // The label box is padded by COLUMN_GAP in width and 4 in height.
        cedges.add(CEdge(src, dst, 1.0, label.width + COLUMN_GAP, label.height + 4, mutableListOf(), 0.0, 0.0))
    }

    val laid = compoundLayout(
        cnodes, cedges, rootDir,
        LayeredOptions(NODE_SEP, EDGE_SEP, RANK_SEP, ROW_GAP * 10),
    )

    // Must run after layout, which fills the routes, and before drawing, which reads them.
    spreadEnds(cnodes, cedges, views)

    val title = titleLabel(model.title, measurer, fs, 4000.0)
    val titleHeight = if (title.height > 0) title.height + COLUMN_GAP else 0.0
    val innerWidth = max(laid.width, title.width)
    // Centres the layout when the title is wider than it.
    val ox = pad + (innerWidth - laid.width) / 2
    val oy = pad + titleHeight
    val width = ceil(innerWidth + pad * 2)
    val height = ceil(laid.height + titleHeight + pad * 2)

    var nodesSvg = ""
    for (i in views.indices) {
        val v = views[i]
        val h = v.h
        val style = v.style
        val coated = inkFill(style)
        val muted = if (coated.isNotEmpty()) coated else " fill=\"var(--_m)\""
        // Each node group is translated to the node centre, so inner coordinates are relative to
        // that centre.
        val left = -v.w / 2
        val top = -h / 2
        var inner = "<rect x=\"" + num(left) + "\" y=\"" + num(top) +
            "\" width=\"" + num(v.w) + "\" height=\"" + num(h) +
            "\" fill=\"var(--_s)\" stroke=\"var(--_b)\"" + rounded(style.shape) + "/>" +
            labelSvg(v.kind, 0.0, top + PAD_Y + v.kind.height / 2, " class=\"pele-stereotype\" font-size=\"" + jsStr(v.kind.size) + "\"" + muted + style.text) +
            labelSvg(v.name, 0.0, top + PAD_Y + v.kind.height + v.name.height / 2, " class=\"pele-label\" font-size=\"" + jsStr(v.name.size) + "\" font-weight=\"var(--_hw)\"" + coated + style.text)
        if (v.rows.size > 0) {
            // The divider line sits headHeight below the box top.
            val dy = top + v.headHeight
            inner += "<path class=\"pele-divider\" d=\"M" + num(left) + "," + num(dy) + "H" + num(-left) + "\" stroke=\"var(--_b)\"" + style.line + "/>"
            var y = dy + PAD_Y
            var rowsSvg = ""
            for (row in v.rows) {
                rowsSvg += startText(row.key, left + PAD_X, y, " class=\"pele-field\"" + muted + style.text) +
                    startText(row.value, left + PAD_X + v.keyWidth + COLUMN_GAP, y, " class=\"pele-value\"" + coated + style.text)
                y += row.height + ROW_GAP
            }
            // All rows share bodySize, so the first key's size serves the whole group.
            inner += "<g class=\"pele-fields\" font-size=\"" + jsStr(v.rows[0].key.size) + "\">" + rowsSvg + "</g>"
        }
        nodesSvg += "<g class=\"pele-node " + (if (v.node.requirement != null) "pele-requirement" else "pele-element") + classNames(v.node.cssClasses.jsReplace(RE_DEFAULT, "")) + "\" data-id=\"" + escText(v.node.id) + "\" transform=\"translate(" + num(cnodes[i].x + ox) + "," + num(cnodes[i].y + oy) + ")\">" + inner + "</g>"
    }

    var edgesSvg = ""
    var labelsSvg = ""
    // Counts loops drawn so far per node, so each further loop is wider and reaches further.
    val loopRank = mutableMapOf<Int, Int>()
    for (i in cedges.indices) {
        val cedge = cedges[i]
        val edge = drawnEdges[i]
        val label = edgeLabels[i]
        val start = if (edge.contains) CONTAINS_RADIUS * 2 else 0.0
        var swept: EdgePath
        var labelX = cedge.labelX + ox
        var labelY = cedge.labelY + oy
        if (cedge.src == cedge.dst) {
            val v = views[cedge.src]
            val cx = cnodes[cedge.src].x + ox
            val cy = cnodes[cedge.src].y + oy
            val rank = loopRank.getOrPut(cedge.src) { 0 }
            loopRank[cedge.src] = rank + 1
            val along = (if (lr) v.w else v.h) / 2
            // Rank 0 gives 12, rank 1 gives 18, capped at half the side minus 4.
            val spread = min(along - 4, 12 + rank * 6.0)
            val reach = LOOP + rank * 8
            // Maps an outward distance and a cross offset to a point: below the node for LR or RL,
            // otherwise to its right.
            fun at(out: Double, across: Double): String =
                if (lr) num(cx + across) + "," + num(cy + v.h / 2 + out)
                else num(cx + v.w / 2 + out) + "," + num(cy + across)
            swept = EdgePath(
                d = "M" + at(start, -spread) + "C" + at(reach / 0.75, -spread) + " " + at(reach / 0.75, spread) + " " + at(0.0, spread),
                sx = if (lr) cx - spread else cx + v.w / 2, sy = if (lr) cy + v.h / 2 else cy - spread,
                sdx = if (lr) 0.0 else -1.0, sdy = if (lr) -1.0 else 0.0,
                ex = if (lr) cx + spread else cx + v.w / 2, ey = if (lr) cy + v.h / 2 else cy + spread,
                edx = if (lr) 0.0 else -1.0, edy = if (lr) -1.0 else 0.0,
            )
            // Loop labels sit just beyond the loop's reach.
            if (lr) {
                labelX = cx
                // The label sits 4 beyond the loop's reach, offset by half its own size.
                labelY = cy + v.h / 2 + reach + 4 + cedge.labelH / 2
            } else {
                labelX = cx + v.w / 2 + reach + 4 + cedge.labelW / 2
                labelY = cy
            }
        } else {
            // Only x and y in each stride of 3 are shifted; the copy leaves the layout's route
            // untouched.
            val route = cedge.route.toMutableList()
            var k = 0
            while (k < route.size) {
                route[k] = route[k] + ox
                route[k + 1] = route[k + 1] + oy
                k += 3
            }
            swept = routePath(route, null, start, 0.0)
        }
        // Containment edges are solid with the marker at their start; other edges are dashed with
        // an arrow at their end.
        edgesSvg += "<g class=\"pele-edge pele-relationship-" + (if (edge.contains) "contains" else "arrow") + "\" data-id=\"" + escText(edge.id) + "\"><path d=\"" + swept.d + "\"" + (if (edge.contains) "" else " stroke-dasharray=\"5 4\"") + "/>" + (if (edge.contains) containsMarker(swept.sx, swept.sy, swept.sdx, swept.sdy) else arrowMarker(swept.ex, swept.ey, swept.edx, swept.edy)) + "</g>"
        labelsSvg += edgeLabelSvg(edge.id, label, labelX, labelY, "")
    }

    val type = "requirement"
    // Later SVG elements paint over earlier ones, so nodes cover edges and labels.
    val body = labelSvg(title, width / 2, pad + title.height / 2, " class=\"pele-title\" font-weight=\"var(--_tw)\"") +
        (if (edgesSvg != "") "<g class=\"pele-edges\" fill=\"none\" stroke=\"var(--_l)\" stroke-linecap=\"round\">" + edgesSvg + "</g>" else "") +
        (if (labelsSvg != "") "<g class=\"pele-edge-labels\" font-size=\"" + jsStr(small) + "\" fill=\"var(--_m)\">" + labelsSvg + "</g>" else "") +
        "<g class=\"pele-nodes\">" + nodesSvg + "</g>"
    val svg = svgDocument(type, width, height, fs, options, model, body)
    return Rendered(svg, width, height, mutableListOf())
}
