package pele.diagrams.agentflow

import pele.LinkInfo
import pele.RenderOptions
import pele.Rendered
import pele.diagrams.common.runsAcross
import pele.diagrams.common.turnToFit
import pele.diagrams.flowchart.canonicalShape
import pele.js.JsRegExp
import pele.js.WeakIdentityMap
import pele.js.jsReplace
import pele.js.jsRound
import pele.js.jsStr
import pele.layout.CEdge
import pele.layout.CNode
import pele.layout.LayeredOptions
import pele.layout.cnode
import pele.layout.compoundLayout
import pele.layout.direction
import pele.layout.inheritCrossedDirections
import pele.layout.shiftLayout
import pele.svg.EdgePath
import pele.svg.Fill
import pele.svg.ResolvedStyle
import pele.svg.casingsSvg
import pele.svg.edgeCasing
import pele.svg.edgeLabelSvg
import pele.svg.insetRoute
import pele.svg.loopPath
import pele.svg.marker
import pele.svg.markerTrim
import pele.svg.overFills
import pele.svg.routePath
import pele.svg.shapeSize
import pele.svg.drawShape
import pele.svg.shapeFilled
import pele.svg.markCrossings
import pele.svg.clusterTitleX
import pele.svg.escText
import pele.svg.num
import pele.svg.labelSvg
import pele.svg.esc
import pele.svg.paints
import pele.svg.inkFill
import pele.svg.svgDocument
import pele.svg.seriesColor
import pele.svg.setsFill
import pele.svg.resolveStyle
import pele.svg.classNames
import pele.svg.rounded
import pele.text.Label
import pele.text.decodeEntities
import pele.text.defaultMeasurer
import pele.text.layoutLabel
import pele.util.internalLink
import pele.util.linked
import pele.util.relAttr

const val PALETTE: Int = 8

/*
 * Lays an AgentGraph out with the shared compound layered layout and draws it.
 * Groups are nodes too, each carrying its own direction. Edges between a group
 * and one of its own descendants are held out of the layout and routed by hand.
 */
private const val NODE_SEP: Double = 40.0
private const val EDGE_SEP: Double = 16.0
private const val RANK_SEP: Double = 48.0
private const val GROUP_PAD: Double = 20.0

private const val LOOP: Double = 26.0
private const val DOTS: Double = 14.0
private const val COLLAPSED: String = "collapsed"

/** Which side faces down the flow, by the direction it is flowing. */
private val FLOW_END: Map<String, Int> = mapOf("TB" to 2, "RL" to 3, "BT" to 0, "LR" to 1)

private val graphs = WeakIdentityMap<AgentflowDb, AgentGraph>()

private val RE_DEFAULT_CLASS = JsRegExp("^default\\s?")
private val RE_INTERNAL = JsRegExp(" internal-link(?: |$)")
private val RE_EDGE_CLASSES = JsRegExp("edge-thickness-normal|edge-pattern-solid|flowchart-link", "g")

fun agentGraph(db: AgentflowDb, config: Map<String, Any?>): AgentGraph {
    // Graphs are cached per db object by identity, so later calls ignore any change in config,
    // including the curve.
    val cached = graphs[db]
    if (cached != null) return cached
    val curve = (config["flowchart"] as? Map<*, *>)?.get("curve") as? String
    val built = buildAgentGraph(db, PALETTE, curve)
    graphs[db] = built
    return built
}

/** A positive number from the `agentflow` config, capped at 2000; otherwise the fallback. */
private fun numberOption(config: Map<String, Any?>, key: String, fallback: Double): Double {
    val value = (config["agentflow"] as? Map<*, *>)?.get(key)
    // Only a Double counts; integers, strings and zero or negative values fall back.
    if (value !is Double || value <= 0.0) return fallback
    return minOf(value, 2000.0)
}

/** Fill and stroke in a palette colour; the fill is washed out unless the style sets its own. */
private fun tint(slot: Int, wash: String, style: ResolvedStyle): String {
    val color = seriesColor(slot)
    return " fill=\"$color\"" + (if (setsFill(style.shape)) "" else " fill-opacity=\"$wash\"") + " stroke=\"$color\""
}

internal fun renderAgentflow(db: AgentflowDb, config: Map<String, Any?>, options: RenderOptions): Rendered {
    if (!runsAcross(db.direction)) return draw(db, config, options, false)
    // A diagram running across may be turned to fit the available width.
    return turnToFit(options) { down -> draw(db, config, options, down) }
}

private fun draw(db: AgentflowDb, config: Map<String, Any?>, options: RenderOptions, turned: Boolean): Rendered {
    val graph = agentGraph(db, config)
    val fontSize = options.fontSize ?: 16.0
    // Edge labels are drawn at seven eighths of the font size: 16 gives 14.
    val edgeSize = jsRound(fontSize * 0.875)
    val measurer = options.measurer ?: defaultMeasurer(options.fontFamily, options.fontFamilyMono)
    val wrap = numberOption(config, "wrappingWidth", 120.0)
    val minWidth = numberOption(config, "minNodeWidth", 120.0)
    val margin = options.padding ?: 8.0
    val icons = options.icons

    val index = HashMap<String, Int>()
    graph.nodes.forEachIndexed { i, node -> index[node.id] = i }

    val views = ArrayList<NodeView>()
    val cnodes = ArrayList<CNode>()
    for (node in graph.nodes) {
        // A node's own rules win; a `style` statement adds the rest.
        val styles = if (node.cssStyles.isNotEmpty()) node.cssCompiledStyles + node.cssStyles
            else node.cssCompiledStyles
        val style = resolveStyle(styles)
        // Bit 1 marks bold and bit 2 italic, so bold italic is 3.
        val face = (if (style.bold) 1 else 0) or (if (style.italic) 2 else 0)
        val markdown = node.labelType == "markdown"
        val fontSize2 = style.fontSize ?: fontSize
        val view: NodeView
        val c: CNode
        when {
            node.isGroup -> {
                val label = layoutLabel(node.label, markdown, measurer, fontSize2, 4000.0, face)
                // A group's size comes from the layout; the padding reserves room for its title.
                view = NodeView(node, style, label, "group", 0.0, 0.0, 0.0, 0)
                // Size zero here; the layout sets the group's width and height from its children
                // and padding.
                c = cnode(0.0, 0.0)
                c.isGroup = true
                // The group's own flow direction, if it sets one.
                c.dir = node.dir?.takeIf { it.isNotEmpty() }?.let { direction(it) }
                c.padX = GROUP_PAD
                // With a title the top padding is the label height plus 16; for example a 20-high
                // title gives 36.
                c.padTop = if (label.height > 0.0) label.height + 16 else GROUP_PAD
                c.padBottom = GROUP_PAD
                // The minimum width keeps the title inside the box: a 100-wide title gives 100 +
                // 40 - 12 = 128.
                c.minW = label.width + 2 * GROUP_PAD - 12
            }
            node.shape == "collapsedGroup" -> {
                // A branch sketched rather than spelled out: one card with a row of dots.
                val label = layoutLabel(node.label, markdown, measurer, fontSize2, wrap, face)
                // For example a 90-wide label with minWidth 120 gives a 156-wide card, and a
                // 20-high label gives 20 + 24 + 14 = 58 high.
                val w = maxOf(label.width, minWidth) + 36.0
                val h = label.height + 24.0 + DOTS
                view = NodeView(node, style, label, COLLAPSED, w, h, -7.0, 0)
                c = cnode(w, h)
            }
            else -> {
                val shape = canonicalShape(node.shape)
                val label = layoutLabel(node.label, markdown, measurer, fontSize2, wrap, face)
                // Diamonds are sized from the label alone, without the minimum width.
                val s = shapeSize(shape,
                    if (shape == "diam") label.width else maxOf(label.width, minWidth), label.height)
                view = NodeView(node, style, label, shape, s.w, s.h, s.dy, 0)
                c = cnode(s.w, s.h)
            }
        }
        c.seq = views.size.toDouble()
        views.add(view)
        cnodes.add(c)
    }
    // The hierarchy.
    graph.nodes.forEachIndexed { i, node ->
        cnodes[i].parent = node.parentId?.let { index[it] ?: -1 } ?: -1
    }

    // Edge endpoints by node index, for directions inherited across groups.
    val pairs = graph.edges.map { (index[it.start] ?: -1) to (index[it.end] ?: -1) }
    inheritCrossedDirections(cnodes, pairs)

    // A node's flow is the direction of its nearest ancestor that sets one,
    // otherwise the diagram's.
    val rootDir = if (turned) "TB" else direction(db.direction)
    val flow: (Int) -> String = { i ->
        var dir: String? = null
        var p = cnodes[i].parent
        var hops = 0
        while (p >= 0 && dir == null && hops < 10_000) { dir = cnodes[p].dir; p = cnodes[p].parent; hops++ }
        dir ?: rootDir
    }
    val spine: (Int) -> Boolean = { i -> flow(i) == "LR" || flow(i) == "RL" }
    // Nesting depth, so ancestry is settled by walking up level by level.
    val depth = IntArray(cnodes.size) { -1 }
    for (i in cnodes.indices) {
        var j = i
        val chain = ArrayList<Int>()
        // The chain size cap stops the walk if the parent links ever form a cycle; each node's
        // depth is filled from the topmost unresolved ancestor down, so later nodes reuse earlier
        // results.
        while (j >= 0 && depth[j] < 0 && chain.size <= cnodes.size) { chain += j; j = cnodes[j].parent }
        var base = if (j >= 0) depth[j] + 1 else 0
        for (k in chain.indices.reversed()) depth[chain[k]] = base++
    }
    // Relies on depth being filled first: the inner node is walked up until it reaches the
    // candidate's level, then compared. A node is never inside itself.
    val inside: (Int, Int) -> Boolean = { g, i ->
        // Is `g` a strict ancestor of `i`.
        var j = i; var d = depth[i]
        while (d > depth[g]) { j = cnodes[j].parent; d-- }
        j == g && i != g
    }

    val edges = ArrayList<CEdge>()
    val edgeLabels = ArrayList<Label>()
    val managed = ArrayList<GraphEdge>()
    val held = ArrayList<Held>()
    for (edge in graph.edges) {
        // Edges whose endpoint id is not a known node are dropped without a trace.
        val src = index[edge.start] ?: continue
        val dst = index[edge.end] ?: continue
        val label = layoutLabel(edge.label, edge.labelType == "markdown", measurer, edgeSize, wrap)
        // An edge between a group and one of its own descendants is routed by
        // hand after layout.
        if (inside(src, dst) || inside(dst, src)) {
            held += Held(edge, label, src, dst); continue
        }
        // A self-loop is drawn off the side across the flow, so the node grows
        // on that axis to make room for it.
        if (src == dst) {
            val view = views[src]
            view.loops++
            if (spine(src)) {
                // Loops sit on both sides across the flow, so the growth is doubled. With LOOP 26
                // and a 20-high label it is 2 × (26 + 28) = 108.
                cnodes[src].h += 2 * (LOOP + if (label.height > 0) label.height + 8 else 0.0)
            } else {
                cnodes[src].w += 2 * (LOOP + if (label.width > 0) label.width + 12 else 0.0)
            }
        }
        managed += edge
        edgeLabels += label
        // Edges, managed and edgeLabels are appended together, so index k refers to the same edge
        // in all three later on.
        edges += CEdge(src, dst, edge.minlen ?: 1.0,
            if (label.width > 0) label.width + 12 else 0.0,
            if (label.height > 0) label.height + 4 else 0.0, ArrayList(), 0.0, 0.0)
    }

    val layout = compoundLayout(cnodes, edges, rootDir,
        LayeredOptions(numberOption(config, "nodeSpacing", NODE_SEP), EDGE_SEP,
            numberOption(config, "rankSpacing", RANK_SEP), GROUP_PAD))

    // The bold title sits centred above the layout.
    val title = layoutLabel(db.title, false, measurer, fontSize, 4000.0, 1)
    val titleH = if (title.height > 0) title.height + 12 else 0.0
    val contentW = maxOf(layout.width, title.width)
    // When the title is wider than the layout, the layout is centred under it.
    val ox = margin + (contentW - layout.width) / 2
    val oy = margin + titleH
    shiftLayout(cnodes, edges, ox, oy)
    // Size is rounded up so that fractional content is never clipped.
    val width = Math.ceil(contentW + 2 * margin)
    val height = Math.ceil(layout.height + titleH + 2 * margin)

    val links = ArrayList<LinkInfo>()

    // ── The edges between a group and its descendants, routed by hand ───────
    // Each runs straight from a face of the inner node to the group's border on
    // the same side, preferring the side facing down the group's flow.
    val heldPaths = ArrayList<EdgePath>()
    val heldLabels = ArrayList<Double>()
    val heldRoutes = ArrayList<List<Double>>()
    // Only look for a clear side while the check stays affordable.
    val cheap = held.size.toDouble() * cnodes.size < 2_000_000
    for (h in held) {
        val edge = h.edge
        val src = h.src; val dst = h.dst
        val out = inside(dst, src)
        val group = if (out) dst else src
        val other = if (out) src else dst
        val g = cnodes[group]; val o = cnodes[other]
        // FLOW_END covers only the four directions, so this lookup assumes direction() and the
        // group dirs always yield one of TB, LR, BT or RL.
        val end = FLOW_END[g.dir ?: flow(group)]!!
        // An edge leaving the group exits on the downstream side; one entering comes in from the
        // opposite side, since (end + 2) and 3 flips top with bottom and left with right.
        val entry = if (out) end else (end + 2) and 3
        // Route between the node's face on `side` and the group's border on the
        // same side: 0 top, 1 right, 2 bottom, 3 left.
        fun toward(side: Int): List<Double> {
            // Even sides (top, bottom) run vertically along the node's x; odd sides run
            // horizontally along its y.
            val ux = (side and 1) == 0
            val sign = if (side == 0 || side == 3) -1.0 else 1.0
            val ax = if (ux) o.x else o.x + sign * o.w / 2
            val ay = if (ux) o.y + sign * o.h / 2 else o.y
            val bx = if (ux) o.x else g.x + sign * g.w / 2
            val by = if (ux) g.y + sign * g.h / 2 else o.y
            val axis = if (ux) 0.0 else 1.0
            // Each route is two points of three values: x, y and an axis flag. The order follows
            // the edge's direction, so the inner node is first when the edge goes out and last
            // when it comes in.
            return if (out) listOf(ax, ay, axis, bx, by, axis)
                else listOf(bx, by, axis, ax, ay, axis)
        }
        // Whether the route's box touches any node other than the inner one.
        val blocked: (List<Double>) -> Boolean = { route ->
            var yes = false
            for ((k, c) in cnodes.withIndex()) {
                if (k == other || c.isGroup) continue
                // The one-unit slack counts a node that only touches the route's bounding box as
                // blocking. Groups are skipped because the route has to cross its own group's
                // border.
                if (c.x + c.w / 2 > minOf(route[0], route[3]) - 1 && c.x - c.w / 2 < maxOf(route[0], route[3]) + 1 &&
                    c.y + c.h / 2 > minOf(route[1], route[4]) - 1 && c.y - c.h / 2 < maxOf(route[1], route[4]) + 1) { yes = true; break }
            }
            yes
        }
        var route = toward(entry)
        if (cheap && blocked(route)) {
            // Try the neighbouring sides, then the opposite one; with none clear
            // the first route stays.
            for (side in intArrayOf((entry + 1) and 3, (entry + 3) and 3, (entry + 2) and 3)) {
                val alternative = toward(side)
                if (!blocked(alternative)) { route = alternative; break }
            }
        }
        heldRoutes += route
        // Held labels are stored flat as x, y pairs, so edge k reads indexes 2k and 2k+1 later.
        heldLabels += (route[0] + route[3]) / 2
        heldLabels += (route[1] + route[4]) / 2
        // Pull the end at the inner node back to its outline.
        val slot = if (out) 0 else 3
        val d = route.toMutableList()
        insetRoute(d, slot, views[other], o)
        heldPaths += routePath(d, "linear", 0.0, markerTrim(edge.arrowTypeEnd))
    }

    // Where the edge routes run, so a group title can keep clear of them.
    val crossings = HashMap<Double, MutableList<Double>>()
    var anyGroups = false
    // Crossings are only needed to place group titles, so they are skipped when there are no
    // groups.
    for (c in cnodes) if (c.isGroup) { anyGroups = true; break }
    if (anyGroups) {
        for (e in edges) markCrossings(crossings, e.route)
        for (r in heldRoutes) markCrossings(crossings, r)
    }

    // ── The nodes and groups ────────────────────────────────────────────────
    val clusters = StringBuilder()
    val nodesOut = StringBuilder()
    val fills = ArrayList<Fill>()
    for (i in views.indices) {
        val view = views[i]
        val c = cnodes[i]
        val node = view.node; val x = c.x; val y = c.y
        val classes = classNames(node.cssClasses.jsReplace(RE_DEFAULT_CLASS, ""))
        val id = escText(node.id)
        if (c.isGroup) {
            // Painted group boxes are remembered so edges over them can be recoloured.
            if (paints(view.style.shape)) {
                fills += Fill(doubleArrayOf(x - c.w / 2, y - c.h / 2, x + c.w / 2, y + c.h / 2), view.style.shape)
            }
            // The title, placed clear of the lines crossing the group's top.
            val titleX = clusterTitleX(c, view.label.width, crossings, GROUP_PAD)
            clusters.append(
                "<g class=\"pele-cluster pele-flow$classes\" data-id=\"$id\"><rect x=\"${num(x - c.w / 2)}\" y=\"${num(y - c.h / 2)}\" " +
                    "width=\"${num(c.w)}\" height=\"${num(c.h)}\"${rounded(
                        tint(node.colorIndex ?: KIND_SLOT.size, "0.06", view.style) + view.style.shape)}/>" +
                    labelSvg(view.label, titleX, y - c.h / 2 + 8 + view.label.height / 2,
                        " class=\"pele-cluster-label\"${inkFill(view.style, "var(--_m)")}${view.style.text}", icons) +
                    "</g>"
            )
            continue
        }

        val w = view.w; val h = view.h
        val shape: String
        var kind = ""
        if (view.shape == COLLAPSED) {
            // A dashed rule above a row of three dots at the bottom of the card.
            val color = seriesColor(node.colorIndex ?: KIND_SLOT.size)
            // The dashed rule sits DOTS + 2 above the bottom half, and the dots 8 below it; for a
            // 58-high card the rule is at y 13 and the dots at 21.
            val space = (h / 2) - DOTS - 2
            val dotY = space + 8.0
            shape = "<rect x=\"${num(-w / 2)}\" y=\"${num(-h / 2)}\" width=\"${num(w)}\" height=\"${num(h)}\"" +
                "${rounded(tint(node.colorIndex ?: KIND_SLOT.size, "0.06", view.style) + view.style.shape)}/>" +
                "<path d=\"M${num(-w / 2 + 10)},${num(space)}H${num(w / 2 - 10)}\" fill=\"none\" " +
                "stroke=\"$color\" stroke-dasharray=\"3 3\"${view.style.line}/>" +
                "<path class=\"pele-collapsed-mark\" d=\"${dot(-9.0, dotY)}${dot(0.0, dotY)}${dot(9.0, dotY)}\" " +
                "fill=\"$color\" stroke=\"none\"/>"
        } else {
            // Kinds not found in KIND_SLOT use slot 1; collapsed cards and groups without a colour
            // index take the slot just past KIND_SLOT.
            val slot = KIND_SLOT[node.kind ?: "task"] ?: 1
            kind = " pele-kind-${node.kind ?: "task"}"
            shape = drawShape(view.shape, w, h,
                tint(slot, "0.14", view.style) + view.style.shape,
                " stroke=\"${seriesColor(slot)}\"" + view.style.line)
        }
        // Text inside a filled shape takes the ink colour.
        val ink = if (view.shape != COLLAPSED && !shapeFilled(view.shape)) "" else inkFill(view.style)
        var text = labelSvg(view.label, 0.0, view.dy, " class=\"pele-label\"${ink}${view.style.text}", icons)
        // A trailing space is appended so the class pattern also matches when internal-link is the
        // last class.
        if (RE_INTERNAL.test("$classes ")) {
            val name = node.label
            if (!name.isNullOrEmpty() && options.links != false) {
                val clean = decodeEntities(name)
                // The link is always recorded and keeps data-href, but gets a real href only when
                // internalLink accepts the target.
                val safe = internalLink(clean, options)
                val target = esc(clean)
                val attrs = " class=\"internal-link\"${if (safe) " href=\"$target\"" + relAttr(options) else ""} " +
                    "data-href=\"$target\""
                text = "<a$attrs>$text</a>"
                links += LinkInfo(node.id, clean, true)
            }
        }
        var body = shape + text
        if (!node.tooltip.isNullOrEmpty()) body = "<title>${escText(node.tooltip!!)}</title>$body"
        node.link?.takeIf { it.isNotEmpty() }?.let {
            body = linked(body, it, node.id, links, options,
                node.linkTarget?.takeIf { t -> t.isNotEmpty() }?.let { t -> " target=\"${esc(t)}\"" } ?: "")
        }
        nodesOut.append("<g class=\"pele-node pele-shape-${view.shape}$kind$classes\" data-id=\"$id\" transform=\"translate(${num(x)},${num(y)})\">$body</g>")
    }

    val casings = StringBuilder()
    val edgesOut = StringBuilder()
    val labelsOut = StringBuilder()

    fun put(edge: GraphEdge, label: Label, path: EdgePath, x: Double, y: Double) {
        val edgeStyle = if (edge.style.isEmpty() && edge.cssCompiledStyles.isEmpty()) null
            else resolveStyle(edge.cssCompiledStyles + edge.style)
        val arrowEnd = edge.arrowTypeEnd
        // A colour for the stretch over a painted group, if the edge crosses one.
        val line = overFills(path.d, doubleArrayOf(path.ex, path.ey), fills, edgeStyle?.line ?: "", path.tokens)
        val stroke = edgeStyle?.stroke
        val color = when {
            !line.isNullOrEmpty() -> line
            !stroke.isNullOrEmpty() -> esc(stroke)
            else -> "var(--_l)"
        }
        val semantic = when {
            edge.thickness == "dotted" -> "reference"
            arrowEnd == "arrow_cross" -> "failure"
            else -> "sequence"
        }
        val classes = classNames(edge.classes.jsReplace(RE_EDGE_CLASSES, ""))
        // A casing is added only when line is exactly empty, so edges with no painted group under
        // them get one.
        if (line == "") casings.append(edgeCasing(path, "none", arrowEnd, edgeStyle?.line ?: ""))
        edgesOut.append("<g class=\"pele-edge pele-edge-$semantic$classes\" data-id=\"${escText(edge.id)}\"" +
            "${if (line.isNullOrEmpty()) "" else " stroke=\"$line\""}${edgeStyle?.line ?: ""}>" +
            "<path d=\"${path.d}\"${if (edge.thickness == "dotted") " stroke-dasharray=\"3 4\"" else ""}/>" +
            marker(arrowEnd, path.ex, path.ey, path.edx, path.edy, color) + "</g>")
        if (label.width > 0)
            labelsOut.append(edgeLabelSvg(edge.id, label, x, y, edgeStyle?.text ?: "", icons))
    }

    // ── Edges from the layout, in the order they were declared ──────────────
    val loopPaths = HashMap<Int, Int>()
    for (k in edges.indices) {
        val ce = edges[k]
        val edge = managed[k]
        val label = edgeLabels[k]
        val trim = markerTrim(edge.arrowTypeEnd)
        val path = if (ce.src == ce.dst) {
            val view = views[ce.src]
            // Repeated loops on one node are drawn one outside the other.
            val loop = loopPaths.getOrPut(ce.src) { 0 }
            loopPaths[ce.src] = loop + 1
            loopPath(cnodes[ce.src], view.w, view.h, loop, spine(ce.src), LOOP, trim, ce)
        } else {
            val route = ArrayList(ce.route)
            insetRoute(route, 0, views[ce.src], cnodes[ce.src])
            // The last point of a route starts three values from the end, so that is where the end
            // is pulled back to the target's outline.
            insetRoute(route, route.size - 3, views[ce.dst], cnodes[ce.dst])
            routePath(route, edge.curve, 0.0, trim)
        }
        put(edge, label, path, ce.labelX, ce.labelY)
    }
    // Then the hand-routed ones, labelled at their midpoints.
    held.forEachIndexed { k, h ->
        put(h.edge, h.label, heldPaths[k], heldLabels[2 * k], heldLabels[2 * k + 1])
    }

    val svg = svgDocument("agentflow", width, height, fontSize, options, db,
        labelSvg(title, width / 2, margin + title.height / 2,
            " class=\"pele-title\" font-weight=\"var(--_tw)\"") +
            (if (clusters.isNotEmpty()) "<g class=\"pele-clusters\">$clusters</g>" else "") +
            casingsSvg(casings.toString()) +
            (if (edgesOut.isNotEmpty()) "<g class=\"pele-edges\" fill=\"none\" stroke=\"var(--_l)\" stroke-linecap=\"round\">$edgesOut</g>" else "") +
            (if (labelsOut.isNotEmpty()) "<g class=\"pele-edge-labels\" font-size=\"${edgeSize.jsStr()}\">$labelsOut</g>" else "") +
            "<g class=\"pele-nodes\">$nodesOut</g>")
    return Rendered(svg, width, height, links)
}

private fun dot(x: Double, y: Double): String =
    "M${num(x - 1.75)},${num(y)}a1.75,1.75 0 1 0 3.5,0a1.75,1.75 0 1 0 -3.5,0Z"
