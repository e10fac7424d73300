/*
 * Builds the SVG for a flowchart from a FlowDb, an optional variant and a config map.
 * renderFlowchart passes draw through tighten and, for graphs that run across, turnToFit; these
 * wrappers choose the turned and tight flags. draw sizes each node and group as a CNode, turns
 * edges into CEdges with room for their labels, and lays them out with compoundLayout or the
 * variant's layout. It then shifts everything below the padding and title and writes clusters,
 * nodes, edge casings, paths and labels into separate buffers. Node index i is shared by
 * graph.nodes, views and cnodes, and edge index i by cedges, edgeList and texts.
 */
package pele.diagrams.flowchart

import pele.LinkInfo
import pele.RenderOptions
import pele.Rendered
import pele.diagrams.common.runsAcross
import pele.diagrams.common.tighten
import pele.diagrams.common.titleRoom
import pele.diagrams.common.turnToFit
import pele.js.JsRegExp
import pele.js.jsRound
import pele.js.jsReplace
import pele.js.jsStr
import pele.layout.CEdge
import pele.layout.CNode
import pele.layout.LayeredOptions
import pele.layout.cnode
import pele.layout.compoundLayout
import pele.layout.direction
import pele.layout.inheritCrossedDirections
import pele.layout.shiftLayout
import pele.svg.Fill
import pele.svg.drawShape
import pele.svg.shapeFilled
import pele.svg.shapeHasLabel
import pele.svg.shapeSize
import pele.svg.shapeSpan
import pele.svg.endSide
import pele.svg.insetRoute
import pele.svg.esc
import pele.svg.escText
import pele.svg.num
import pele.svg.labelSvg
import pele.svg.paints
import pele.svg.inkFill
import pele.svg.markCrossings
import pele.svg.clusterTitleX
import pele.svg.titleCrossed
import pele.svg.struckTitle
import pele.svg.classNames
import pele.svg.resolveStyle
import pele.svg.setsFill
import pele.svg.rounded
import pele.svg.sideReach
import pele.svg.markerTrim
import pele.svg.loopPath
import pele.svg.routePath
import pele.svg.overFills
import pele.svg.edgeCasing
import pele.svg.marker
import pele.svg.casingsSvg
import pele.svg.edgeLabelSvg
import pele.svg.svgDocument
import pele.svg.titleLabel
import pele.text.Label
import pele.text.layoutLabel
import pele.text.defaultMeasurer
import pele.text.TextMeasurer
import pele.text.decodeEntities
import pele.util.imageUrl
import pele.util.safeUrl
import pele.util.internalLink
import pele.util.relAttr
import pele.util.linked
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * These are layout defaults. NODE_SEP and RANK_SEP stand in when the config lacks nodeSpacing or
 * rankSpacing, GROUP_PAD pads group frames and also sets portSep, and LOOP is the room a self-loop
 * needs beside its node.
 */
private const val NODE_SEP = 40.0
private const val EDGE_SEP = 16.0
private const val RANK_SEP = 48.0
private const val GROUP_PAD = 20.0
private const val LOOP = 26.0

/**
 * Shape and line colours come from CSS custom properties, so the theme sets them, and each node's
 * resolved style string is appended after them.
 */
private const val SHAPE_ATTRS = " fill=\"var(--_s)\" stroke=\"var(--_b)\""
private const val LINE_ATTRS = " stroke=\"var(--_b)\""

/**
 * RE_DEFAULT_CLASS removes a leading "default" class and one following space. RE_INTERNAL finds
 * internal-link as a whole class. RE_EDGE_CLASSES removes every stock edge class. RE_STEP matches
 * curve names that begin with "step".
 */
private val RE_DEFAULT_CLASS = JsRegExp("^default\\s?")
private val RE_INTERNAL = JsRegExp(" internal-link(?: |$)")
private val RE_EDGE_CLASSES = JsRegExp("edge-thickness-normal|edge-pattern-solid|flowchart-link", "g")
private val RE_STEP = JsRegExp("^step")

// A positive number from the config section, capped at 2000; anything else falls back.
private fun numberOption(section: Map<String, Any?>, key: String, fallback: Double): Double {
    val value = section[key]
    // Only a Double counts, so an Int or a string falls back. For example 5000.0 becomes 2000.0,
    // while 0.0 or -3.0 returns the fallback.
    return if (value is Double && value > 0.0) min(value, 2000.0) else fallback
}

// Out-of-range :W/:H fall back rather than drawing a degenerate glyph.
private fun assetSize(value: Double?, fallback: Double): Double =
    if (value != null && value > 0.0 && value <= 4000.0) value else fallback

/** Renders a flowchart, turning a sideways graph upright when it runs across a narrow width. */
fun renderFlowchart(db: FlowDb, config: Map<String, Any?>, options: RenderOptions, variant: FlowVariant? = null): Rendered {
    // The down flag becomes draw's turned parameter, and tighten supplies the tight flag.
    val fitted = { down: Boolean -> tighten(options) { tight: Boolean -> draw(db, config, options, variant, down, tight) } }
    // Only directions that runsAcross reports get the chance to be turned; every other graph is
    // drawn with turned false.
    return if (runsAcross(db.direction)) turnToFit(options, fitted) else fitted(false)
}

/**
 * turned forces the root direction to TB. tight shrinks group padding, spacing, wrapping and title
 * room.
 */
private fun draw(
    db: FlowDb,
    config: Map<String, Any?>,
    options: RenderOptions,
    variant: FlowVariant?,
    turned: Boolean,
    tight: Boolean,
): Rendered {
    // A tight drawing pads group frames by 12 instead of 20, on the sides, the bottom and in minW.
    val groupPad = if (tight) 12.0 else GROUP_PAD

    // A variant reads its own config section before the flowchart one.
    @Suppress("UNCHECKED_CAST")
    val flow = (variant?.let { config[it.type] } as? Map<String, Any?>)
        ?: (config["flowchart"] as? Map<String, Any?>) ?: emptyMap()
    // explicitCurve also picks the layout mode later: a name starting with "step" turns on tracks,
    // and "linear" turns on straight.
    val explicitCurve = flow["curve"] as? String
    val graph = buildFlowGraph(db, explicitCurve)
    // The variant works on the graph before any node is read for sizing.
    variant?.prepare(graph)
    val fontSize = options.fontSize ?: 16.0
    // Edge labels use 0.875 of the font size, rounded, so 16 gives 14.
    val edgeFontSize = jsRound(fontSize * 0.875)
    val measurer: TextMeasurer = options.measurer ?: defaultMeasurer(options.fontFamily, options.fontFamilyMono)
    // wrappingWidth defaults to 200. It is capped at 100 only for a variant drawn tight, and
    // otherwise the cap is infinite.
    val wrapping = min(numberOption(flow, "wrappingWidth", 200.0), if (variant != null && tight) 100.0 else Double.POSITIVE_INFINITY)
    val pad = options.padding ?: 8.0
    val icons = options.icons

    // Nodes — a group captions a frame rather than filling a box, so it sizes differently.
    val byId = graph.nodes.indices.associateBy { graph.nodes[it].id }
    val views = ArrayList<NodeView>()
    val cnodes = ArrayList<CNode>()
    for (node in graph.nodes) {
        val style = resolveStyle(if (node.cssStyles.isNotEmpty()) node.cssCompiledStyles + node.cssStyles else node.cssCompiledStyles)
        // Style flags for layoutLabel: bold is 1 and italic is 2, so both give 3.
        val bits = (if (style.bold) 1 else 0) or (if (style.italic) 2 else 0)
        val md = node.labelType == "markdown"
        val view: NodeView
        val c: CNode
        if (node.isGroup) {
            val label = layoutLabel(node.label, md, measurer, style.fontSize ?: fontSize,
                if (variant != null && tight) max(80.0, titleRoom(options) / 2) else 4000.0, bits)
            view = NodeView(node, style, label, "group", 0.0, 0.0, 0.0, 0)
            c = cnode(0.0, 0.0).also {
                it.isGroup = true
                it.dir = node.dir?.takeIf { d -> d.isNotEmpty() }?.let(::direction)
                it.padX = groupPad
                // padTop leaves the title's height plus 16 so the title can sit 8 below the frame
                // top. An empty title gets 20. minW fits the title: a 100-wide title with padding
                // 20 gives 128.
                it.padTop = if (label.height > 0) label.height + 16 else 20.0
                it.padBottom = groupPad
                it.minW = label.width + 2 * groupPad - 12
            }
        } else {
            val shape = canonicalShape(node.shape)
            // An image or icon always shows its caption; a bare shape only if it carries one.
            val labelled = !node.img.isNullOrEmpty() || !node.icon.isNullOrEmpty() || shapeHasLabel(shape)
            // A shape without a label gets a null label, which still yields a Label that is read
            // for its width and height.
            val label2 = layoutLabel(if (labelled) node.label else null, md, measurer, style.fontSize ?: fontSize, wrapping, bits)
            val bare = node.img.isNullOrEmpty() && node.icon.isNullOrEmpty()
            val w: Double; val h: Double; var dy: Double
            if (bare) {
                val size = shapeSize(shape, label2.width, label2.height); w = size.w; h = size.h; dy = size.dy
            } else {
                // The default asset box is 48 for an icon and 80 for an image. assetSize falls
                // back when a size is missing or outside (0, 4000].
                val box = if (node.img.isNullOrEmpty()) 48.0 else 80.0
                val assetW = assetSize(node.assetWidth, box); val assetH = assetSize(node.assetHeight, box)
                w = max(assetW, label2.width + 8)
                // The caption adds its height plus a 6 gap under or over the asset. Width is
                // whichever is wider, the asset or the caption plus 8.
                h = assetH + if (label2.height > 0) label2.height + 6 else 0.0
                // With pos "t" the caption sits above the asset, so dy is negative. With an
                // 80-high image and a 20-high caption, h is 106 and dy is -40.
                dy = if (node.pos == "t") -assetH / 2 else assetH / 2
                if (label2.height == 0.0) dy = 0.0
            }
            view = NodeView(node, style, label2, shape, w, h, dy, 0)
            c = cnode(w, h)
        }
        // seq records the node's position in graph order.
        c.seq = views.size.toDouble()
        views.add(view); cnodes.add(c)
    }
    // Parents are resolved only after every node has an index, so a child may come before its
    // group. An unknown parent id becomes -1, meaning the root.
    for ((i, node) in graph.nodes.withIndex()) cnodes[i].parent = node.parentId?.let(byId::get) ?: -1
    // An edge end with an unknown id is passed as -1 here, although such edges are dropped below.
    inheritCrossedDirections(cnodes, graph.edges.map { Pair(byId[it.start] ?: -1, byId[it.end] ?: -1) })

    // A turned graph is laid out top to bottom whatever the database says.
    val root = if (turned) "TB" else direction(db.direction)

    // A node flows sideways when its nearest directed ancestor, or else the root, runs LR or RL.
    val flowsSideways = { i: Int ->
        var dir: String? = null
        var p = cnodes[i].parent
        var hops = 0
        while (p >= 0 && dir == null && hops < 10000) {
            // Walks up parents until one carries a direction. The 10000-hop cap ends the walk if
            // parent links form a cycle.
            dir = cnodes[p].dir
            p = cnodes[p].parent
            hops++
        }
        if (dir == null) dir = root
        dir == "LR" || dir == "RL"
    }

    for ((i, view) in views.withIndex()) {
        if (view.node.isGroup) {
            // A group gets an infinite span.
            cnodes[i].span = Double.POSITIVE_INFINITY
            continue
        }
        if (view.node.img.isNullOrEmpty() && view.node.icon.isNullOrEmpty()) {
            // Only bare shapes get a span, which depends on the flow orientation. Image and icon
            // nodes keep cnode's default.
            cnodes[i].span = shapeSpan(view.shape, view.w, view.h, flowsSideways(i))
        }
    }

    val cedges = ArrayList<CEdge>()
    val texts = ArrayList<Label>()
    val edgeList = ArrayList<GraphEdge>()
    for (edge in graph.edges) {
        // Edges whose ends are unknown are skipped before anything is added, which keeps cedges,
        // edgeList and texts aligned by index.
        val src = byId[edge.start] ?: continue
        val dst = byId[edge.end] ?: continue
        val md = edge.labelType == "markdown"
        val label = layoutLabel(edge.label, md, measurer, edgeFontSize, wrapping)
        // A self-loop grows its node by room for the loop and its label on both sides.
        if (src == dst) {
            // loops counts self-loops per node. When drawing, loopPath gets each loop's running
            // number n.
            views[src].loops++
            if (flowsSideways(src)) cnodes[src].h = cnodes[src].h + 2 * (LOOP + if (label.height > 0) label.height + 8 else 0.0) else
                cnodes[src].w = cnodes[src].w + 2 * (LOOP + if (label.width > 0) label.width + 12 else 0.0)
        }
        edgeList.add(edge); texts.add(label)
        // minlen defaults to 1. The label room is its width plus 12 and its height plus 4, or 0
        // when there is no label.
        cedges.add(CEdge(src, dst, edge.minlen ?: 1.0, if (label.width > 0) label.width + 12 else 0.0,
            if (label.height > 0) label.height + 4 else 0.0, ArrayList(), 0.0, 0.0))
    }

    // A tight layout halves nodeSep and scales rankSep by 0.75. headRoom reserves the trim that an
    // arrow_point marker needs at each route end.
    val layoutOptions = LayeredOptions(
        nodeSep = numberOption(flow, "nodeSpacing", NODE_SEP) * if (tight) 0.5 else 1.0,
        edgeSep = EDGE_SEP,
        rankSep = numberOption(flow, "rankSpacing", RANK_SEP) * if (tight) 0.75 else 1.0,
        portSep = GROUP_PAD,
        tracks = explicitCurve is String && RE_STEP.test(explicitCurve),
        straight = explicitCurve == "linear",
        headRoom = markerTrim("arrow_point"),
    )
    // If the variant returns null, or there is no variant, the generic compound layout is used.
    val layout = variant?.layout(cnodes, cedges, root, layoutOptions, tight)
        ?: compoundLayout(cnodes, cedges, root, layoutOptions)

    val title = titleLabel(db.title, measurer, fontSize, if (tight) titleRoom(options) else 4000.0)
    val titleH = if (title.height > 0) title.height + 12 else 0.0
    // A title wider than the graph centres the graph under it.
    val width = ceil(max(layout.width, title.width) + 2 * pad)
    val height = ceil(layout.height + titleH + 2 * pad)
    val dx = (max(layout.width, title.width) - layout.width) / 2
    // Moves every node and route by the padding, the centring offset and the title height, so the
    // coordinates below are final.
    shiftLayout(cnodes, cedges, pad + dx, pad + titleH)

    val links = ArrayList<LinkInfo>()
    val crossings = HashMap<Double, MutableList<Double>>()
    // Crossings are gathered only when groups exist, because only group titles use them, through
    // clusterTitleX and titleCrossed.
    if (cnodes.any { it.isGroup }) for (e in cedges) markCrossings(crossings, e.route)
    val clusters = StringBuilder(); val clusterLabels = StringBuilder(); val nodes = StringBuilder()
    // planes collects painted group rectangles. overFills later checks edge paths against them.
    val planes = ArrayList<Fill>()

    for ((i, view) in views.withIndex()) {
        val c = cnodes[i]; val node = view.node
        val cx = c.x; val cy = c.y
        val classes = classNames(node.cssClasses.jsReplace(RE_DEFAULT_CLASS, ""))
        val id = escText(node.id)

        // A variant may draw its own top-level groups.
        val drawGroup = variant?.drawGroup
        // Only top-level groups go to the variant's drawGroup. Nested groups fall through to the
        // generic frame.
        if (c.isGroup && drawGroup != null && c.parent < 0) {
            val filledBox = variant?.filledBox
            // filledBox may return null, and then no plane is recorded for that group.
            if (paints(view.style.shape) && filledBox != null) filledBox(c, root)?.let { planes.add(Fill(it, view.style.shape)) }
            clusters.append(drawGroup(c, view.label, view.style, classes, id, root, icons))
            continue
        }

        if (c.isGroup) {
            if (paints(view.style.shape)) {
                planes.add(Fill(doubleArrayOf(cx - c.w / 2, cy - c.h / 2, cx + c.w / 2, cy + c.h / 2), view.style.shape))
            }
            val lx = clusterTitleX(c, view.label.width, crossings, groupPad)
            // The title's top sits 8 below the frame top.
            val ly = cy - c.h / 2 + 8 + view.label.height / 2
            val crossed = titleCrossed(c, view.label.width, lx, crossings)
            // A crossed title is always drawn in the muted colour. Otherwise inkFill picks the
            // colour, with the muted one as default.
            val style = " class=\"pele-cluster-label\"" + (if (crossed) " fill=\"var(--_m)\"" else inkFill(view.style, "var(--_m)")) + view.style.text
            if (crossed) {
                // A title crossed by an edge is drawn apart, above the edges.
                clusterLabels.append(struckTitle(view.label, lx, ly, style, id, cnodes, i, icons))
            }
            // The frame is half transparent unless the group's style sets its own fill. A crossed
            // title is left out of the frame because clusterLabels draws it later.
            clusters.append("<g class=\"pele-cluster${classes}\" data-id=\"${id}\"><rect x=\"${num(cx - c.w / 2)}\" y=\"${num(cy - c.h / 2)}\" width=\"${num(c.w)}\" height=\"${num(c.h)}\" fill=\"var(--_a)\"${
                if (setsFill(view.style.shape)) "" else " fill-opacity=\"0.5\""
            } stroke=\"var(--_b)\"${
                rounded(view.style.shape)
            }/>${
                if (crossed) "" else
                    labelSvg(view.label, lx, ly, style, icons)
            }</g>")
            continue
        }

        val w = view.w; val h = view.h
        val body: String
        var textFill = ""
        if (!node.img.isNullOrEmpty()) {
            val aw = assetSize(node.assetWidth, 80.0); val ah = assetSize(node.assetHeight, 80.0)
            // With a caption and pos "t" the image sits at the bottom of the node, otherwise at
            // the top. With no caption it is centred.
            val bodyY = if (view.label.height > 0) if (node.pos == "t") h / 2 - ah else -h / 2 else -ah / 2
            // If imageUrl returns null the body is empty, but the caption is still drawn.
            val href = imageUrl(safeUrl(node.img), options)
            // Constraint "on" keeps the aspect ratio, and any other value stretches the image to
            // its box.
            body = if (href == null) "" else "<image href=\"${esc(href)}\" x=\"${num(-aw / 2)}\" y=\"${num(bodyY)}\" width=\"${num(aw)}\" height=\"${num(ah)}\" preserveAspectRatio=\"${if (node.constraint == "on") "xMidYMid meet" else "none"}\"/>"
        } else if (!node.icon.isNullOrEmpty()) {
            // An icon's box is square and takes its size only from assetHeight.
            val box = assetSize(node.assetHeight, 48.0)
            val bodyY = if (view.label.height > 0) if (node.pos == "t") h / 2 - box else -h / 2 else -box / 2
            // Every icon shape except plain "icon" gets a frame: a circle for iconCircle, a rect
            // with rx 8 for iconRounded, and a square otherwise. The glyph fills 60% of the box,
            // centred, so a 48 box gives a 28.8 glyph inset by 9.6.
            val framed = node.shape != "icon"
            body = (if (framed) (if (node.shape == "iconCircle") "<circle cy=\"${num(bodyY + box / 2)}" +
                    "\" r=\"${num(box / 2)}\" fill=\"var(--_s)\" stroke=\"var(--_b)\"${view.style.shape}/>" else "<rect x=\"${num(-box / 2)}" +
                    "\" y=\"${num(bodyY)}\" width=\"${num(box)}\" height=\"${num(box)}\" rx=\"${if (node.shape == "iconRounded") 8 else 0}\" fill=\"var(--_s)\" stroke=\"var(--_b)\"${view.style.shape}/>") else "") +
                "<svg class=\"pele-icon\" data-icon=\"${escText(node.icon)}\" x=\"${num(-box * 0.6 / 2)}\" " +
                "y=\"${num(bodyY + (box - box * 0.6) / 2)}\" width=\"${num(box * 0.6)}\" height=\"${num(box * 0.6)}\" " +
                "viewBox=\"0 0 24 24\" fill=\"none\" stroke=\"currentColor\" stroke-width=\"2\" " +
                "stroke-linecap=\"round\" stroke-linejoin=\"round\">${icons?.invoke(node.icon) ?: ""}</svg>"
        } else {
            body = drawShape(view.shape, w, h, SHAPE_ATTRS + view.style.shape, LINE_ATTRS + view.style.line)
            // Only a filled shape inks its caption.
            if (shapeFilled(view.shape)) textFill = inkFill(view.style)
        }
        // Caption coordinates are relative to the node centre, because the node group is
        // translated to cx, cy below.
        var labelMarkup = labelSvg(view.label, 0.0, view.dy, " class=\"pele-label\"$textFill${view.style.text}", icons)

        // An internal link wraps only the caption, not the node's body.
        if (RE_INTERNAL.test("$classes ") && !node.label.isNullOrEmpty() && options.links != false) {
            val target = decodeEntities(node.label)
            val safe = internalLink(target, options)
            labelMarkup = "<a class=\"internal-link\"${
                if (safe) " href=\"${esc(target)}\"${relAttr(options)}" else ""
            } data-href=\"${esc(target)}\">$labelMarkup</a>"
            links.add(LinkInfo(node.id, target, true))
        }
        var inner = body + labelMarkup
        // The tooltip goes first inside the node, and any outer link wraps it too.
        if (!node.tooltip.isNullOrEmpty()) inner = "<title>${escText(node.tooltip)}</title>$inner"
        if (!node.link.isNullOrEmpty()) inner = linked(
            inner,
            node.link,
            node.id,
            links,
            options,
            if (node.linkTarget.isNullOrEmpty()) {
                ""
            } else {
                " target=\"${esc(node.linkTarget)}\""
            }
        )
        // The body and caption are drawn around the origin, and this group moves them to the
        // node's centre.
        nodes.append("<g class=\"pele-node pele-shape-${view.shape}${classes}\" data-id=\"${id}\"" +
                " transform=\"translate(${num(cx)},${num(cy)})\">${inner}</g>")
    }

    // Count the edge ends meeting each side of a node so they can spread out.
    val spread = sideReach()
    // The count skips self-loops, invisible edges and routes with fewer than six entries. It uses
    // the same endSide calls as the drawing loop, so the counts match what routePath is given.
    for ((i, e) in cedges.withIndex()) {
        if (e.src == e.dst || edgeList[i].thickness == "invisible") continue
        if (e.route.size < 6) continue
        spread.add(e.src, endSide(e.route, 0, cnodes[e.src]), edgeList[i].arrowTypeStart)
        spread.add(e.dst, endSide(e.route, e.route.size - 3, cnodes[e.dst]), edgeList[i].arrowTypeEnd)
    }
    val casings = StringBuilder(); val paths = StringBuilder(); val labels = StringBuilder()
    val loops = HashMap<Int, Int>()
    for ((i, e) in cedges.withIndex()) {
        val edge = edgeList[i]; val lab = texts[i]
        val style =
            if (edge.style.isEmpty() && edge.cssCompiledStyles.isEmpty()) {
                null
            } else {
                resolveStyle(edge.cssCompiledStyles + edge.style)
            }

        if (edge.thickness != "invisible") {
            val start = edge.arrowTypeStart; val end = edge.arrowTypeEnd
            val p = if (e.src == e.dst) {
                // n is this loop's number on its node. It starts at 0 and rises with each
                // self-loop drawn there.
                val v = views[e.src]; val n = loops[e.src] ?: 0; loops[e.src] = n + 1
                loopPath(cnodes[e.src], v.w, v.h, n, flowsSideways(e.src), LOOP, markerTrim(end), e)
            } else {
                // Works on a copy, leaving e.route as it was laid out.
                val route = ArrayList(e.route)
                // Sides are read before insetRoute runs, so they match the sides counted in
                // spread.
                val leaves = spread.of(e.src, endSide(route, 0, cnodes[e.src]))
                val arrives = spread.of(e.dst, endSide(route, route.size - 3, cnodes[e.dst]))
                insetRoute(route, 0, views[e.src], cnodes[e.src])
                insetRoute(route, route.size - 3, views[e.dst], cnodes[e.dst])
                routePath(route, edge.curve, markerTrim(start), markerTrim(end), leaves, arrives)
            }

            val geometry = doubleArrayOf(p.sx, p.sy, p.ex, p.ey)
            // overFills distinguishes null from "": "" alone adds a casing below, and a non-empty
            // value recolours both stroke and markers.
            val over = overFills(p.d, geometry, planes, style?.line ?: "", p.tokens)
            val stroke = style?.stroke
            // Colour precedence runs from the plane overlap colour, to the style stroke, to the
            // theme line variable.
            val color = when {
                !over.isNullOrEmpty() -> over
                !stroke.isNullOrEmpty() && edge.thickness != "invisible" -> esc(stroke)
                else -> "var(--_l)"
            }
            val weight = when {
                edge.thickness == "thick" -> " stroke-width=\"2.5\""
                edge.thickness == "dotted" -> " stroke-dasharray=\"3 4\""
                else -> ""
            }
            // Stock edge classes are removed, and only custom classes remain on the group.
            val cased = classNames(edge.classes.jsReplace(RE_EDGE_CLASSES, ""))
            if (over == "") {
                casings.append(
                    edgeCasing(
                        p,
                        start,
                        end,
                        style?.line ?: "",
                        edge.thickness == "thick",
                    ),
                )
            }
            // The group's stroke is overridden only when overFills returned a colour. Otherwise it
            // inherits var(--_l) from the enclosing edges group.
            val paint = if (over.isNullOrEmpty()) "" else " stroke=\"$over\""
            paths.append(
                "<g class=\"pele-edge$cased\" data-id=\"${escText(edge.id)}\"$paint${
                    style?.line ?: ""
                }>" +
                    "<path d=\"${p.d}\"$weight/>${marker(start, p.sx, p.sy, p.sdx, p.sdy, color)}${
                        marker(
                            end,
                            p.ex,
                            p.ey,
                            p.edx,
                            p.edy,
                            color,
                        )
                    }</g>",
            )
        }
        // Labels are emitted outside the visibility check, so an invisible edge still shows a
        // label that has width.
        if (lab.width > 0) labels.append(
            edgeLabelSvg(
                edge.id,
                lab,
                e.labelX,
                e.labelY,
                style?.text ?: "",
                icons,
            ),
        )
    }

    // The order of the pieces sets the stacking: title, frames, casings and edges first, then
    // crossed cluster titles and edge labels, with nodes last and on top.
    return Rendered(
        svgDocument(variant?.type ?: "flowchart", width, height, fontSize, options, db,
            labelSvg(title, width / 2, pad + title.height / 2, " class=\"pele-title\" font-weight=\"var(--_tw)\"") +
                (if (clusters.isNotEmpty()) "<g class=\"pele-clusters\">$clusters</g>" else "") +
                casingsSvg(casings.toString()) +
                (if (paths.isNotEmpty()) {
                    "<g class=\"pele-edges\" fill=\"none\" stroke=\"var(--_l)\"" +
                        " stroke-linecap=\"round\">$paths</g>"
                } else {
                    ""
                }) +
                (if (clusterLabels.isNotEmpty()) {
                    "<g class=\"pele-cluster-titles\">$clusterLabels</g>"
                } else {
                    ""
                }) +
                (if (labels.isNotEmpty()) {
                    "<g class=\"pele-edge-labels\" font-size=\"${jsStr(edgeFontSize)}\">" +
                        "$labels</g>"
                } else {
                    ""
                }) + "<g class=\"pele-nodes\">$nodes</g>"),
        width,
        height,
        links,
    )
}
