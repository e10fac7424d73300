/*
 * Lays out and draws a use case diagram as an SVG string. renderUsecase decides whether the layout
 * is turned and calls draw, which runs three passes. It measures each graph node into a View plus
 * a CNode box, then runs compoundLayout and shifts the result below the title. Finally it paints
 * boundaries, nodes, edges and labels into strings that svgDocument assembles. views and cnodes
 * share indices with graph.nodes, and cedges, drawn and edgeLabels share indices with each other.
 * attachEnds runs between layout and painting because it rewrites the route end points that edges
 * are drawn from.
 */
package pele.diagrams.usecase

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt
import pele.RenderOptions
import pele.Rendered
import pele.diagrams.common.runsAcross
import pele.diagrams.common.turnToFit
import pele.js.JsRegExp
import pele.js.charCodeAt
import pele.js.cmp
import pele.js.jsHypot
import pele.js.jsMax
import pele.js.jsReplace
import pele.js.jsRound
import pele.js.jsStr
import pele.js.truthy
import pele.layout.CEdge
import pele.layout.CNode
import pele.layout.LayeredOptions
import pele.layout.cnode
import pele.layout.compoundLayout
import pele.layout.direction
import pele.layout.shiftLayout
import pele.svg.EdgePath
import pele.svg.Fill
import pele.svg.casing
import pele.svg.casingsSvg
import pele.svg.classNames
import pele.svg.edgeInk
import pele.svg.edgeLabelSvg
import pele.svg.esc
import pele.svg.escText
import pele.svg.fillUnder
import pele.svg.hollowOn
import pele.svg.inkFill
import pele.svg.labelSvg
import pele.svg.markCrossings
import pele.svg.marker
import pele.svg.markerTrim
import pele.svg.num
import pele.svg.paints
import pele.svg.resolveStyle
import pele.svg.rounded
import pele.svg.routePath
import pele.svg.setsFill
import pele.svg.svgDocument
import pele.svg.titleLabel
import pele.text.Label
import pele.text.TextMeasurer
import pele.text.defaultMeasurer
import pele.text.labelLine
import pele.text.layoutLabel
import pele.text.lineMiddle

/**
 * NODE_SEP and RANK_SEP are only defaults, which the usecase config's nodeSpacing and rankSpacing
 * can replace through numberOption; EDGE_SEP and GROUP_PAD go to the layout unchanged.
 */
private const val NODE_SEP = 32.0
private const val EDGE_SEP = 16.0
private const val RANK_SEP = 72.0
private const val GROUP_PAD = 20.0

/**
 * LOOP is the base distance a self-loop bulges from its node, and also the room added to that
 * node's box per loop while measuring.
 */
private const val LOOP = 26.0
private const val FIGURE_W = 40.0
private const val FIGURE_H = 60.0
private const val FIGURE_GAP = 6.0

/**
 * TAB_PAD pads a package tab around its title and insets boundary title placement from the frame's
 * sides; CELL_PAD and ROW_PAD pad JSON table cells and rows.
 */
private const val TAB_PAD = 6.0
private const val CELL_PAD = 10.0
private const val ROW_PAD = 8.0
private const val FOLD = 9.0

/**
 * EXTENSION is the length of the generalization triangle and so how far its edge is trimmed;
 * PORT_GAP caps the spacing between edge ends sharing a node side.
 */
private const val EXTENSION = 12.0
private const val PORT_GAP = 14.0

private const val SHAPE_ATTRS = " fill=\"var(--_s)\" stroke=\"var(--_b)\""

/**
 * The two prefix patterns below strip leading default class tokens before classNames builds a
 * class attribute.
 */
private val RE_MARKUP = JsRegExp("[&<>\\\\]", "g")
private val RE_DEFAULT = JsRegExp("^default\\s?")
private val RE_RELATIONSHIP = JsRegExp("^default relationship relationship-\\S+\\s?")

/**
 * Only a Double above zero is taken from config["usecase"][key], capped at 2000, so 5000.0 gives
 * 2000.0. Zero, negatives, non-Double values or a missing usecase map all give the fallback.
 */
private fun numberOption(config: Map<String, Any?>, key: String, fallback: Double): Double {
    val inner = config["usecase"] as? Map<*, *>
    val value = inner?.get(key)
    return if (value is Double && value > 0.0) min(value, 2000.0) else fallback
}

/** Escapes markup characters and backslashes as numeric character references. */
private fun literal(text: String): String = text.jsReplace(RE_MARKUP) { "&#${it.value.charCodeAt(0)};" }

/**
 * Plain text is escaped through literal first; markdown text and null or empty input reach
 * layoutLabel untouched. base carries the font style bits draw builds (1 bold, 2 italic).
 */
private fun text(
    raw: String?, markdown: Boolean, measurer: TextMeasurer, size: Double, wrap: Double, base: Int = 0
): Label = layoutLabel(if (!raw.isNullOrEmpty() && !markdown) literal(raw) else raw, markdown, measurer, size, wrap, base)

/** A point on a laid-out node's border: side 0 top, 1 right, 2 bottom, 3 left, offset [along] from the side's centre. */
private fun anchor(view: View, c: CNode, side: Int, along: Double): Pair<Double, Double> {
    // Right and bottom lie in the positive direction from the centre, top and left in the negative
    // one; upright marks the vertical left and right sides.
    val sign = if (side == 1 || side == 2) 1.0 else -1.0
    val upright = side == 1 || side == 3

    // Distance from the centre to the border: an actor's figure has a fixed half-width, an ellipse narrows toward its ends.
    var reach = if (upright) view.w else view.h
    reach /= 2

    var middle = 0.0

    // Kind 0 is an actor and kind 1 an ellipse; any other kind keeps half its box width or height.
    if (view.kind == 0) {
        if (upright) {
            reach = 23.0

            // The figure is drawn at the top of the actor's box, centred FIGURE_H / 2 below the
            // box top, so with h = 100 the offset is 30 - 50 = -20.
            middle = (FIGURE_H - view.h) / 2
        } else {
            reach += 2
        }
    } else if (view.kind == 1) {
        val span = (if (upright) view.h else view.w) / 2
        // For w 100, h 48, top side, along 14, reach 24 becomes 24 * sqrt(1 - 0.0784), about
        // 23.04. The max with zero keeps offsets past the ellipse's end from taking the root of a
        // negative.
        reach *= sqrt(max(1 - (along / span).pow(2.0), 0.0))
    }

    if (upright) return Pair(c.x + sign * reach, c.y + middle + along)
    return Pair(c.x + along, c.y + sign * reach)
}

/** How much of a side the edge ends attached to it may spread over. */
private fun sideLength(view: View, side: Int): Double {
    // Actors allow 30 on their left and right and 24 on top and bottom. Ellipses allow 60 percent
    // of the side because their border curves away near the ends, and other shapes allow the side
    // less 16.
    val upright = side == 1 || side == 3

    if (view.kind == 0) return if (upright) 30.0 else 12 * 2.0

    val length = if (upright) view.h else view.w

    return if (view.kind == 1) length * 0.6 else length - 16
}

/** Spreads edge ends that meet the same side of a node evenly along that side. */
private fun attachEnds(cedges: List<CEdge>, cnodes: List<CNode>, views: List<View>) {
    // Keys pack a node index and side as index * 4 + side; addEnd fills this map and the loop
    // below unpacks it.
    val sides = LinkedHashMap<Int, MutableList<End>>()

    for (e in cedges) {
        // Each point takes three slots (x, y and its axis), so last is the x index of the final
        // point and 3 reaches one point in from each end.
        val last = e.route.size - 3

        // Self-loops and routes too short to have separate ends are left alone.
        if (e.src == e.dst || last < 3) continue

        // The source end is at index 0, and index 3 is the x of the point after it.
        addEnd(cnodes, sides, e.src, e.route, 0, 3)
        // The destination end is at index last, and last - 3 is the x of the point before it,
        // which addEnd shifts to y or x as the side needs.
        addEnd(cnodes, sides, e.dst, e.route, last, last - 3)
    }

    // Routes are changed in place through each End's route reference, so the edges' own lists
    // carry the moved points into painting.
    for ((key, ends) in sides) {
        val index = key shr 2
        val side = key and 3
        val view = views[index]

        // Ends are spaced evenly but never further apart than PORT_GAP. Three ends on top of a
        // 100-wide ellipse get step min(14, 60 / 2) = 14, giving offsets -14, 0 and 14. A single
        // end gets step 0 and moves to the side's centre.
        val step = if (ends.size > 1) min(PORT_GAP, sideLength(view, side) / (ends.size - 1)) else 0.0

        // Sorting by the neighbouring point's coordinate along the side keeps ends in the order
        // their routes arrive, so adjacent edges do not cross at the node.
        ends.sortWith { a, b -> cmp(a.toward - b.toward) }

        for (i in ends.indices) {
            val (x, y) = anchor(view, cnodes[index], side, (i - (ends.size - 1) / 2.0) * step)

            ends[i].route[ends[i].at] = x
            ends[i].route[ends[i].at + 1] = y
        }
    }
}

/** A hollow generalization triangle, tip on the endpoint, pointing along the edge. */
private fun extension(x: Double, y: Double, dx: Double, dy: Double, color: String): String {
    // The base centre lies EXTENSION back along the unit direction (dx, dy), with the corners half
    // that either side along (-dy, dx). A tip at (0,0) pointing along (1,0) gives corners (-12,6)
    // and (-12,-6).
    val bx = x - dx * EXTENSION

    val by = y - dy * EXTENSION
    val half = EXTENSION / 2

    return "<path class=\"pele-marker\" d=\"M" + num(x) + "," + num(y) + "L" + num(bx - dy * half) + "," + num(by + dx * half) +
            "L" + num(bx + dy * half) + "," + num(by - dx * half) + "Z\" fill=\"var(--_bg)\" stroke=\"" + color + "\" stroke-linejoin=\"round\"/>"
}

/**
 * Sets how far an edge path is shortened at an end so it stops where its marker begins.
 */
private fun trim(type: String): Double =
    if (type == "extension") EXTENSION else markerTrim(type)

private fun mark(type: String, x: Double, y: Double, dx: Double, dy: Double, color: String, stroke: String? = null): String {
    if (type == "extension") return extension(x, y, dx, dy, color)

    // stroke is forwarded only when given, so marker otherwise applies its own default.
    if (stroke == null) return marker(type, x, y, dx, dy, color)

    return marker(type, x, y, dx, dy, color, stroke)
}

/**
 * Draws an actor's figure around the origin.
 */
private fun figure(view: View, icons: ((String) -> String?)?): String {
    val node = view.node

    val shape = view.style.shape
    val line = " fill=\"none\" stroke=\"var(--_b)\"" + view.style.line

    // Each branch sets head and radius to match its own drawing, and the business stroke below is
    // placed from them; the awesome figure keeps the defaults.
    var head = -21.0
    var radius = 9.0
    var out: String

    if (node.actorType == "hollow") {
        radius = 8.0
        out = "<circle cy=\"-21\" r=\"8\" fill=\"var(--_bg)\" stroke=\"var(--_b)\"$shape/>" +
                "<path d=\"M-20,-9H20V0H5.5L20,15.5L12,25.5L0,12L-12,25.5L-20,15.5L-5.5,0H-20Z\" fill=\"var(--_bg)\" stroke=\"var(--_b)\" stroke-linejoin=\"round\"$shape/>"
    } else if (node.actorType == "awesome") {
        out = "<path d=\"M0,-30A11,11 0 1 1 0,-8A11,11 0 1 1 0,-30ZM-20,25C-20,9 -12,-3 0,-3C12,-3 20,9 20,25C20,28 18,30 15,30H-15C-18,30 -20,28 -20,25Z\" fill=\"var(--_b)\"$shape/>"
    } else if (node.actorType == "icon") {
        head = -14.0
        radius = 12.0
        val corner = rounded(SHAPE_ATTRS + shape)
        // The icon name is escaped for the data-icon attribute. The icons callback gets the raw
        // name, and its returned markup is inserted unescaped; no callback or a null result leaves
        // the icon empty.
        val name = escText(node.icon ?: "")
        val inner = icons?.invoke(node.icon ?: "") ?: ""
        // The icon is a nested SVG with its own 24x24 viewBox
        out = "<rect x=\"-22\" y=\"-26\" width=\"44\" height=\"44\"$corner/>" +
                "<svg class=\"pele-icon\" data-icon=\"$name\" x=\"-14\" y=\"-18\" width=\"28\" height=\"28\"" +
                " viewBox=\"0 0 24 24\" fill=\"none\" stroke=\"currentColor\" stroke-width=\"2\" stroke-linecap=\"round\" stroke-linejoin=\"round\">$inner</svg>"
    } else {
        out = "<circle cy=\"-21\" r=\"9\" fill=\"var(--_s)\" stroke=\"var(--_b)\"$shape/>" +
                "<path d=\"M0,-12V10M-14,-3H14M0,10L-12,30M0,10L12,30\"$line/>"
    }

    if (node.business == true) {
        // With radius 9 and head -21, the stroke runs from (1.08, -12.09) up to (8.28, -24.51).
        val x = radius * 0.12
        val right = radius * 0.92
        val top = head - radius * 0.39
        val bottom = head + radius * 0.99
        out += "<path class=\"pele-business\" d=\"M${num(x)},${num(bottom)}L${num(right)},${num(top)}\"$line/>"
    }

    return out
}

/** Lay out and draw a `usecase` diagram. */
fun renderUsecase(model: UsecaseModel, config: Map<String, Any?>, options: RenderOptions): Rendered = if (!runsAcross(model.direction)) {
    draw(model, config, options, false)
} else turnToFit(options) { turned -> draw(model, config, options, turned) }

private fun draw(model: UsecaseModel, config: Map<String, Any?>, options: RenderOptions, turned: Boolean): Rendered {
    val graph = buildUsecaseGraph(model)

    // Font size defaults to 16 and padding to 8. The derived sizes are rounded, so 16 gives small
    // 14 (edge labels, notes, JSON rows) and tiny 13 (stereotypes).
    val size = options.fontSize ?: 16.0
    val small = (size * 0.875).jsRound()
    val tiny = (size * 0.8125).jsRound()
    val measurer = options.measurer ?: defaultMeasurer(options.fontFamily, options.fontFamilyMono)
    val pad = options.padding ?: 8.0
    val icons = options.icons

    // A turned diagram is laid out top to bottom.
    val rootDir = if (turned) "TB" else direction(model.direction)

    // sideways puts self-loops under their node in LR and RL layouts, and to the right of it
    // otherwise.
    val sideways = rootDir == "LR" || rootDir == "RL"

    val index = HashMap<String, Int>()

    // A repeated node id maps to its last node.
    for ((i, n) in graph.nodes.withIndex()) index[n.id] = i

    val views = ArrayList<View>()
    val cnodes = ArrayList<CNode>()

    // ---- Measure ----
    for (node in graph.nodes) {
        // Inline cssStyles are appended after the compiled ones, so resolveStyle sees them last.
        val style = resolveStyle(if (node.cssStyles.isNotEmpty()) node.cssCompiledStyles + node.cssStyles else node.cssCompiledStyles)

        val base = (if (style.bold) 1 else 0) or (if (style.italic) 2 else 0)
        val nodeFontSize = style.fontSize ?: size
        val markdown = node.labelType == "markdown"
        val stereotype = node.stereotype

        // Stereotypes are measured at the tiny size and shown in guillemets; a null or empty
        // stereotype is passed on unwrapped.
        val stereotypeLabel = text(if (stereotype.isNullOrEmpty()) stereotype else "\u00AB$stereotype\u00BB", false, measurer, tiny, 200.0, base)
        // Every node starts as kind 2, a rectangle or note; the branches below switch it to 0
        // actor, 1 ellipse, 3 JSON table or 4 boundary.
        val view = View(node, 2, style, stereotypeLabel, stereotypeLabel, 0.0, 0.0, ArrayList(), 0.0, 0.0, 0)
        val c: CNode

        if (node.isGroup) {
            view.kind = 4

            view.label = text(node.label, markdown, measurer, nodeFontSize, 4000.0, base)

            val titleH = view.label.height

            // The boundary's own box starts at zero size; only its paddings and minimum width are
            // set here.
            c = cnode(0.0, 0.0)

            c.isGroup = true

            c.padX = GROUP_PAD

            c.padBottom = GROUP_PAD

            // A package's title sits in a tab above its frame; other boundaries give it a header band.
            c.padTop = if (node.boundaryType == "package") titleH + TAB_PAD * 2 + 16 else if (titleH > 0) titleH + 16 else GROUP_PAD
            c.minW = view.label.width + GROUP_PAD * 2
        } else {
            val jsonRows = node.jsonRows

            if (jsonRows != null) {
                view.kind = 3

                // The title row is always bold (base or 1), and JSON text is escaped but never
                // treated as markdown.
                view.label = text(node.label, false, measurer, nodeFontSize, 4000.0, base or 1)

                var valueW = 0.0

                for (row in jsonRows) {
                    val key = text(row.key, false, measurer, small, 4000.0, base)
                    val value = text(row.value, false, measurer, small, 260.0, base)

                    view.rows.add(Pair(key, value))

                    view.keyW = max(view.keyW, key.width)

                    valueW = max(valueW, value.width)

                    // Each row is as tall as its tallest cell, or 1.5 times the small size, plus
                    // ROW_PAD; at small 14 that is at least 21 + 8 = 29. The paint pass recomputes
                    // this same height, so the two must stay alike.
                    view.h += jsMax(key.height, value.height, (small * 1.5).jsRound()) + ROW_PAD
                }

                // keyW becomes the key column's full width including padding on both sides; it
                // stays zero when no key has width.
                if (view.keyW > 0) view.keyW = view.keyW + CELL_PAD * 2

                view.headH = max(view.label.height, (nodeFontSize * 1.5).jsRound()) + ROW_PAD

                // The width covers the title and, when there are rows, both columns, with a floor
                // of 72.
                view.w = jsMax(view.label.width + CELL_PAD * 2, if (view.rows.isEmpty()) 0.0 else view.keyW + valueW + CELL_PAD * 2, 72.0)
                view.h += view.headH
            } else {
                if (!node.actorType.isNullOrEmpty()) {
                    view.kind = 0

                    view.label = text(node.label, markdown, measurer, nodeFontSize, 140.0, base)

                    view.w = jsMax(FIGURE_W, view.label.width, stereotypeLabel.width)
                    // The height stacks figure, gap, stereotype and label, since actor labels hang
                    // below the figure.
                    view.h = FIGURE_H + FIGURE_GAP + stereotypeLabel.height + view.label.height
                } else {
                    view.label = text(node.label, markdown, measurer, if (node.shape == "note") small else nodeFontSize, 180.0, base)

                    val tw = max(view.label.width, stereotypeLabel.width)
                    val th = view.label.height + stereotypeLabel.height

                    if (node.shape == "usecaseEllipse" || node.shape == "usecaseBusiness") {
                        // `business` ellipses reserve a margin for their little curve
                        view.kind = 1

                        // Ellipses are at least 88 by 48, and a business ellipse adds 16 instead
                        // of 4 to its width.
                        view.w = max(tw + node.padding * 2 + (if (node.business == true) 16 else 4), 88.0)
                        view.h = max(th + 28, 48.0)
                    } else if (node.shape == "note") {
                        view.w = tw + node.padding * 2 + 6
                        view.h = th + 18
                    } else {
                        view.w = max(tw + node.padding * 2 + 12, 80.0)
                        view.h = max(th + 24, 44.0)
                    }
                }
            }

            // Ordinary nodes enter the layout at their measured size, until self-loops below widen
            // the CNode.
            c = cnode(view.w, view.h)
        }

        // seq records the node's position in the graph's node order.
        c.seq = views.size.toDouble()

        views.add(view)
        cnodes.add(c)
    }

    // ---- Layout ----
    for ((i, node) in graph.nodes.withIndex()) cnodes[i].parent = if (node.parentId != null) (index[node.parentId] ?: -1) else -1

    val cedges = ArrayList<CEdge>()
    val edgeLabels = ArrayList<Label>()
    // drawn, edgeLabels and cedges grow together, so entry i in each describes the same edge.
    // Edges with an unknown end are left out of all three.
    val drawn = ArrayList<UsecaseGraphEdge>()

    for (edge in graph.edges) {
        val src = index[edge.start]
        val dst = index[edge.end]
        if (src == null || dst == null) continue

        // `include`/`extend` labels are wrapped in guillemets
        val semantic = edge.relationshipType == "include" || edge.relationshipType == "extend"

        val label = text(if (semantic) "\u00AB${edge.label}\u00BB" else edge.label, edge.labelType == "markdown", measurer, small, 200.0)

        if (src == dst) {
            // Make room beside the node for the self-loop and its label
            views[src].loops++

            if (sideways) {
                // Only the CNode grows, so the layout leaves room while the view keeps the shape's
                // own size. Top-down, a 50-wide label adds 2 * (26 + 62) = 176 to the width.
                cnodes[src].h += 2 * (LOOP + if (label.height > 0) label.height + 8 else 0.0)
            } else {
                cnodes[src].w += 2 * (LOOP + if (label.width > 0) label.width + 12 else 0.0)
            }
        }

        drawn.add(edge)
        edgeLabels.add(label)
        // The label box passed to the layout is padded by 12 across and 4 down; an unlabelled edge
        // reserves nothing.
        cedges.add(CEdge(src, dst, edge.minlen.toDouble(), if (label.width > 0) label.width + 12 else 0.0, if (label.height > 0) label.height + 4 else 0.0, ArrayList(), 0.0, 0.0))
    }

    val layout = compoundLayout(
        cnodes, cedges, rootDir, LayeredOptions(numberOption(config, "nodeSpacing", NODE_SEP), EDGE_SEP, numberOption(config, "rankSpacing", RANK_SEP), GROUP_PAD)
    )

    val title = titleLabel(model.title, measurer, size, 4000.0)
    val titleHeight = if (title.height > 0) title.height + 12 else 0.0

    // The diagram is at least as wide as its title; the layout is centred within it
    val inner = max(layout.width, title.width)

    // With layout width 300, title width 400 and pad 8, ox is 8 + 50 = 58.
    val ox = pad + (inner - layout.width) / 2
    val oy = pad + titleHeight

    // All nodes and routes move by the offsets, so every later coordinate is absolute within the
    // SVG.
    shiftLayout(cnodes, cedges, ox, oy)

    val width = ceil(inner + pad * 2)
    val height = ceil(layout.height + titleHeight + pad * 2)

    val crossings = HashMap<Double, MutableList<Double>>()
    // Crossings are gathered from the routes as laid out, before attachEnds moves their end
    // points; titleX reads them later.
    for (e in cedges) markCrossings(crossings, e.route)

    // Spread edge ends that share a side of a node.
    attachEnds(cedges, cnodes, views)

    // ---- Paint ----
    var clusters = ""
    // fills collects painted boundary boxes that fillUnder later checks each edge against.
    val fills = ArrayList<Fill>()
    var nodesOut = ""

    for (i in views.indices) {
        val view = views[i]
        val c = cnodes[i]
        val node = view.node

        val classes = classNames(node.cssClasses.jsReplace(RE_DEFAULT, ""))

        val id = escText(node.id)

        val textAttrs = view.style.text
        val shape = view.style.shape
        val ink = inkFill(view.style)

        // tint is the style's ink fill, or the muted colour when the style sets none.
        val tint = if (ink.isNotEmpty()) ink else " fill=\"var(--_m)\""

        val w = view.w
        val h = view.h

        // Boundaries are drawn from their laid-out CNode box.
        if (view.kind == 4) {
            val x = c.x - c.w / 2
            val top = c.y - c.h / 2

            // Only boundaries whose style paints a fill are recorded for fillUnder.
            if (paints(shape)) fills.add(Fill(doubleArrayOf(x, top, x + c.w, top + c.h), shape))

            // Without an explicit fill the boundary is drawn half transparent
            val box = " fill=\"var(--_a)\"" + (if (setsFill(shape)) "" else " fill-opacity=\"0.5\"") + " stroke=\"var(--_b)\"" + shape

            val labelAttrs = " class=\"pele-cluster-label\"" + tint + textAttrs
            val body: String

            if (node.boundaryType == "package") {
                // The tab fits the title plus padding but never grows wider than the frame, and
                // the frame starts just below it.
                val tabW = min(view.label.width + TAB_PAD * 2 + 8, c.w)
                val tabH = view.label.height + TAB_PAD * 2

                body = (
                        "<rect class=\"pele-boundary-tab\" x=\"" + num(x) + "\" y=\"" + num(top) + "\" width=\"" + num(tabW) +
                                "\" height=\"" + num(tabH) + "\"" + box + "/>" + "<rect x=\"" + num(x) + "\" y=\"" + num(top + tabH) +
                                "\" width=\"" + num(c.w) + "\" height=\"" + num(c.h - tabH) + "\"" + box + "/>" +
                                labelSvg(view.label, x + tabW / 2, top + tabH / 2, labelAttrs, icons)
                )
            } else {
                body = (
                        "<rect x=\"" + num(x) + "\" y=\"" + num(top) + "\" width=\"" + num(c.w) + "\" height=\"" + num(c.h) + "\"" +
                                rounded(box) + "/>" + labelSvg(view.label, titleX(c, view.label.width, crossings), top + 8 + view.label.height / 2, labelAttrs, icons)
                )
            }

            clusters += "<g class=\"pele-cluster pele-boundary" + classes + "\" data-id=\"" + id + "\">" + body + "</g>"
        } else {
            val kind: String
            val body: String

            if (view.kind == 0) {
                kind = "pele-actor"

                // Coordinates are node-local because the node group is translated to its centre,
                // so top is the box's upper edge.
                val top = -h / 2
                val stereotypeY = top + FIGURE_H + FIGURE_GAP + view.stereotype.height / 2

                // The figure's centre sits FIGURE_H / 2 below the top, then the stereotype
                // follows, and the label ends flush with the bottom edge.
                body = (
                        "<g class=\"pele-actor-figure\" transform=\"translate(0," + num(top + FIGURE_H / 2) + ")\">" + figure(view, icons) + "</g>" +
                                labelSvg(view.stereotype, 0.0, stereotypeY, " class=\"pele-stereotype\" font-size=\"" + tiny.jsStr() + "\" fill=\"var(--_m)\"", icons) +
                                labelSvg(view.label, 0.0, h / 2 - view.label.height / 2, " class=\"pele-label\"" + textAttrs, icons)
                )
            } else if (view.kind == 3) {
                kind = "pele-json"

                val x0 = -w / 2

                // y starts below the header row and advances by each row's height as cells are
                // placed.
                var y = -h / 2 + view.headH

                var cells = ""
                // A single path draws the line under the header and, when there is a key column,
                // the divider from the header down to the bottom.
                var lines = "M" + num(x0) + "," + num(y) + "H" + num(x0 + w)

                if (view.keyW > 0) {
                    lines += "M" + num(x0 + view.keyW) + "," + num(y) + "V" + num(h / 2)
                }

                for ((key, value) in view.rows) {
                    val rowH = jsMax(key.height, value.height, (small * 1.5).jsRound()) + ROW_PAD

                    // Keys are centred in their column, while values are left-aligned just after
                    // it through leftLabel.
                    cells += (
                            labelSvg(key, x0 + CELL_PAD + key.width / 2, y + rowH / 2, " class=\"pele-json-key\"" + tint, icons) +
                                    leftLabel(value, x0 + view.keyW + CELL_PAD, y + rowH / 2, " class=\"pele-json-value\"" + ink + textAttrs, icons)
                            )

                    y += rowH
                }

                body = (
                        "<rect x=\"" + num(x0) + "\" y=\"" + num(-h / 2) + "\" width=\"" + num(w) + "\" height=\"" + num(h) + "\"" +
                                rounded(" fill=\"var(--_s)\" stroke=\"var(--_b)\"" + shape) + "/>" +
                                "<path class=\"pele-json-lines\" d=\"" + lines + "\" fill=\"none\" stroke=\"var(--_b)\"" + view.style.line + "/>" +
                                labelSvg(
                                    view.label, 0.0, -h / 2 + view.headH / 2, " class=\"pele-label\" font-weight=\"var(--_hw)\"" + ink + textAttrs, icons
                                ) +
                                "<g font-size=\"" + small.jsStr() + "\">" + cells + "</g>"
                        )
            } else {
                // The stereotype and label stack around the centre: with stereotype height s and
                // label height l, the stereotype centre is at -l/2 and the label centre at s/2.
                val labelY = view.stereotype.height / 2
                var outline: String

                if (view.kind == 1) {
                    kind = "pele-usecase"

                    outline = (
                            "<ellipse rx=\"" + num(w / 2) + "\" ry=\"" + num(h / 2) + "\" fill=\"var(--_s)\" stroke=\"var(--_b)\"" + shape + "/>"
                            )

                    if (node.business == true) {
                        // The business mark is a short stroke across the ellipse near its right end
                        val from = w / 2 - 15
                        val to = w / 2 - 5

                        // arc(x) is the ellipse's half height at horizontal offset x.
                        val arc = { x: Double -> h / 2 * sqrt(1 - (x / (w / 2)).pow(2.0)) }

                        // With w 100 and h 48, the stroke runs from (35, 17.14) on the lower edge
                        // to (45, -10.46) on the upper one.
                        outline += (
                                "<path class=\"pele-business\" d=\"M${num(from)},${num(arc(from))}L${num(to)},${num(-arc(to))}\"" +
                                        " fill=\"none\" stroke=\"var(--_b)\"" + view.style.line + "/>"
                                )
                    }
                } else if (node.shape == "note") {
                    kind = "pele-note"

                    val r = w / 2
                    // r and b are half width and half height; the first path cuts the top-right
                    // corner by FOLD, and the second draws the fold's inner edges.
                    val b = h / 2

                    // A folded note fills and strokes the whole border, followed by the fold line
                    outline = (
                            "<path d=\"M${num(-r)},${num(-b)}H${num(r - FOLD)}L${num(r)},${num(FOLD - b)}V${num(b)}H${num(-r)}Z\"" +
                                    " fill=\"var(--_a)\" stroke=\"var(--_b)\" stroke-linejoin=\"round\"$shape/>" +
                                    "<path d=\"M${num(r - FOLD)},${num(-b)}V${num(FOLD - b)}H${num(r)}\"" +
                                    " fill=\"none\" stroke=\"var(--_b)\" stroke-linejoin=\"round\"${view.style.line}/>"
                            )
                } else {
                    kind = "pele-usecase"

                    outline = (
                            "<rect x=\"" + num(-w / 2) + "\" y=\"" + num(-h / 2) + "\" width=\"" + num(w) + "\" height=\"" + num(h) + "\"" +
                                    rounded(" fill=\"var(--_s)\" stroke=\"var(--_b)\"" + shape) + "/>"
                            )
                }

                body = (
                        outline + labelSvg(
                                    view.stereotype, 0.0, -view.label.height / 2, " class=\"pele-stereotype\" font-size=\"" + tiny.jsStr() + "\"" + tint, icons
                                ) + labelSvg(
                                    view.label,
                                    0.0,
                                    labelY,
                                    " class=\"pele-label\"" + (if (node.shape == "note") " font-size=\"" + small.jsStr() + "\"" else "") + ink + textAttrs,
                                    icons
                                )
                        )
            }

            // Each node group is translated to its centre, so the bodies above are drawn around
            // the origin.
            nodesOut += "<g class=\"pele-node $kind$classes\" data-id=\"$id\" transform=\"translate(${num(c.x)},${num(c.y)})\">$body</g>"
        }
    }

    // Casings collect background-coloured strokes drawn beneath the edges
    var casings = ""
    var edgesOut = ""
    var labelsOut = ""
    // Counts self-loops already drawn per node, so each later loop spreads wider and reaches
    // further.
    val loopSeen = HashMap<Int, Int>()

    for (i in cedges.indices) {
        val ce = cedges[i]
        val edge = drawn[i]
        val label = edgeLabels[i]
        // With neither compiled nor inline styles no style is resolved, and the lookups below fall
        // back to defaults.
        val style = if (edge.style.isNotEmpty() || edge.cssCompiledStyles.isNotEmpty()) resolveStyle(edge.cssCompiledStyles + edge.style) else null
        val startType = edge.arrowTypeStart
        val endType = edge.arrowTypeEnd

        val path: EdgePath

        if (ce.src == ce.dst) {
            // A self-loop leaves and re-enters the same side of its node; further loops on that node spread wider
            val c = cnodes[ce.src]
            val view = views[ce.src]

            val kth = loopSeen[ce.src] ?: 0
            loopSeen[ce.src] = kth + 1

            // The side matches the room added while measuring: bottom when sideways, right
            // otherwise.
            val side = if (sideways) 2 else 1

            // On a top-down ellipse 48 high the side allows 14.4 either way. The first loop gets
            // spread 8 and reach 26, the second 14 and 34, and the third 14.4 and 42.
            val spread = min(sideLength(view, side) / 2, 8 + kth * 6.0)
            val reach = LOOP + kth * 8

            val (ax, ay) = anchor(view, c, side, -spread)
            val (bx, by) = anchor(view, c, side, spread)

            val hypot = jsHypot(reach, spread)
            // Falls back to 1 should hypot be zero or not a number, keeping the divisions below
            // finite.
            val len = if (hypot.truthy()) hypot else 1.0

            // (ux, uy) is the unit vector of the loop leaving the node, combining reach outward
            // and spread along the side.
            val ux = if (sideways) spread / len else reach / len
            val uy = if (sideways) reach / len else spread / len

            val st = trim(startType)
            val et = trim(endType)

            // Builds a control point pushed outward by far, and moved another spread along the
            // side by sign when far is nonzero, so the curve bulges past both anchors.
            val out = { x: Double, y: Double, sign: Double, far: Double ->
                if (sideways) num(x + sign * spread * (if (far.truthy()) 1.0 else 0.0)) + "," + num(y + far) else num(x + far) + "," + num(y + sign * spread * (if (far.truthy()) 1.0 else 0.0))
            }

            // The drawn curve starts and ends shortened by the marker trims, while EdgePath keeps
            // the untrimmed anchors as marker tips.
            val sx = if (sideways) ax - ux * st else ax + ux * st
            val sy = if (sideways) ay + uy * st else ay - uy * st

            val ex = bx + ux * et
            val ey = by + uy * et

            path = EdgePath(
                "M" + num(sx) + "," + num(sy) + "C" + "${out(ax, ay, -1.0, reach)} ${out(bx, by, 1.0, reach)}" + " " + num(ex) + "," + num(ey),
                sx = ax, sy = ay, sdx = if (sideways) ux else -ux, sdy = if (sideways) -uy else uy, ex = bx, ey = by,
                edx = -ux, edy = -uy
            )

            // The loop label sits beyond the curve's outer reach and is centred on the node across
            // the other axis.
            if (sideways) {
                ce.labelX = c.x
                ce.labelY = max(ay, by) + reach * 0.75 + 6 + label.height / 2
            } else {
                ce.labelX = max(ax, bx) + reach * 0.75 + 8 + label.width / 2
                ce.labelY = c.y
            }
        } else {
            // Three entries per point means fewer than six is under two points; such an edge gets
            // no path, marks or label.
            if (ce.route.size < 6) continue

            path = routePath(ce.route, null, trim(startType), trim(endType))
        }

        val d = path.d

        // fillUnder reports what lies beneath the path among the recorded boundary fills: a Fill,
        // a colour string, or null.
        val under = fillUnder(d, doubleArrayOf(path.sx, path.sy, path.ex, path.ey), fills, path.tokens)

        // A Fill is turned into an ink colour through edgeInk, and a string is used as given. The
        // colour then falls back to the style's escaped stroke, then to the default line colour.
        val over = if (under is Fill) edgeInk(under, style?.line ?: "") else under as String?

        val color = if (!over.isNullOrEmpty()) over else (if (!style?.stroke.isNullOrEmpty()) esc(style!!.stroke!!) else "var(--_l)")

        // An empty, non-null over adds a casing of the path and its markers in the background
        // colour.
        if (over == "") {
            val bg = "var(--_bg)"

            casings += casing(path.d, mark(startType, path.sx, path.sy, path.sdx, path.sdy, bg, bg) + mark(endType, path.ex, path.ey, path.edx, path.edy, bg, bg), style?.line ?: "")
        }

        // The first matching rule wins: internal edges, then dotted ones, then animated ones.
        val dashes = if (edge.internal) "2 3" else if (edge.pattern == "dotted") "5 4" else if (edge.animate) "9 5" else ""

        var marks = mark(startType, path.sx, path.sy, path.sdx, path.sdy, color) + mark(endType, path.ex, path.ey, path.edx, path.edy, color)

        // Over a fill with an ink colour, the markers go through hollowOn with that fill.
        if (under != null) marks = if (!over.isNullOrEmpty()) hollowOn(marks, under as Fill) else marks

        // The relationship type becomes a pele- class, and the leading default relationship tokens
        // are stripped from edge.classes.
        edgesOut += (
                "<g class=\"pele-edge pele-${edge.relationshipType}${
                    classNames(edge.classes.jsReplace(RE_RELATIONSHIP, ""))
                }\" data-id=\"${
                    escText(edge.id)
                }\"${
                    if (!over.isNullOrEmpty()) " stroke=\"$over\"" else ""
                }${style?.line ?: ""}><path d=\"${path.d}\"${
                    if (dashes.isNotEmpty()) " stroke-dasharray=\"$dashes\"" else ""
                }/>$marks</g>"
                )

        // Uses the label position the layout left in labelX and labelY, or the one set above for
        // self-loops.
        if (label.width > 0) {
            val x = ce.labelX
            val y = ce.labelY

            // include and extend labels, already wrapped in guillemets, are drawn in the muted
            // colour.
            val semantic = edge.relationshipType == "include" || edge.relationshipType == "extend"

            labelsOut += edgeLabelSvg(edge.id, label, x, y, (if (semantic) " fill=\"var(--_m)\"" else "") + (style?.text ?: ""), icons)
        }
    }

    // Later SVG content paints over earlier content, so the order is title, boundaries, casings,
    // edges, edge labels, then nodes on top.
    val svg = svgDocument(
        "usecase",
        width,
        height,
        size,
        options,
        model,
        labelSvg(title, width / 2, pad + title.height / 2, " class=\"pele-title\" font-weight=\"var(--_tw)\"") +
                (if (clusters.isNotEmpty()) "<g class=\"pele-clusters\">$clusters</g>" else "") +
                casingsSvg(casings) + (if (edgesOut.isNotEmpty()) "<g class=\"pele-edges\" fill=\"none\" stroke=\"var(--_l)\" stroke-linecap=\"round\">$edgesOut</g>" else "") +
                (if (labelsOut.isNotEmpty()) "<g class=\"pele-edge-labels\" font-size=\"${small.jsStr()}\">$labelsOut</g>" else "") + "<g class=\"pele-nodes\">$nodesOut</g>"
    )

    return Rendered(svg, width, height, ArrayList())
}

/** Horizontal centre for a boundary's title that keeps it clear of edges crossing the boundary's top. */
private fun titleX(c: CNode, width: Double, crossings: Map<Double, List<Double>>): Double {
    // Adding 0.0 turns -0.0 into 0.0 so the key matches
    val crossed = crossings[(c.y - c.h / 2).jsRound() + 0.0]

    // The title stays centred when it is empty or no crossings are recorded at the boundary's
    // rounded top y.
    if (width == 0.0 || crossed == null) return c.x

    val left = c.x - c.w / 2 + TAB_PAD
    val right = c.x + c.w / 2 - TAB_PAD

    // Only crossings strictly inside the inset frame count, and right is appended so the last gap
    // is closed.
    val cuts = crossed.filter { it > left && it < right }.sortedWith { a, b -> cmp(a - b) }.toMutableList()

    cuts.add(right)

    // need is the half title width plus TAB_PAD clearance, so a gap must be at least twice need to
    // hold the title.
    val need = width / 2 + TAB_PAD

    // Among the gaps between crossings wide enough for the title, take the spot nearest the centre;
    // only when none is wide enough does the title go in the middle of the widest gap
    var best = c.x
    var bestOff = Double.POSITIVE_INFINITY
    var widest = 0.0
    var from = left

    for (cut in cuts) {
        if (cut - from >= need * 2) {
            // Clamps the centre into the gap. With c.x 100, c.w 200, width 40 and a crossing at
            // 90, need is 26. The gap 6..90 gives 64 (36 off centre) and 90..194 gives 116 (16
            // off), so 116 wins.
            val x = min(max(c.x, from + need), cut - need)

            if (abs(x - c.x) < bestOff) {
                bestOff = abs(x - c.x)
                best = x
            }
        } else if (bestOff == Double.POSITIVE_INFINITY && cut - from > widest) {
            // Once any gap fits, widest is no longer consulted.
            widest = cut - from

            best = (from + cut) / 2
        }

        from = cut
    }

    return best
}

/** A label block anchored at its left edge instead of its centre. */
private fun leftLabel(label: Label, x: Double, cy: Double, attrs: String, icons: ((String) -> String)?): String {
    // A single-line label is centred at x plus half its width, which puts its left edge at x.
    if (label.lines.size < 2) return labelSvg(label, x + label.width / 2, cy, attrs, icons)

    var out = ""

    // Each line is drawn separately, shifted by its own width so it starts at x, at the block's
    // top plus that line's middle.
    for (i in label.lines.indices) {
        out += labelSvg(
            labelLine(label, i), x + label.widths[i] / 2, cy - label.height / 2 + lineMiddle(label, i), attrs, icons
        )
    }

    return out
}

/** Records a route end lying on a side of a non-group node, keyed by node and side. */
private fun addEnd(cnodes: List<CNode>, sides: LinkedHashMap<Int, MutableList<End>>, index: Int, route: MutableList<Double>, at: Int, next: Int) {
    val c = cnodes[index]
    // Only ends on ordinary nodes are spread; boundaries are skipped.
    if (c.isGroup) return

    val dx = route[at] - c.x
    val dy = route[at + 1] - c.y

    val side: Int

    // An end within 0.5 of the top or bottom edge counts as on that side, and this test runs
    // first, so a corner point counts as top or bottom. Ends on neither side are left alone.
    if (abs(abs(dy) - c.h / 2) < 0.5) {
        side = if (dy < 0) 0 else 2
    } else if (abs(abs(dx) - c.w / 2) < 0.5) {
        side = if (dx < 0) 3 else 1
    } else return

    // Index 5, side 2 gives key 22, which attachEnds turns back into 22 shr 2 = 5 and 22 and 3 =
    // 2.
    val key = index * 4 + side
    // For the odd left and right sides, toward is the neighbouring point's y; for top and bottom
    // it is its x, the coordinate that runs along the side.
    val end = End(route, at, route[next + if (side and 1 != 0) 1 else 0])

    // add returns true, so put runs only when the key has no list yet.
    sides[key]?.add(end) ?: sides.put(key, arrayListOf(end))
}
