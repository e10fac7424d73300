/*
 * Renders an entity-relationship diagram as an SVG string. renderEr decides whether a turned
 * layout may be tried, and draw does the work. draw first sizes each entity: a name-only box, or a
 * header over attribute rows measured into four columns. Each self-loop reserves room beside its
 * entity, and the other relationships become layout edges. After compoundLayout, spreadEnds fans
 * out link ends that share a box side and shiftLayout moves everything under the title. Clusters,
 * striped entity boxes, edges (straightened and pulled onto the drawn boxes, or drawn by hand as
 * loops) and edge labels are then emitted as layered groups.
 */
package pele.diagrams.er

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.sign
import pele.LinkInfo
import pele.RenderOptions
import pele.Rendered
import pele.diagrams.common.parseGenericTypes
import pele.diagrams.common.runsAcross
import pele.diagrams.common.turnToFit
import pele.js.JsRegExp
import pele.js.cmp
import pele.js.jsHypot
import pele.js.jsReplace
import pele.js.jsRound
import pele.js.jsSlice
import pele.js.jsStr
import pele.layout.CEdge
import pele.layout.CNode
import pele.layout.LayeredOptions
import pele.layout.cnode
import pele.layout.compoundLayout
import pele.layout.direction
import pele.layout.shiftLayout
import pele.svg.Fill
import pele.svg.casing
import pele.svg.casingsSvg
import pele.svg.classNames
import pele.svg.clusterTitleX
import pele.svg.edgeInk
import pele.svg.edgeLabelSvg
import pele.svg.esc
import pele.svg.escText
import pele.svg.fillUnder
import pele.svg.hollowOn
import pele.svg.ink
import pele.svg.inkFill
import pele.svg.labelSvg
import pele.svg.markCrossings
import pele.svg.num
import pele.svg.paints
import pele.svg.resolveStyle
import pele.svg.rounded
import pele.svg.routePath
import pele.svg.setsFill
import pele.svg.sharedStyle
import pele.svg.spanStyle
import pele.svg.svgDocument
import pele.svg.textStyle
import pele.svg.titleLabel
import pele.text.Label
import pele.text.decodeEntities
import pele.text.defaultMeasurer
import pele.text.hasMath
import pele.text.labelLine
import pele.text.layoutLabel
import pele.text.lineMiddle
import pele.util.internalLink
import pele.util.relAttr

/**
 * Matches a font-family declaration that follows a quote or semicolon in the style text, so a
 * longer property name ending in font-family is not counted.
 */
private val RE_FONT_FAMILY = JsRegExp("""[";]font-family:""")

private val RE_LT = JsRegExp("<", "g")
private val RE_GT = JsRegExp(">", "g")

/** Converts `~T~` generic markers and escapes the angle brackets they turn into. */
private fun cellText(raw: String): String {
    // Only text that parseGenericTypes actually changed is escaped; unchanged text is returned as
    // it came in.
    val parsed = parseGenericTypes(raw)
    if (parsed == raw) return raw
    return parsed.jsReplace(RE_LT, "&lt;").jsReplace(RE_GT, "&gt;")
}

/**
 * Strips a leading "default" class and one optional whitespace character before the classes are
 * turned into attribute text.
 */
private val RE_DEFAULT = JsRegExp("^default\\s?")

/**
 * Tested against the class text plus a trailing space, so the class matches whether or not it
 * comes last.
 */
private val RE_INTERNAL_LINK = JsRegExp(" internal-link(?: |$)")

/** Fill and stroke of an entity box. */
private const val BOX_ATTRS = " fill=\"var(--_s)\" stroke=\"var(--_b)\""

// ----- sizing constants -----

private const val NODE_SEP = 48.0
/**
 * EDGE_SEP is passed to the layout unchanged, while NODE_SEP and RANK_SEP are only defaults that
 * er.nodeSpacing and er.rankSpacing can override through numberOption.
 */
private const val EDGE_SEP = 20.0
private const val RANK_SEP = 64.0
/**
 * Padding on a group's sides and bottom, and on its top when the group has no label.
 */
private const val GROUP_PAD = 20.0

/** Depth of a self-loop's curve beyond its straight stub. */
private const val LOOP = 28.0

/** Minimum band one self-loop takes along its entity's side. */
private const val LOOP_BAND = 38.0

/**
 * MIN_WIDTH is the narrowest any entity or group frame is drawn; the BOX_PAD values surround a
 * name-only box.
 */
private const val MIN_WIDTH = 96.0
private const val BOX_PAD_X = 18.0
private const val BOX_PAD_Y = 12.0

/** Padding above and below the entity name in the header. */
private const val HEAD_PAD_Y = 9.0
/**
 * CELL_PAD_X insets the first column from the box edge, and CELL_GAP separates used columns only.
 */
private const val CELL_PAD_X = 12.0
private const val CELL_GAP = 16.0
/** 4.5px above plus 4.5px below the text line of a row. */
private const val ROW_PAD = 9.0

/**
 * Only the comment column wraps, at this width; the other cells use NO_WRAP.
 */
private const val COMMENT_WRAP = 260.0

/** Wrap width large enough that attribute cells never wrap. */
private const val NO_WRAP = 1e6

/** Entities with no self-loops, so they all share one list instead of allocating their own. */
private val NO_LOOPS: List<Loop> = emptyList()

/**
 * Spreads the ends of links that meet the same side of a box evenly along that side, ordered by
 * where each link heads next so that they do not cross.
 */
private fun spreadEnds(cedges: List<CEdge>, cnodes: List<CNode>, views: List<NodeView>) {
    // One link end on a side: its route, the index of its point, and the coordinate of the next
    // point along that side.
    class End(val route: MutableList<Double>, val at: Int, val toward: Double)

    // Keyed by node * 4 + side, with sides 0 top, 1 right, 2 bottom and 3 left. For example, node
    // 5's left side is key 23, and key shr 2 gives the node back.
    val sides = LinkedHashMap<Int, MutableList<End>>()
    fun add(node: Int, route: MutableList<Double>, i: Int, next: Int) {
        val c = cnodes[node]
        val dx = route[i] - c.x
        val dy = route[i + 1] - c.y
        val side = when {
            // A point counts as on a side when it lies within 0.5 of the half extent. Top and
            // bottom are checked first, so a corner point goes to them. A point on no side is
            // ignored.
            abs(abs(dy) - c.h / 2) < 0.5 -> if (dy < 0) 0 else 2
            abs(abs(dx) - c.w / 2) < 0.5 -> if (dx < 0) 3 else 1
            else -> return
        }
        val key = node * 4 + side
        /**
         * For left and right sides the sort key is the next point's y (index next + 1); for top
         * and bottom it is the next point's x.
         */
        val end = End(route, i, route[next + if (side and 1 != 0) 1 else 0])
        val list = sides[key]
        if (list != null) list.add(end) else sides[key] = arrayListOf(end)
    }
    for (e in cedges) {
        // Routes are flat x, y, axis triples, so the last point starts three from the end; routes
        // with fewer than two points and self-loops are skipped.
        val end = e.route.size - 3
        // end < 3 means the route has fewer than six numbers, that is, fewer than two points.
        if (e.src == e.dst || end < 3) continue
        // The source end is point 0, and its neighbour starts at index 3. The destination end is
        // the last point, and its neighbour starts three numbers earlier.
        add(e.src, e.route, 0, 3)
        add(e.dst, e.route, end, end - 3)
    }
    for ((key, ends) in sides) {
        // A lone end on a side stays where the layout put it.
        if (ends.size < 2) continue
        val node = key shr 2
        val vertical = key and 1 == 1
        // Groups use the layout frame. Entities use their drawn size, which is smaller than the
        // layout node when loop room was reserved.
        val length =
            if (cnodes[node].isGroup) if (vertical) cnodes[node].h else cnodes[node].w
            else if (vertical) views[node].h else views[node].w
        // Ends are at most 18 apart and closer when the side, less 14 at each end, is too short;
        // the gap is never negative. For 3 ends on a 100-long side, (100 - 28) / 2 = 36 is capped
        // at 18. For 4 ends on a 40-long side, the gap is 12 / 3 = 4.
        val step = maxOf(minOf(18.0, (length - 28.0) / (ends.size - 1)), 0.0)
        val center = if (vertical) cnodes[node].y else cnodes[node].x
        // Order the ends by where each heads, so the spread lines do not cross.
        ends.sortWith { p, q -> cmp(p.toward - q.toward) }
        for (j in ends.indices) {
            val p = ends[j]
            // Offsets are centred on the side's middle: for 4 ends they are -1.5, -0.5, 0.5 and
            // 1.5 steps. Only the coordinate along the side changes.
            p.route[p.at + if (vertical) 1 else 0] = center + (j - (ends.size - 1) / 2.0) * step
        }
    }
}

// ----- render -----

private fun numberOption(config: Map<String, Any?>, key: String, fallback: Double): Double {
    // Reads config["er"][key]. Only a positive Double is used, capped at 2000; missing,
    // non-Double, zero or negative values give the fallback.
    val value = (config["er"] as? Map<*, *>)?.get(key)
    return if (value is Double && value > 0) value.coerceAtMost(2000.0) else fallback
}

/** The `<text>` a laid-out label prints as, emitted left-anchored at (x, y) — for cell text. */
private fun textLeft(
    label: Label,
    x: Double,
    y: Double,
    attrs: String,
    icons: ((String) -> String)?,
    mono: Int = 0
): String {
    // An empty label produces no markup at all.
    val lines = label.lines
    if (lines.isEmpty()) return ""
    // Fast path for one plain run whose style equals mono exactly. In monospace a double space
    // forces the slow path, which sets xml:space="preserve" so the spaces are not collapsed.
    lines.singleOrNull()?.singleOrNull()?.takeIf {
        it.icon == null && it.math == null && it.style == mono && (mono == 0 || "  " !in it.text)
    }?.let {
        return "<text" + textStyle(attrs, mono) + " x=\"" + num(x) + "\" y=\"" + num(y) + "\">" +
            esc(it.text) + "</text>"
    }
    // A shared style is set once on the element; each span writes only what differs.
    val shared = sharedStyle(label)
    // 0.35 of the font size is the offset from a line's middle to its baseline, so y is treated as
    // the first line's baseline and top as that line's top.
    val shift = label.size * 0.35
    val top = y - shift - label.lineHeight / 2
    val body = StringBuilder()
    // Math lines and icons are drawn after the text element.
    val extra = StringBuilder()
    for ((i, line) in lines.withIndex()) {
        val middle = top + lineMiddle(label, i)
        // A math line goes through labelSvg centred at x plus half the line width, so it starts at
        // the same left edge as the text lines.
        if (hasMath(line)) {
            extra.append(labelSvg(labelLine(label, i), x + label.widths[i] / 2, middle, attrs, icons))
            continue
        }
        val ly = middle + shift
        // When a line holds an icon, every span gets explicit coordinates because icons are
        // separate elements; otherwise only the first text span is placed and the rest flow after
        // it.
        val fixed = line.any { it.icon != null }
        var cx = x
        var moved = false
        for (run in line) {
            val icon = run.icon
            if (icon != null) {
                val side = label.size * 1.1
                extra.append("<svg class=\"pele-icon\" data-icon=\"").append(escText(icon))
                    .append("\" x=\"").append(num(cx)).append("\" y=\"")
                    .append(num(ly - label.size * 0.35 - side / 2)).append("\" width=\"")
                    .append(num(side)).append("\" height=\"").append(num(side))
                    .append("\" viewBox=\"0 0 24 24\" fill=\"none\" stroke=\"currentColor\"")
                    .append(" stroke-width=\"2\" stroke-linecap=\"round\" stroke-linejoin=\"round\">")
                    .append(icons?.invoke(icon) ?: "").append("</svg>")
            } else if (run.text != "") {
                val where = if (!fixed && moved) "" else " x=\"" + num(cx) + "\" y=\"" + num(ly) + "\""
                // Each span writes only the style bits that the shared style on the text element
                // does not already cover.
                body.append("<tspan").append(where).append(spanStyle(run.style and shared.inv())).append(">")
                    .append(esc(run.text)).append("</tspan>")
                moved = true
            }
            // cx advances past icons and empty runs too, so later runs keep their measured
            // positions.
            cx += run.width
        }
    }
    return "<text" + textStyle(attrs, shared) + " xml:space=\"preserve\">" + body + "</text>" + extra
}

fun renderEr(db: ErDb, config: Map<String, Any?>, options: RenderOptions): Rendered {
    // Directions that do not run across are drawn once unturned; the others go through turnToFit,
    // which calls draw with the turned flag.
    if (!runsAcross(db.direction)) return draw(db, config, options, false)
    return turnToFit(options) { draw(db, config, options, it) }
}

private fun draw(db: ErDb, config: Map<String, Any?>, options: RenderOptions, turned: Boolean): Rendered {
    val graph = buildErGraph(db)
    // Attribute cells use the monospace face only when options.monospace lists "attributes".
    val attributeMono = options.monospace?.contains("attributes") == true
    val fontSize = options.fontSize ?: 16.0
    // Edge and cell text defaults to 0.875 of the font size: 14 for a size of 16.
    val labelSize = jsRound(fontSize * 0.875) // edge labels
    val measurer = options.measurer ?: defaultMeasurer(options.fontFamily, options.fontFamilyMono)
    val icons = options.icons
    val padding = options.padding ?: 8.0

    // ------- layout graph -------
    val index = LinkedHashMap<String, Int>()
    val views = ArrayList<NodeView>()
    val cnodes = ArrayList<CNode>()
    // Node positions are shared: graph.nodes, views and cnodes all use the same index.
    for ((i, n) in graph.nodes.withIndex()) index[n.id] = i

    val cedges = ArrayList<CEdge>()
    val edgeLabels = ArrayList<Label>()
    val drawnEdges = ArrayList<ErGraphEdge>()
    val loops = LinkedHashMap<Int, MutableList<Loop>>()
    val loopOf = ArrayList<Loop?>()
    // An edge whose end is not a known node is dropped. cedges, drawnEdges, edgeLabels and loopOf
    // are appended together, so one edge index addresses all four.
    for (e in graph.edges) {
        val s = index[e.start] ?: continue
        val t = index[e.end] ?: continue
        // Relationship labels wrap at 200.
        val lbl = layoutLabel(e.label, true, measurer, labelSize, 200.0)
        // Self-loops are collected per entity and drawn beside it.
        val rel = Loop(lbl, 0.0, 0.0)
        if (s == t) loops.getOrPut(s) { ArrayList() }.add(rel)
        loopOf.add(rel.takeIf { s == t }); drawnEdges.add(e); edgeLabels.add(lbl)
        // The layout gets the label's size plus 12 across and 4 down as room for an edge label, or
        // zero when there is no label.
        cedges.add(CEdge(s, t, 1.0,
            if (lbl.width > 0) lbl.width + 12 else 0.0,
            if (lbl.height > 0) lbl.height + 4 else 0.0,
            ArrayList(), 0.0, 0.0))
    }

    // Whether an entity is laid out across: the nearest enclosing group that sets a direction
    // decides, otherwise the diagram's direction.
    fun horizontalAt(i: Int): Boolean {
        // The walk up the parent chain is bounded by the node count, so it ends even if parents
        // formed a cycle.
        var at = i
        for (steps in 0 until graph.nodes.size) {
            val parent = graph.nodes[at].parentId
            val up = parent?.let { index[it] } ?: break
            val dir = graph.nodes[up].dir
            if (!dir.isNullOrEmpty()) return dir == "LR" || dir == "RL"
            at = up
        }
        // A turned drawing is always laid out top to bottom, so it never counts as across.
        return !turned && (db.direction == "LR" || db.direction == "RL")
    }

    for ((i, n) in graph.nodes.withIndex()) {
        // The node's own cssStyles come after the compiled class styles.
        val styles = if (n.cssStyles.isNotEmpty()) n.cssCompiledStyles + n.cssStyles else n.cssCompiledStyles
        val sty = resolveStyle(styles)
        // Style bits: 1 is bold, 2 is italic, and 4 (below) is monospace.
        val fontStyle = (if (sty.bold) 1 else 0) or (if (sty.italic) 2 else 0)
        // A node that sets its own font-family keeps it instead of the monospace face.
        val mono = if (attributeMono && !RE_FONT_FAMILY.test(sty.text)) 4 else 0
        val size = sty.fontSize ?: fontSize
        // A node font size overrides all three text sizes. By default, cells use labelSize and
        // keys use 0.75 of the font size (12 for 16).
        val cellSize = sty.fontSize ?: labelSize
        val keyFont = sty.fontSize ?: jsRound(fontSize * 0.75)
        // Group titles wrap at 4000. Entity names wrap at 240 and show the alias when one is set.
        val label = if (n.isGroup) {
            layoutLabel(n.label, true, measurer, size, 4000.0, fontStyle)
        } else {
            layoutLabel(n.alias.ifEmpty { n.label }, true, measurer, size, 240.0, fontStyle)
        }
        val boxLoops = loops[i] ?: NO_LOOPS
        // Loops leave an entity laid out across from below, otherwise from its right side.
        val horizontal = boxLoops.isNotEmpty() && !n.isGroup && horizontalAt(i)
        val view = NodeView(n, sty, label, 0.0, 0.0, 0.0, ArrayList(), ArrayList(), cellSize, keyFont, mono, horizontal)

        // Loops stack side by side along the box; each band fits its label.
        var need = 0.0
        var along = 0.0
        for (loop in boxLoops) {
            // Each band is at least LOOP_BAND or wide enough for its label. need keeps the largest
            // label extent away from the box, and along sums the bands.
            loop.band = maxOf(LOOP_BAND, if (horizontal) loop.label.width + 12 else loop.label.height + 6)
            along += loop.band
            need = maxOf(need, if (horizontal) loop.label.height else loop.label.width)
        }
        // When loops run along the bottom, the box must be wide enough for all their bands plus 8.
        val floor = maxOf(MIN_WIDTH, if (horizontal) along + 8 else 0.0)

        val cn: CNode
        if (n.isGroup) {
            // Groups become compound nodes; their frame is drawn around the children afterwards.
            cn = cnode(0.0, 0.0)
            cn.isGroup = true
            cn.dir = if (n.dir.isNullOrEmpty()) null else direction(n.dir)
            // The top padding fits the group label plus 16.
            cn.padX = GROUP_PAD; cn.padTop = if (view.label.height > 0) view.label.height + 16 else GROUP_PAD; cn.padBottom = GROUP_PAD
            // The frame is at least as wide as its label.
            cn.minW = maxOf(view.label.width + 2 * GROUP_PAD - 12, MIN_WIDTH)
        } else {
            // The header is at least 1.5 times the name size, rounded: 24 for a size of 16.
            val head = maxOf(label.height, jsRound(size * 1.5)) // header cell
            if (n.attributes.isEmpty()) {
                view.w = maxOf(label.width + 2 * BOX_PAD_X, floor)
                // With loops on the right side, a name-only box must be tall enough for its
                // stacked bands plus 8.
                view.h = maxOf(head + 2 * BOX_PAD_Y, if (horizontal) 0.0 else along + 8)
            } else {
                // A row is at least 1.5 times the cell size and grows to its tallest cell, such as
                // a wrapped comment.
                val rowH = jsRound(cellSize * 1.5)
                // Widest cell per column, in the order type, name, keys, comment.
                val widths = DoubleArray(4)
                for (a in n.attributes) {
                    val cells = Cells(
                        type = layoutLabel(cellText(a.type), true, measurer, cellSize, NO_WRAP, fontStyle or mono),
                        name = layoutLabel(cellText(a.name), true, measurer, cellSize, NO_WRAP, fontStyle or mono),
                        keys = layoutLabel(a.keys.joinToString(", "), false, measurer, keyFont, NO_WRAP, fontStyle or mono),
                        comment = layoutLabel(cellText(a.comment), true, measurer, cellSize, COMMENT_WRAP, fontStyle)
                    )
                    var rh = rowH
                    for (c in 0..3) {
                        if (cells[c].width > widths[c]) widths[c] = cells[c].width
                        if (cells[c].height > rh) rh = cells[c].height
                    }
                    view.rows.add(Row(cells, rh + ROW_PAD)) // 4.5px breathing room above and below the text
                    view.h += rh + ROW_PAD
                }
                var sum = 0.0; var used = 0
                // Empty columns add neither width nor gap. For widths 40, 60, 0 and 0, sum = 40 +
                // 16 + 60 = 116 with used = 2.
                for (w in widths) if (w != 0.0) { sum += w + (if (used > 0) CELL_GAP else 0.0); used++ }
                // The box is the widest of: its columns plus padding, its name plus padding, and
                // the floor.
                view.w = maxOf(sum + 2 * CELL_PAD_X, label.width + 2 * BOX_PAD_X, floor)
                // column x-offsets; spare width is shared equally among the used columns
                var x = CELL_PAD_X
                // Width left over after the columns and padding is split equally among the used
                // columns.
                val extra = if (used > 0) (view.w - sum - 2 * CELL_PAD_X) / used else 0.0
                for (w in widths) {
                    view.cols.add(x)
                    // An empty column gets the same x as the next one, and cols always holds four
                    // offsets.
                    if (w > 0.0) x += w + extra + CELL_GAP
                }
                view.headH = head + 2 * HEAD_PAD_Y
                view.h += view.headH
            }
            // Room beside (or below) the box for its loops and their labels.
            val extra = if (boxLoops.isNotEmpty()) 2 * (49.0 + need) else 0.0
            cn = if (horizontal) cnode(view.w, view.h + extra) else cnode(view.w + extra, view.h)
        }
        // Records the order in which nodes were created.
        cn.seq = views.size.toDouble() // discovery order
        views.add(view); cnodes.add(cn)
    }
    // Parents are resolved after every node exists, since a parent may come later in the list; -1
    // marks a top-level node.
    for ((i, n) in graph.nodes.withIndex()) cnodes[i].parent = n.parentId?.let { index[it] } ?: -1

    val options0 = LayeredOptions(numberOption(config, "nodeSpacing", NODE_SEP),
        EDGE_SEP, numberOption(config, "rankSpacing", RANK_SEP), 24.0)
    // A turned drawing is laid out top to bottom.
    val laid = compoundLayout(cnodes, cedges, if (turned) "TB" else direction(db.direction), options0)
    // Runs before shiftLayout, so it works in layout coordinates.
    spreadEnds(cedges, cnodes, views)

    // Widen the canvas for loops drawn to the right of a group.
    var loopSpan = laid.width
    // Group loops sit to the right of the frame, so the canvas must reach past the widest loop
    // label.
    for ((node, boxLoops) in loops) {
        if (!cnodes[node].isGroup) continue
        var deepest = 0.0
        for (loop in boxLoops) deepest = maxOf(deepest, loop.label.width)
        loopSpan = maxOf(loopSpan, cnodes[node].x + cnodes[node].w / 2 + 18.0 + 21.0 + 10 + deepest)
    }

    // ------- diagram title -------
    val title = titleLabel(db.title, measurer, fontSize, 4000.0)
    val titleH = if (title.height > 0) title.height + 12 else 0.0
    // Centre the layout under a wider title.
    val inner = maxOf(loopSpan, title.width)
    // When the title is wider than the layout, the layout is centred under it.
    val contentX = padding + (inner - loopSpan) / 2
    val contentY = padding + titleH

    shiftLayout(cnodes, cedges, contentX, contentY)

    // Canvas sizes are rounded up to whole units.
    val width = ceil(inner + 2 * padding)
    val height = ceil(laid.height + titleH + 2 * padding)

    val sb = StringBuilder()
    val linkList = ArrayList<LinkInfo>()

    // -- clusters and entities --
    val crossings = hashMapOf<Double, MutableList<Double>>().also { out ->
        if (cnodes.any { it.isGroup }) cedges.forEach { markCrossings(out, it.route) }
    }
    val clusters = StringBuilder()
    val fills = ArrayList<Fill>()
    for ((i, view) in views.withIndex()) {
        val c = cnodes[i]
        val n = view.node
        val css = classNames(n.cssClasses.jsReplace(RE_DEFAULT, ""))
        if (c.isGroup) {
            // A group's view takes its final layout size, so the loop scaling and inset below see
            // the frame.
            view.w = c.w; view.h = c.h
            val x = c.x - c.w / 2; val y = c.y - c.h / 2
            val lx = clusterTitleX(c, view.label.width, crossings, GROUP_PAD)
            // Painted group frames are recorded so fillUnder can give edges over them a
            // contrasting ink.
            if (paints(view.style.shape)) fills.add(Fill(doubleArrayOf(x, y, x + c.w, y + c.h), view.style.shape))
            clusters.append("<g class=\"pele-cluster").append(css).append("\" data-id=\"")
                .append(escText(n.id)).append("\">")
                .append("<rect x=\"").append(num(x)).append("\" y=\"").append(num(y))
                .append("\" width=\"").append(num(c.w)).append("\" height=\"").append(num(c.h))
                .append("\" fill=\"var(--_a)\"").append(if (setsFill(view.style.shape)) "" else " fill-opacity=\"0.5\"")
                .append(" stroke=\"var(--_b)\"").append(rounded(view.style.shape)).append("/>")
                .append(labelSvg(view.label, lx, y + 8 + view.label.height / 2,
                    " class=\"pele-cluster-label\"" + inkFill(view.style, "var(--_m)") + view.style.text, icons))
                .append("</g>")
            continue
        }
        val w = view.w; val h = view.h
        val bx = -w / 2; val by = -h / 2
        val sty = view.style.text
        val colour = inkFill(view.style)
        // The secondary cells use the node's own ink when it sets one, otherwise var(--_m).
        val panel = if (colour.isNotEmpty()) colour else " fill=\"var(--_m)\""
        val box = "x=\"" + num(bx) + "\" y=\"" + num(by) + "\" width=\"" + num(w) + "\" height=\"" + num(h) + "\""
        // Header label centred in the head strip, or in the box when there are no rows.
        var titleSvg = labelSvg(view.label, 0.0,
            if (view.rows.size > 0) by + view.headH / 2 else 0.0,
            " class=\"pele-label\"" + colour + sty, icons)
        val rawName = decodeEntities(n.alias.ifEmpty { n.label })
        // Only an entity with the internal-link class, a non-empty title and links not turned off
        // is wrapped. href appears only when internalLink allows it, while data-href is always
        // written.
        if (RE_INTERNAL_LINK.test("$css ") && titleSvg != "" && options.links != false) {
            val safe = internalLink(rawName, options)
            val n2 = esc(rawName)
            titleSvg = "<a class=\"internal-link\"" +
                (if (safe) " href=\"" + n2 + "\"" + relAttr(options) else "") +
                " data-href=\"" + n2 + "\">" + titleSvg + "</a>"
            linkList.add(LinkInfo(n.label, rawName, true))
        }
        sb.append("<g class=\"pele-node pele-entity").append(css).append("\" data-id=\"")
            .append(escText(n.label)).append("\" transform=\"translate(").append(num(c.x)).append(",").append(num(c.y)).append(")\">")
        if (view.rows.size == 0) {
            sb.append("<rect ").append(box).append(rounded(BOX_ATTRS + view.style.shape)).append("/>")
            sb.append(titleSvg)
        } else {
            // Row text lines use the cell size, not the header size.
            val lineH = jsRound(view.rowSize * 1.5)
            val edge = view.style.stroke.let { if (it.isNullOrEmpty()) "var(--_b)" else esc(it) }
            // Every other row gets a stripe; the last one keeps the box's rounded bottom.
            val stripes = StringBuilder()
            val cells = StringBuilder()
            var y = by + view.headH
            for ((r, row) in view.rows.withIndex()) {
                // Rows 0, 2, 4 and so on get a stripe.
                if (r % 2 == 0) {
                    val x = "x=\"" + num(bx) + "\" width=\"" + num(w) + "\""
                    // The last striped row is drawn twice: once rounded, for the bottom corners,
                    // and once as a square top half that covers its rounded top corners.
                    if (r == view.rows.size - 1) {
                        stripes.append("<rect ").append(x).append(" y=\"").append(num(y)).append("\" height=\"").append(num(row.h)).append("\" style=\"rx:var(--_r)\"/>")
                            .append("<rect ").append(x).append(" y=\"").append(num(y)).append("\" height=\"").append(num(row.h / 2)).append("\"/>")
                    } else {
                        stripes.append("<rect ").append(x).append(" y=\"").append(num(y)).append("\" height=\"").append(num(row.h)).append("\"/>")
                    }
                }
                // Baseline: row top, plus half of ROW_PAD, plus half a line, plus 0.35 of the size
                // to go from the middle to the baseline.
                val ty = y + ROW_PAD / 2 + lineH / 2 + view.rowSize * 0.35
                cells.append(textLeft(row.cells.type, bx + view.cols[0], ty, " class=\"pele-er-type\"" + panel + sty, icons, view.mono))
                    .append(textLeft(row.cells.name, bx + view.cols[1], ty, " class=\"pele-er-name\"" + colour + sty, icons, view.mono))
                    .append(textLeft(row.cells.keys, bx + view.cols[2], ty, " class=\"pele-er-keys\" font-size=\"" + jsStr(view.keySize) + "\"" + panel + sty, icons, view.mono))
                    .append(textLeft(row.cells.comment, bx + view.cols[3], ty, " class=\"pele-er-comment\"" + panel + sty, icons))
                y += row.h
            }
            val tone = ink(view.style.shape)
            // Stripes take the opposite of the node's ink colour, or the background when the ink
            // is neither of the two stock colours.
            val shade = if (tone == "var(--pele-fg-on-light,#1f1f1f)") "var(--pele-fg-on-dark,#fff)"
                else if (tone == "var(--pele-fg-on-dark,#fff)") "var(--pele-fg-on-light,#1f1f1f)"
                else "var(--_bg)"
            sb.append("<rect ").append(box).append(rounded(BOX_ATTRS + view.style.shape)).append("/>")
            sb.append("<g class=\"pele-er-stripes\" fill=\"").append(shade).append('"')
            // Stripes are faded when the node's shape style sets its own fill.
            if ("fill:" in view.style.shape) sb.append(" opacity=\"0.6\"")
            sb.append('>').append(stripes).append("</g>")
            sb.append("<path class=\"pele-er-divider\" d=\"M").append(num(bx)).append(",").append(num(by + view.headH))
                .append("H").append(num(bx + w)).append("\" stroke=\"").append(edge).append("\"/>")
            // The outline is drawn again over the stripes and divider so they cannot cover the
            // border.
            sb.append("<rect ").append(box).append(" fill=\"none\" stroke=\"var(--_b)\"").append(rounded(view.style.line)).append("/>")
            sb.append(titleSvg)
            // Cell text at the row size.
            sb.append("<g class=\"pele-er-attributes\" font-size=\"").append(jsStr(view.rowSize)).append("\">")
                .append(cells).append("</g>")
        }
        sb.append("</g>")
    }

    // -- edges + labels --
    // Shrink each entity's loop bands to fit along its side and centre them there.
    for ((i, boxLoops) in loops) {
        val view = views[i]
        var need = 0.0
        for (loop in boxLoops) need += loop.band
        // Bands are only ever shrunk, never grown, to fit the side less 8. For example, bands of
        // 38 and 50 on a 60-tall side give room 52 and scale about 0.59; the first centre lands
        // near -14.8.
        val room = maxOf((if (view.below) view.w else view.h) - 8, 0.0)
        val scale = minOf(1.0, room / need)
        var pos = -need * scale / 2
        for (loop in boxLoops) {
            loop.band *= scale
            loop.at = pos + loop.band / 2
            pos += loop.band
        }
    }

    val sb2 = StringBuilder()
    val casings = StringBuilder()
    val edgeLabelParts = ArrayList<String>()
    for ((ei, e) in cedges.withIndex()) {
        val de = drawnEdges[ei]; val lbl = edgeLabels[ei]
        val d: String; val ms: String; val me: String
        val loop = loopOf[ei]
        if (loop != null) {
                val c = cnodes[e.src]
                val view = views[e.src]
                // A self-loop leaves the box within its own band, curves out and comes back.
                val span = minOf(loop.band / 2 - 6, 13.0).coerceAtLeast(1.0)
                val spread = 45.0 // cardinality text sits this far out from the box
                // An 18-long straight stub leaves the box, then a cubic curve reaching LOOP
                // further turns back. Both markers sit on the box edge.
                if (view.below) {
                    val x = c.x + loop.at
                    val y = c.y + view.h / 2
                    d = "M${num(x - span)},${num(y)}V${num(y + 18)}C${num(x - span)},${num(y + 18 + LOOP)} ${num(x + span)},${num(y + 18 + LOOP)} ${num(x + span)},${num(y + 18)}V${num(y)}"
                    ms = erMarker(de.arrowTypeStart, x - span, y, 0.0, -1.0)
                    me = erMarker(de.arrowTypeEnd, x + span, y, 0.0, -1.0)
                    // Cardinality text sits 45 beyond the box, plus half the label's height or
                    // width.
                    e.labelX = x; e.labelY = y + spread + lbl.height / 2
                } else {
                    val x = c.x + view.w / 2
                    val y = c.y + loop.at
                    d = "M${num(x)},${num(y - span)}H${num(x + 18)}C${num(x + 18 + LOOP)},${num(y - span)} ${num(x + 18 + LOOP)},${num(y + span)} ${num(x + 18)},${num(y + span)}H${num(x)}"
                    ms = erMarker(de.arrowTypeStart, x, y - span, -1.0, 0.0)
                    me = erMarker(de.arrowTypeEnd, x, y + span, -1.0, 0.0)
                    e.labelX = x + spread + lbl.width / 2; e.labelY = y
                }
        } else {
            // Straighten the layout's route and pull its ends in to the drawn boxes.
            val kept = straighten(e.route)
            // A route with fewer than two points is skipped, and so is its label.
            if (kept.size < 6) continue
            // Both ends are moved from the reserved layout box onto the drawn entity box.
            inset(kept, 0, views[e.src], cnodes[e.src])
            inset(kept, kept.size - 3, views[e.dst], cnodes[e.dst])
            val dx = abs(kept[kept.size - 3] - kept[0])
            val dy = abs(kept[kept.size - 2] - kept[1])
            // A short or axis-aligned two-point link is drawn without stubs.
            val door = 18.0
            // A direct link has exactly two points that are aligned within 0.01 or at most 54
            // apart.
            val direct = kept.size == 6 &&
                ((dx < 0.01 || dy < 0.01) || jsHypot(dx, dy) <= 54.0)
            val shed = if (direct) 0.0 else door
            val rp = routePath(kept, null, shed, shed)
            // routePath is given 18 to hold back at each end. The path then starts at the route's
            // first point, drops the leading "M" of rp.d, and ends with a line to the route's last
            // point.
            d = if (shed > 0) "M${num(rp.sx)},${num(rp.sy)}L${rp.d.jsSlice(1)}L${num(rp.ex)},${num(rp.ey)}" else rp.d
            ms = erMarker(de.arrowTypeStart, rp.sx, rp.sy, rp.sdx, rp.sdy)
            me = erMarker(de.arrowTypeEnd, rp.ex, rp.ey, rp.edx, rp.edy)
        }
        // fillUnder yields a Fill under the path, a colour string, or null; a Fill is turned into
        // an ink with edgeInk.
        val fill = fillUnder(d, doubleArrayOf(), fills)
        val line = if (fill is Fill) edgeInk(fill) else fill as String?
        // The line breaks around the markers drawn on it.
        if (line == "") casings.append(casing(d, ms + me))
        // Over a fill with a real ink, both markers are redrawn hollow against that fill.
        val stroke = (fill as? Fill)?.takeIf { !line.isNullOrEmpty() }?.let { hollowOn(ms, it) to hollowOn(me, it) }
        // Dashed relationships are non-identifying and solid ones are identifying.
        val cls = if (de.pattern == "dashed") "non-identifying" else "identifying"
        sb2.append("<g class=\"pele-edge pele-er-").append(cls).append("\" data-id=\"")
            .append(escText(de.id)).append("\"").also { s ->
                if (!line.isNullOrEmpty()) s.append(" stroke=\"").append(line).append("\"")
            }.append(">")
        sb2.append("<path d=\"").append(d).append("\"")
        if (de.pattern == "dashed") sb2.append(" stroke-dasharray=\"4 3\"")
        val (s1, e1) = stroke ?: (ms to me)
        sb2.append("/>").append(s1).append(e1).append("</g>")
        // Only non-empty labels are drawn, at the position set by the layout or by the loop code
        // above.
        if (lbl.width > 0) {
            edgeLabelParts.add(edgeLabelSvg(de.id, lbl, e.labelX, e.labelY, "", icons))
        }
    }

    val labelsOut = edgeLabelParts.joinToString("")
    // Paint order is title, clusters, casings, edges, edge labels, then nodes, so entities sit on
    // top.
    val content = title.let { labelSvg(it, width / 2, padding + title.height / 2, " class=\"pele-title\" font-weight=\"var(--_tw)\"") } +
        (if (clusters.isNotEmpty()) "<g class=\"pele-clusters\">$clusters</g>" else "") +
        casingsSvg(casings.toString()) +
        (if (sb2.isNotEmpty()) "<g class=\"pele-edges\" fill=\"none\" stroke=\"var(--_l)\" stroke-linecap=\"round\">$sb2</g>" else "") +
        (if (labelsOut != "") "<g class=\"pele-edge-labels\" font-size=\"" + jsStr(labelSize) + "\">" + labelsOut + "</g>" else "") +
        "<g class=\"pele-nodes\">$sb</g>"
    val svg = svgDocument("er", width, height, fontSize, options, db, content)
    return Rendered(svg, width, height, linkList)
}

/** Drops route points (x, y, axis triples) that sit in the middle of an axis-aligned straight run. */
private fun straighten(route: List<Double>): MutableList<Double> {
    // The first point is always kept. A middle point is dropped when it shares x, or shares y,
    // within 0.01 with both the last kept point and the next point. (0,0), (0,10), (0,20), (5,20)
    // loses (0,10). The last point is always kept, because k + 3 < size fails for it.
    val out = ArrayList(route.subList(0, minOf(3, route.size)))
    var k = 3
    while (k < route.size) {
        val prev = out.size - 3
        val flat = { axis: Int ->
            abs(out[prev + axis] - route[k + axis]) < 0.01 &&
                abs(route[k + axis] - route[k + 3 + axis]) < 0.01
        }
        if (k + 3 < route.size && (flat(0) || flat(1))) {
            k += 3
            continue
        }
        out.add(route[k])
        out.add(route[k + 1])
        out.add(route[k + 2])
        k += 3
    }
    return out
}

/** Pulls a route end that meets the reserved node box back onto the drawn entity box. */
private fun inset(route: MutableList<Double>, at: Int, view: NodeView, c: CNode) {
    // Group ends are left alone.
    if (c.isGroup) return
    val dx = route[at] - c.x
    val dy = route[at + 1] - c.y
    // Only an end lying on the reserved side moves, inward by half the size difference. With c.w
    // 200 and view.w 120, an end at dx 100 moves 40, to the drawn edge at 60.
    if (c.w != view.w && abs(abs(dx) - c.w / 2) < 0.5) {
        route[at] = route[at] - sign(dx) * (c.w - view.w) / 2
    }
    if (c.h != view.h && abs(abs(dy) - c.h / 2) < 0.5) {
        route[at + 1] = route[at + 1] - sign(dy) * (c.h - view.h) / 2
    }
}
