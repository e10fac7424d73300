package pele.diagrams.classdiagram

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import pele.LinkInfo
import pele.RenderOptions
import pele.Rendered
import pele.diagrams.common.parseGenericTypes
import pele.diagrams.common.runsAcross
import pele.diagrams.common.tighten
import pele.diagrams.common.turnToFit
import pele.js.JsRegExp
import pele.js.cmp
import pele.js.jsReplace
import pele.js.jsRound
import pele.js.jsSlice
import pele.js.jsSplit
import pele.js.jsStr
import pele.js.jsTrim
import pele.layout.CEdge
import pele.layout.CNode
import pele.layout.LayeredOptions
import pele.layout.cnode
import pele.layout.compoundLayout
import pele.layout.direction
import pele.layout.wrapComponents
import pele.svg.EdgePath
import pele.svg.ResolvedStyle
import pele.svg.classNames
import pele.svg.clusterTitleX
import pele.svg.edgeLabelSvg
import pele.svg.endSide
import pele.svg.esc
import pele.svg.escText
import pele.svg.inkFill
import pele.svg.labelSvg
import pele.svg.markCrossings
import pele.svg.num
import pele.svg.resolveStyle
import pele.svg.routePath
import pele.svg.rounded
import pele.svg.struckTitle
import pele.svg.svgDocument
import pele.svg.titleCrossed
import pele.svg.withTitle
import pele.text.Label
import pele.text.TextMeasurer
import pele.text.decodeEntities
import pele.text.defaultMeasurer
import pele.text.hasMath
import pele.text.layoutLabel
import pele.util.linked

private const val NODE_SEP = 40.0

private const val EDGE_SEP = 16.0

private const val RANK_SEP = 56.0

private const val GROUP_PAD = 20.0

private const val LOOP = 26.0

private const val PAD_X = 12.0

private const val TITLE_PAD = 8.0

private const val SECTION_PAD = 6.0

private const val EMPTY_SECTION = 10.0

private const val MIN_WIDTH = 64.0

private const val FOLD = 8.0

private const val LINE = "var(--_l)"

private fun numberOption(config: Map<String, Any?>, key: String, fallback: Double): Double {
    val v = config[key]
    return if (v is Double && v > 0) min(v, 2000.0) else fallback
}

private fun memberLine(member: ClassMember, measurer: TextMeasurer, size: Double, mono: Boolean): Line {
    val text = decodeEntities(member.getDisplayDetails().displayText).jsTrim()
    val weight = (if (member.classifier == "*") 2 else 0) or if (mono) 4 else 0
    return Line(text, measurer.width(text, size, weight), member.classifier)
}

fun renderClass(db: ClassDb, config: Map<String, Any?>, options: RenderOptions): Rendered {
    fun attempt(runsDown: Boolean) = tighten(options) { choked -> draw(db, config, options, runsDown, choked) }
    return if (runsAcross(db.direction)) turnToFit(options, ::attempt) else attempt(false)
}

/** One attempt at the diagram; `turned` lays it out top to bottom, `tight` drops the extra namespace width. */
private fun draw(db: ClassDb, config: Map<String, Any?>, options: RenderOptions, turned: Boolean, tight: Boolean): Rendered {
    val conf = config["class"] as? Map<String, Any?> ?: emptyMap()
    val graph = buildClassGraph(db, conf["hierarchicalNamespaces"] != false)
    val hideEmpty = conf["hideEmptyMembersBox"] == true

    val members = options.monospace?.contains("members") == true
    fun mono(style: ResolvedStyle) = members && !RE_FONT_FAMILY.test(style.text)
    val size = options.fontSize ?: 16.0
    val smallSize = jsRound(size * 0.875)
    val tinySize = jsRound(size * 0.8)
    val tinyH = jsRound(tinySize * 1.4)
    val measurer = options.measurer ?: defaultMeasurer(options.fontFamily, options.fontFamilyMono)
    val pad = options.padding ?: 8.0

    fun mathText(raw: String, fontSize: Double): Label? {
        if (!raw.contains("$\$")) return null
        val label = layoutLabel(raw, false, measurer, fontSize, 4000.0)
        return if (label.lines.any { hasMath(it) }) label else null
    }

    // Cardinality text keeps any inline math.
    fun cardWidth(raw: String): Double = if (raw.isEmpty()) 0.0
        else mathText(raw, tinySize)?.width ?: measurer.width(decodeEntities(raw), tinySize, 0)

    val rootDir = if (turned) "TB" else direction(db.direction)

    // Per declaration, the property it sets, or "" when it sets nothing.
    val effect = LinkedHashMap<String, String>()
    // Per class list, the declarations its classDefs leave in force.
    val fromDefs = LinkedHashMap<String, List<Pair<String, String>>>()
    val kept = LinkedHashMap<String, String>()

    // Records a declaration under its property, replacing an earlier one.
    fun keep(decl: String) {
        val prop = effect.getOrPut(decl) {
            val one = resolveStyle(listOf(decl))
            if (one.shape == "" && one.text == "") ""
            else decl.jsSlice(0, decl.indexOf(':')).jsTrim().lowercase()
        }
        if (prop != "") kept[prop] = decl
    }

    // A class's style: its classDefs, cached per class list, then its own styles.
    fun classStyle(cls: ClassNode): ResolvedStyle {
        kept.clear()
        val defined = fromDefs[cls.cssClasses] ?: run {
            for (name in cls.cssClasses.jsSplit(" ")) {
                db.styleClasses[name]?.styles?.forEach { decl ->
                    decl.jsSplit(",").forEach(::keep)
                }
            }
            kept.entries.map { it.key to it.value }.also { fromDefs[cls.cssClasses] = it }
        }
        for ((prop, decl) in defined) kept[prop] = decl
        for (decl in cls.styles) keep(decl)
        return resolveStyle(if (kept.isEmpty()) NO_TEXT else kept.values.toList())
    }

    // Number of direct children per node.
    val nodes = graph.nodes
    val childCount = IntArray(nodes.size)
    for (node in nodes) if (node.parent >= 0) childCount[node.parent]++

    // Marks every group on the containment chains of a link joining nodes in
    // different groups.
    val subject = IntArray(nodes.size)
    for (e in graph.edges) {
        if (e.source < 0 || e.target < 0) continue
        val a = nodes[e.source].parent
        val b = nodes[e.target].parent
        if (a == b) continue
        var g = a
        while (g >= 0 && subject[g] == 0) { subject[g] = 1; g = nodes[g].parent }
        g = b
        while (g >= 0 && subject[g] == 0) { subject[g] = 1; g = nodes[g].parent }
    }

    // One view and one layout node per graph node, in graph order.
    val views = ArrayList<View>()
    val cnodes = ArrayList<CNode>()
    for ((i, node) in nodes.withIndex()) {
        val v: View
        val cn: CNode
        val cls = node.classNode
        when {
            node.isGroup -> {
                val label = layoutLabel(node.label, false, measurer, size, 4000.0)
                v = drawBase(node, label, 0.0, 0.0, size)
                if (childCount[i] > 0) {
                    cn = cnode(0.0, 0.0)
                    cn.isGroup = true
                    cn.padX = GROUP_PAD
                    cn.padTop = if (label.height > 0) label.height + TITLE_PAD * 2 else GROUP_PAD
                    cn.padBottom = GROUP_PAD
                    cn.minW = label.width + GROUP_PAD * 2 - PAD_X +
                        (if (subject[i] == 1 && !tight) kotlin.math.min(label.width + 24, 240.0) else 0.0)
                } else {
                    v.w = max(label.width + 40, 80.0)
                    v.h = label.height + 40
                    cn = cnode(v.w, v.h)
                }
            }
            cls != null -> {
                v = drawClassView(::classStyle, size, measurer, tinySize, tinyH, hideEmpty, ::mathText, ::mono, node, cls)
                cn = cnode(v.w, v.h)
            }
            node.shape == "note" -> {
                val label = layoutLabel(node.label, true, measurer, smallSize, 260.0)
                v = drawBase(node, label, max(label.width + 24, 40.0), label.height + 16, smallSize)
                cn = cnode(v.w, v.h)
            }
            else -> {
                val label = layoutLabel(node.label, false, measurer, smallSize, 200.0)
                v = drawBase(node, label, max(label.width, 12.0) + 4, max(label.height, 12.0), smallSize)
                cn = cnode(v.w, v.h)
            }
        }
        cn.parent = node.parent
        cn.seq = i.toDouble()
        views.add(v)
        cnodes.add(cn)
    }

    // Only links between two real nodes are laid out and drawn.
    val cedges = ArrayList<CEdge>()
    val drawn = ArrayList<GraphEdge>()
    val edgeLabels = ArrayList<Label>()
    val startRoom = ArrayList<Double>()
    val endRoom = ArrayList<Double>()

    // Per node and side slot: how many link ends meet it, and the widest
    // cardinality among them.
    val crowd = DoubleArray(views.size * 4)
    fun meet(item: Int, slot: Int, room: Double) {
        crowd[item * 4 + slot]++
        if (room > crowd[item * 4 + slot + 1]) crowd[item * 4 + slot + 1] = room
    }
    for (e in graph.edges) {
        if (e.source < 0 || e.target < 0) continue
        val label = layoutLabel(e.label, true, measurer, smallSize, 200.0)
        val right = cardWidth(e.startLabelRight)
        val left = cardWidth(e.endLabelLeft)
        if (e.source == e.target) {
            // A self link loops out beside its box, which widens to hold it.
            views[e.source].loops++
            cnodes[e.source].w += 2 * (LOOP + if (label.width > 0) label.width + 12 else 0.0)
        } else {
            // Starts are counted on slot 0, ends on slot 2.
            meet(e.source, 0, right)
            meet(e.target, 2, left)
        }
        startRoom.add(right)
        endRoom.add(left)
        drawn.add(e)
        edgeLabels.add(label)
        cedges.add(CEdge(e.source, e.target, 1.0,
            if (label.width > 0) label.width + 12 else 0.0,
            if (label.height > 0) label.height + 4 else 0.0,
            ArrayList(), 0.0, 0.0))
    }

    // In a vertical chart a class box widens so several ends on one of its
    // slots sit apart, with room for their cardinalities.
    if (rootDir == "TB" || rootDir == "BT") for (i in views.indices) {
        if (views[i].node.classNode == null) continue
        var need = 0.0
        var s = 0
        while (s < 4) {
            val count = crowd[i * 4 + s]
            val room = crowd[i * 4 + s + 1]
            if (count > 1) need = max(need, (count - 1) * (if (room > 0) room + 24 else 14.0) + 24)
            s += 2
        }
        need = min(need, 480.0)
        if (need > views[i].w) {
            cnodes[i].w += need - views[i].w
            views[i].w = need
        }
    }

    var named = false
    var li = 0
    while (li < drawn.size && !named) {
        named = startRoom[li] > 0 || endRoom[li] > 0
        li++
    }

    // Extra rank spacing for cardinalities taller than one text line.
    var cardRows = 0.0
    if (rootDir == "TB" || rootDir == "BT") {
        fun cardHeight(raw: String): Double {
            if (raw.isEmpty()) return 0.0
            return max(tinyH, mathText(raw, tinySize)?.height ?: 0.0)
        }
        for (e in drawn) cardRows = max(cardRows, cardHeight(e.startLabelRight) + cardHeight(e.endLabelLeft) - 2 * tinyH)
    }

    val layout = compoundLayout(
        cnodes, cedges, rootDir,
        LayeredOptions(
            numberOption(conf, "nodeSpacing", NODE_SEP),
            EDGE_SEP,
            numberOption(conf, "rankSpacing", if (named) 72.0 else RANK_SEP) + cardRows,
            GROUP_PAD,
            straight = true
        )
    )

    // Link ends gathered per node side, keyed by item * 4 + side.
    val sides = LinkedHashMap<Int, MutableList<End>>()
    val cards = ArrayList<Card>()

    // Snaps a route end to the side of its drawn box and records it on that side.
    fun attach(ce: CEdge, at: Int, item: Int, room: Double, order: Int): End? {
        val route = ce.route
        val c = cnodes[item]
        val side = endSide(route, at, c)
        if (side < 0) return null
        // The layout box may be wider than the drawn one; move side ends onto the drawn border.
        val slack = (c.w - views[item].w) / 2
        if (side == 1) route[at] -= slack else if (side == 3) route[at] += slack
        val along = side and 1
        val toward = route[(if (at == 0) 3 else at - 3) + along]
        val bend = toward - route[at + along]
        val end = End(route, at, toward, order, room, side,
            if (along != 0) bend > 0 else bend >= 0)
        sides.getOrPut(item * 4 + side) { ArrayList() }.add(end)
        return end
    }

    // Start and end of every routed link between two different nodes.
    val starts = ArrayList<End?>()
    val ends = ArrayList<End?>()
    for (i in cedges.indices) {
        val ce = cedges[i]
        val routed = ce.src != ce.dst && ce.route.size >= 6
        starts.add(if (routed) attach(ce, 0, ce.src, startRoom[i], i) else null)
        ends.add(if (routed) attach(ce, ce.route.size - 3, ce.dst, endRoom[i], i) else null)
    }

    // Whether (x, y) lies on the border of a group enclosing the item.
    fun onBorder(item: Int, x: Double, y: Double): Boolean {
        var g = cnodes[item].parent
        var strikes = 0
        // The hop limit guards against a cyclic parent chain.
        while (g >= 0 && strikes < 10_000) {
            strikes++
            val p = cnodes[g]
            val dx = abs(x - p.x)
            val dy = abs(y - p.y)
            if ((abs(dy - p.h / 2) < 0.5 && dx <= p.w / 2 + 0.5) || (abs(dx - p.w / 2) < 0.5 && dy <= p.h / 2 + 0.5)) return true
            g = p.parent
        }
        return false
    }

    // Spreads the ends sharing one side of a box along it, in the order their
    // links turn away, with room for their cardinalities.
    val gaps = ArrayList<Double>()
    for ((key, list) in sides) {
        if (list.size < 2) continue
        val item = key shr 2
        val along = key and 1
        val length = if (along != 0) views[item].h else views[item].w
        list.sortWith { a, b ->
            val d = a.toward - b.toward
            cmp(if (d != 0.0 && !d.isNaN()) d else (a.order - b.order).toDouble())
        }
        var total = 0.0
        for (j in 0 until list.size - 1) {
            val a = list[j]
            val b = list[j + 1]
            var gap = if (along != 0) EDGE_SEP + 4 else EDGE_SEP + 8
            if (a.room > 0 && a.after) gap += if (along != 0) tinyH + 6.0 else a.room
            if (b.room > 0 && !b.after) gap += if (along != 0) tinyH + 6.0 else b.room
            if (j < gaps.size) gaps[j] = gap else gaps.add(gap)
            total += gap
        }
        // Gaps shrink to fit the side; leave the routes alone if nothing fits.
        val scale = kotlin.math.min(1.0, (length - 24) / total)
        if (scale <= 0) continue
        var at = (if (along != 0) cnodes[item].y else cnodes[item].x) - total * scale / 2
        for (slot in 0 until list.size) {
            val route = list[slot].route
            val end = list[slot].at
            val toward = if (end == 0) 3 else -3
            // Find where the end's first straight run meets an enclosing namespace border.
            var free = -1
            var k = end + toward
            while (k in route.indices && abs(route[k + along] - route[end + toward + along]) < 0.5) {
                if (onBorder(item, route[k], route[k + 1])) {
                    free = k
                    break
                }
                k += toward
            }
            // A nearby run up to that border moves onto the new slot as a whole.
            if (free >= 0 && abs(route[end + toward + along] - at) <= 24) {
                k = end + toward
                while (k != free + toward) {
                    route[k + along] = at
                    k += toward
                }
            }
            route[end + along] = at
            at += (gaps.getOrNull(slot) ?: Double.NaN) * scale
        }
    }

    // Adds a short straight stub at an end that carries a cardinality.
    fun settleEnd(route: MutableList<Double>, e: End?, room: Double, first: Boolean) {
        if (e == null || room <= 0) return
        val along = e.side and 1
        val at = if (first) 0 else route.size - 3
        val p = at + 1 - along
        val reach = abs(route[(if (first) 3 else at - 3) + 1 - along] - route[p])
        val length = kotlin.math.min(if (along != 0) room + 10 else tinyH + 6.0, reach * 0.35)
        if (length < 4) return
        val point = doubleArrayOf(route[at], route[at + 1], route[at + 2])
        point[1 - along] += if (e.side == 0 || e.side == 3) -length else length
        route.addAll(if (first) 3 else at, point.toList())
    }

    for (i in cedges.indices) {
        settleEnd(cedges[i].route, starts[i], startRoom[i], true)
        settleEnd(cedges[i].route, ends[i], endRoom[i], false)
    }

    var x0 = 0.0
    var y0 = 0.0
    var x1 = layout.width
    var y1 = layout.height

    // Places a cardinality beside a link end, off the line, and grows the
    // bounds to hold it.
    fun card(parent: Int, raw: String, width: Double, x: Double, y: Double, side: Int, after: Boolean) {
        if (raw.isEmpty()) return
        val math = mathText(raw, tinySize)
        val h = if (math != null) max(tinyH, math.height) else tinyH
        var px = x
        var py = y
        if (side and 1 != 0) {
            px += (if (side == 3) -1 else 1) * (5 + width / 2)
            py += (if (after) 1 else -1) * (7 + h / 2)
        } else {
            px += (if (after) 1 else -1) * (9 + width / 2)
            py += (if (side == 0) -1 else 1) * (3 + h / 2)
        }
        cards.add(Card(decodeEntities(raw), math, px, py, width, h, parent))
        x0 = kotlin.math.min(x0, px - width / 2)
        x1 = max(x1, px + width / 2)
        y0 = kotlin.math.min(y0, py - h / 2)
        y1 = max(y1, py + h / 2)
    }

    // Self links on one node, counted so each loops a little further out.
    val loopSeen = LinkedHashMap<Int, Int>()
    val loopAt = IntArray(cedges.size)

    for (i in cedges.indices) {
        val ce = cedges[i]
        val e = drawn[i]
        val route = ce.route
        if (ce.src == ce.dst) {
            val k = loopSeen[ce.src] ?: 0
            loopSeen[ce.src] = k + 1
            loopAt[i] = k
            val box = cnodes[ce.src]
            val view = views[ce.src]
            val x = box.x + view.w / 2
            val spread = kotlin.math.min(view.h / 2 - 4, FOLD + k * (FOLD * 0.75))
            card(ce.src, e.startLabelRight, startRoom[i], x, box.y - spread, 1, false)
            card(ce.dst, e.endLabelLeft, endRoom[i], x, box.y + spread, 1, true)
            ce.labelX = box.x + view.w / 2 + LOOP + k * 8 + 4 + ce.labelW / 2
            ce.labelY = box.y
            continue
        }
        if (route.size < 6) continue
        val last = route.size - 3
        val from = starts[i]
        val to = ends[i]
        card(ce.src, e.startLabelRight, startRoom[i], route[0], route[1], from?.side ?: 2, from?.after ?: true)
        card(ce.dst, e.endLabelLeft, endRoom[i], route[last], route[last + 1], to?.side ?: 0, to?.after ?: true)
    }

    // A chart wider than allowed has its components wrapped into rows,
    // cardinalities included.
    val available = options.maxWidth
    if (available != null && available > 0 && x1 - x0 + 2 * pad > available) {
        val cardNodes = cards.map { item ->
            val c = cnode(item.w, item.h, item.parent)
            c.x = item.x
            c.y = item.y
            c
        }
        val wrapped = wrapComponents(cnodes + cardNodes, cedges, max(1.0, available - 2 * pad),
            numberOption(conf, "nodeSpacing", NODE_SEP))
        if (wrapped != null) {
            cards.forEachIndexed { i, item ->
                item.x = cardNodes[i].x
                item.y = cardNodes[i].y
            }
            y0 = 0.0
            x0 = y0
            x1 = wrapped.width
            y1 = wrapped.height
        }
    }

    val ox = pad - x0
    val oy = pad - y0
    val width = ceil(x1 - x0 + 2 * pad)
    val height = ceil(y1 - y0 + 2 * pad)
    val links = ArrayList<LinkInfo>()
    val crossings = HashMap<Double, MutableList<Double>>()
    if (nodes.isNotEmpty() && nodes[0].isGroup) {
        for (e in cedges) markCrossings(crossings, e.route)
    }

    // Layout nodes carrying only the parent links, for struck titles.
    val parkNodes: List<CNode> by lazy {
        nodes.map { cnode(0.0, 0.0, it.parent) }
    }

    // Namespaces, their struck titles and nodes go into separate layers.
    var clusters = ""
    var struckTitles = ""
    var nodesOut = ""
    for (i in views.indices) {
        val view = views[i]
        val c = cnodes[i]
        val node = view.node
        val x = c.x + ox
        val y = c.y + oy
        val id = escText(node.id)
        val w = if (c.isGroup) c.w else view.w
        val h = if (c.isGroup) c.h else view.h
        if (node.isGroup) {
            val titleX = if (c.isGroup) clusterTitleX(c, view.label.width, crossings, GROUP_PAD) else c.x
            val titleY = y - h / 2 + TITLE_PAD + view.label.height / 2
            val titleAttrs = " class=\"pele-cluster-label\" fill=\"var(--_m)\""
            val struck = c.isGroup && titleCrossed(c, view.label.width, titleX, crossings)
            // A title crossed by a link is drawn in a layer of its own.
            if (struck) struckTitles += struckTitle(view.label, titleX + ox, titleY, titleAttrs, id, parkNodes, i)
            clusters += "<g class=\"pele-cluster pele-namespace\" data-id=\"$id\">" +
                "<rect x=\"${(x - w / 2).num()}\" y=\"${(y - h / 2).num()}\" " +
                "width=\"${w.num()}\" height=\"${h.num()}\" " +
                "fill=\"var(--_a)\" fill-opacity=\"0.5\" " +
                "stroke=\"var(--_b)\" style=\"rx:var(--_r)\"/>" +
                (if (struck) "" else labelSvg(view.label, titleX + ox, titleY, titleAttrs)) +
                "</g>"
            continue
        }
        val at = " transform=\"translate(${x.num()},${y.num()})\""
        val cls = view.node.classNode
        when {
            cls != null -> nodesOut += drawClassSvg(tinyH, tinySize, options, size, ::mono, links, view, cls, id, at)
            view.node.shape == "note" -> {
                val r = w / 2
                val t = -h / 2
                nodesOut += "<g class=\"pele-node pele-note\" data-id=\"$id\"$at>" +
                    "<path d=\"M${(-r).num()},${t.num()}H${(r - FOLD).num()}L${r.num()},${(t + FOLD).num()}" +
                    "V${(-t).num()}H${(-r).num()}Z\" " +
                    "fill=\"var(--_a)\" stroke=\"var(--_b)\" stroke-linejoin=\"round\"/>" +
                    "<path d=\"M${(r - FOLD).num()},${t.num()}V${(t + FOLD).num()}H${r.num()}\" " +
                    "fill=\"none\" stroke=\"var(--_b)\" stroke-linejoin=\"round\"/>" +
                    labelSvg(view.label, 0.0, 0.0, " class=\"pele-label\" font-size=\"${smallSize.jsStr()}\"", options.icons) +
                    "</g>"
            }
            else -> nodesOut += "<g class=\"pele-node pele-interface\" data-id=\"$id\"$at>" +
                labelSvg(view.label, 0.0, 0.0, " class=\"pele-label\" font-size=\"${smallSize.jsStr()}\"", options.icons) +
                "</g>"
        }
    }

    // Links and their labels, each into its own layer.
    var edgeMarkup = ""
    var labelMarkup = ""
    for (i in cedges.indices) {
        val ce = cedges[i]
        val e = drawn[i]
        val label = edgeLabels[i]
        val start = e.arrowTypeStart
        val end = e.arrowTypeEnd
        val startTrim = classMarkerTrim(start)
        val endTrim = classMarkerTrim(end)
        val path: EdgePath
        if (ce.src == ce.dst) {
            val box = cnodes[ce.src]
            val view = views[ce.src]
            val k = loopAt[i]
            val x = box.x + ox + view.w / 2
            val y = box.y + oy
            val spread = kotlin.math.min(view.h / 2 - 4, FOLD + k * (FOLD * 0.75))
            val reach = LOOP + k * 8
            path = EdgePath("M${(x + startTrim).num()},${(y - spread).num()}" +
                "C${(x + reach + startTrim).num()},${(y - spread).num()} " +
                "${(x + reach + endTrim).num()},${(y + spread).num()} " +
                "${(x + endTrim).num()},${(y + spread).num()}",
                sx = x, sy = y - spread, sdx = -1.0, sdy = 0.0,
                ex = x, ey = y + spread, edx = -1.0, edy = 0.0)
        } else {
            // Routes move into the padded frame.
            val route = ce.route
            for (k in 0 until route.size step 3) {
                route[k] += ox
                route[k + 1] += oy
            }
            path = routePath(route, null, startTrim, endTrim)
        }
        val dash = when (e.pattern) {
            "dashed" -> " stroke-dasharray=\"6 4\""
            "dotted" -> " stroke-dasharray=\"2 4\""
            else -> ""
        }
        edgeMarkup += "<g class=\"pele-edge${if (e.pattern == "dotted") " pele-note-edge" else " pele-relation"}\" " +
            "data-id=\"${escText(e.id)}\"><path d=\"${path.d}\"$dash/>" +
            classMarker(start, path.sx, path.sy, path.sdx, path.sdy, LINE) +
            classMarker(end, path.ex, path.ey, path.edx, path.edy, LINE) + "</g>"
        if (label.width > 0) {
            val x = ce.labelX + ox
            val y = ce.labelY + oy
            labelMarkup += edgeLabelSvg(e.id, label, x, y, "", options.icons)
        }
    }

    var cardMarkup = ""
    for (item in cards) {
        val x = item.x + ox
        val y = item.y + oy
        val math = item.math
        cardMarkup += if (math != null) {
            labelSvg(math, x, y, " class=\"pele-cardinality\"", options.icons)
        } else {
            "<text class=\"pele-cardinality\" x=\"${x.num()}\" y=\"${(y + tinySize * 0.35).num()}\" " +
                "text-anchor=\"middle\">${esc(item.text)}</text>"
        }
    }

    val titled = withTitle(db.title, measurer, size, pad, width, height,
        (if (clusters.isNotEmpty()) "<g class=\"pele-clusters\">$clusters</g>" else "") +
            (if (edgeMarkup.isNotEmpty()) "<g class=\"pele-edges\" fill=\"none\" stroke=\"var(--_l)\" " +
                "stroke-linecap=\"round\">$edgeMarkup</g>" else "") +
            (if (struckTitles.isNotEmpty()) "<g class=\"pele-cluster-titles\">$struckTitles</g>" else "") +
            (if (labelMarkup.isNotEmpty()) "<g class=\"pele-edge-labels\" " +
                "font-size=\"${smallSize.jsStr()}\">$labelMarkup</g>" else "") +
            (if (cardMarkup.isNotEmpty()) "<g class=\"pele-cardinalities\" " +
                "font-size=\"${tinySize.jsStr()}\" fill=\"var(--_m)\">$cardMarkup</g>" else "") +
            "<g class=\"pele-nodes\">$nodesOut</g>")
    val svg = svgDocument("class", titled.width, titled.height, size, options, db, titled.content)
    return Rendered(svg, titled.width, titled.height, links)
}

// A view for a shape drawn from its label alone.
private fun drawBase(node: GraphNode, label: Label, w: Double, h: Double, fontSize: Double) = View(
    node, resolveStyle(NO_TEXT), label, w, h, 0,
    NO_TEXT, NO_LINES, NO_LINES, 0.0, 0.0, fontSize
)

private val NO_LINES: List<Line> = emptyList()

private fun drawClassView(
    classStyle: (ClassNode) -> ResolvedStyle,
    size: Double, measurer: TextMeasurer, tinySize: Double, tinyH: Double, hideEmpty: Boolean,
    mathText: (String, Double) -> Label?, mono: (ResolvedStyle) -> Boolean,
    node: GraphNode, cls: ClassNode
): View {
    val style = classStyle(cls)
    val fontSize = style.fontSize ?: size
    val memberSize = jsRound(fontSize * 0.875)
    val memberH = jsRound(memberSize * 1.5)

    val generic = if (cls.type.isEmpty()) ""
        else "&lt;${parseGenericTypes(cls.type).jsReplace(RE_LT, "&lt;").jsReplace(RE_GT, "&gt;")}&gt;"

    val label = layoutLabel(
        "${cls.label}$generic", false, measurer, fontSize, 4000.0,
        1 or if (style.italic) 2 else 0
    )

    val annotations: List<Any> = if (cls.annotations.isEmpty()) NO_TEXT else
        cls.annotations.map { mathText("\u00AB${it.jsTrim()}\u00BB", tinySize) ?: "\u00AB${decodeEntities(it).jsTrim()}\u00BB" }

    val attributes = if (cls.members.isEmpty()) NO_LINES else
        cls.members.map { memberLine(it, measurer, memberSize, mono(style)) }
    val methods = if (cls.methods.isEmpty()) NO_LINES else
        cls.methods.map { memberLine(it, measurer, memberSize, mono(style)) }

    var w = label.width
    var headerH = 0.0
    for (a in annotations) {
        w = max(w, when (a) {
            is String -> measurer.width(a, tinySize, 0)
            else -> (a as Label).width
        })
        headerH += when (a) {
            is String -> tinyH
            else -> max(tinyH, (a as Label).height)
        }
    }
    for (line in attributes) w = max(w, line.width)
    for (line in methods) w = max(w, line.width)

    val showSections = !hideEmpty || attributes.isNotEmpty() || methods.isNotEmpty()
    fun section(n: Int) = if (!showSections) 0.0 else if (n > 0) SECTION_PAD * 2 + n * memberH else EMPTY_SECTION
    val titleH = 2 * TITLE_PAD + headerH + max(label.height, jsRound(fontSize * 1.5))
    val attrH = section(attributes.size)

    return View(
        node, style, label,
        w = max(w + 2 * PAD_X, MIN_WIDTH),
        h = titleH + attrH + section(methods.size),
        loops = 0,
        annotations, attributes, methods, titleH, attrH, fontSize
    )
}

private fun drawClassSvg(
    tinyH: Double, tinySize: Double,
    options: RenderOptions, size: Double, mono: (ResolvedStyle) -> Boolean,
    links: MutableList<LinkInfo>,
    view: View, cls: ClassNode, id: String, at: String
): String {
    val w = view.w
    val h = view.h
    val style = view.style
    val left = -w / 2
    val top = -h / 2
    val memberSize = jsRound(view.fontSize * 0.875)
    val memberH = jsRound(memberSize * 1.5)

    var body = "<rect x=\"${left.num()}\" y=\"${top.num()}\" width=\"${w.num()}\" height=\"${h.num()}\" " +
        "fill=\"var(--_s)\" stroke=\"var(--_b)\"${rounded(style.shape)}/>"

    val ink = inkFill(style)

    // Dividers below the title and below the attributes.
    val body1 = top + view.titleH
    val bodyB = body1 + view.attributesH
    if (h > view.titleH) {
        // A classDef stroke also colours the dividers.
        val style1 = style.stroke?.takeIf { it.isNotEmpty() }?.let { " style=\"stroke:${esc(it)}\"" } ?: ""
        body += "<path class=\"pele-divider\" d=\"M${left.num()},${body1.num()}H${(-left).num()}" +
            "M${left.num()},${bodyB.num()}H${(-left).num()}\" fill=\"none\" stroke=\"var(--_b)\"$style1/>"
    }

    var cursor = top + 8.0
    for (a in view.annotations) {
        when (a) {
            is String -> {
                body += "<text class=\"pele-annotation\" x=\"0\" y=\"${(cursor + tinyH / 2 + tinySize * 0.35).num()}\" " +
                    "text-anchor=\"middle\" font-size=\"${tinySize.jsStr()}\"${ink.ifEmpty { " fill=\"var(--_m)\"" }}>${esc(a)}</text>"
                cursor += tinyH
            }
            else -> {
                val label = a as Label
                val ah = max(tinyH, label.height)
                // Centred in its band.
                val y = cursor + ah / 2
                body += labelSvg(label, 0.0, y, " class=\"pele-annotation\" font-size=\"${tinySize.jsStr()}\"" + ink.ifEmpty { " fill=\"var(--_m)\"" }, options.icons)
                cursor += ah
            }
        }
    }
    body += labelSvg(view.label, 0.0, (cursor + body1 - 8.0) / 2,
        " class=\"pele-label\"${if (view.fontSize == size) "" else " font-size=\"${view.fontSize.num()}\""} font-weight=\"var(--_hw)\"${ink}${style.text}", options.icons)

    fun lines(list: List<Line>, kind: String, top: Double): String {
        val text = StringBuilder()
        var y = top + SECTION_PAD + memberH / 2 + memberSize * 0.35
        for (line in list) {
            val decoration = when (line.classifier) {
                // Static members reopen the style attribute, dropping its closing quote, to add an underline.
                "$" -> " pele-static\"" + if (style.text.isNotEmpty()) "${style.text.jsSlice(0, -1)}text-decoration:underline\""
                    else " style=\"text-decoration:underline\""
                "*" -> " pele-abstract\" font-style=\"italic\"${style.text}"
                else -> "\"${style.text}"
            }
            text.append("<text class=\"pele-member pele-$kind$decoration x=\"${(left + PAD_X).num()}\" y=\"${y.num()}\">${esc(line.text)}</text>")
            y += memberH
        }
        return text.toString()
    }

    if (view.attributes.isNotEmpty() || view.methods.isNotEmpty()) {
        body += "<g class=\"pele-members\" font-size=\"${memberSize.jsStr()}\"$ink" +
            "${if (mono(style)) " font-family=\"var(--_fm)\"" else ""}>" +
            lines(view.attributes, "attribute", top + view.titleH) +
            lines(view.methods, "method", top + view.titleH + view.attributesH) + "</g>"
    }

    val tooltip = cls.tooltip
    if (!tooltip.isNullOrEmpty()) {
        body = "<title>${escText(tooltip)}</title>$body"
    }
    val url = cls.link
    if (!url.isNullOrEmpty()) {
        val target = cls.linkTarget
        val allowed = target != null && target in TARGETS
        body = linked(body, url, cls.id, links, options, if (allowed) " target=\"$target\"" else "")
    }
    return "<g class=\"pele-node pele-class${classNames(cls.cssClasses.jsReplace(RE_DEFAULT, ""))}\" " +
        "data-id=\"$id\"$at>$body</g>"
}

private val TARGETS = setOf("_self", "_blank", "_parent", "_top")

private val RE_FONT_FAMILY = JsRegExp("[\";]font-family:")

private val RE_LT = JsRegExp("<", "g")

private val RE_GT = JsRegExp(">", "g")

private val RE_DEFAULT = JsRegExp("^default\\s?")

private val NO_TEXT: List<String> = emptyList()
