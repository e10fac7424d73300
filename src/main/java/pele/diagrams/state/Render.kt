package pele.diagrams.state

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign
import pele.RenderOptions
import pele.Rendered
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
import pele.svg.EdgePath
import pele.svg.Fill
import pele.svg.casingsSvg
import pele.svg.classNames
import pele.svg.edgeCasing
import pele.svg.edgeLabelSvg
import pele.svg.endSide
import pele.svg.esc
import pele.svg.escText
import pele.svg.inkFill
import pele.svg.labelSvg
import pele.svg.marker
import pele.svg.markerTrim
import pele.svg.num
import pele.svg.overFills
import pele.svg.paints
import pele.svg.resolveStyle
import pele.svg.routePath
import pele.svg.setsFill
import pele.svg.sideReach
import pele.svg.svgDocument
import pele.svg.withTitle
import pele.text.Label
import pele.text.decodeEntities
import pele.text.defaultMeasurer
import pele.text.layoutLabel
import pele.util.linked
import pele.util.safeUrl

private const val NODE_SEP = 40.0
private const val EDGE_SEP = 16.0
private const val RANK_SEP = 44.0

private const val GROUP_PAD = 16.0         // composite padding
private const val REGION_PAD = 10.0        // concurrency region padding
private const val PAD_X = 16.0             // horizontal text padding inside a node
private const val PAD_Y = 10.0             // vertical text padding inside a node
private const val LOOP = 26.0              // a self-loop's reach from its node
private const val FOLD = 8.0               // note paper fold size

// A note wraps to at least this width.
private const val NOTE_WRAP = 320.0

private const val CORNER = 10.0            // rounded corner radius

/**
 * Removes the stock class names from a node's classes and keeps any others.
 */
private val MERMAID_CLASSES = JsRegExp("(?:^| )statediagram-(?:state|cluster-alt|cluster|note)(?= |$)", "g")

private const val BAR = 8.0                // the fork/join bar's thickness
private const val SURFACE = " fill=\"var(--_s)\" stroke=\"var(--_b)\""
private const val RULE = " fill=\"none\" stroke=\"var(--_b)\""

// Render kind per node shape; an unlisted shape is a plain state.
private val KINDS = mapOf(
    "rectWithTitle" to 1, "stateStart" to 2, "stateEnd" to 3,
    "choice" to 4, "fork" to 5, "join" to 6,
    "note" to 7, "divider" to 10,
)

// Group classes, indexed by render kind.
private val CLASSES = listOf(
    "pele-node pele-state", "pele-node pele-state",
    "pele-node pele-state-start", "pele-node pele-state-end",
    "pele-node pele-state-choice", "pele-node pele-state-fork",
    "pele-node pele-state-join", "pele-note", "pele-cluster pele-state-composite", // dividers own no group
)

private fun vertical(dir: String?): Boolean = dir == "TB" || dir == "BT"

private fun clamp(value: Double, min: Double, max: Double): Double =
    if (value < min) min else if (value > max) max else value

private fun rect(x: Double, y: Double, w: Double, h: Double, rest: String): String =
    "<rect x=\"${x.num()}\" y=\"${y.num()}\" width=\"${w.num()}\" height=\"${h.num()}\"$rest/>"

private fun group(dir: String, padX: Double, padTop: Double, padBottom: Double): CNode =
    cnode(0.0, 0.0).also { it.isGroup = true; it.dir = dir; it.padX = padX; it.padTop = padTop; it.padBottom = padBottom }

private fun numberOption(config: Map<String, Any?>, key: String, fallback: Double): Double =
    (config["state"] as? Map<*, *>)?.get(key).let { if (it is Double && it > 0) min(it, 2000.0) else fallback }

private fun unquote(text: String): String {
    var from = 0
    var to = text.length
    // Strips every leading and trailing double quote, not just one pair; a string of only quotes
    // becomes empty.
    while (from < to && text[from] == '"') from++
    while (to > from && text[to - 1] == '"') to--
    return text.jsSlice(from, to)
}

fun renderState(db: StateDb, config: Map<String, Any?>, options: RenderOptions): Rendered {
    return if (!db.direction.runsAcross()) draw(db, config, options, false)
    else turnToFit(options) { down -> draw(db, config, options, down) }
}

@Suppress("UNCHECKED_CAST")
private fun draw(db: StateDb, config: Map<String, Any?>, options: RenderOptions, turn: Boolean): Rendered {
    val graph = db.graph
    val curve = (config["flowchart"] as? Map<*, *>)?.get("curve")

    val fontSize = options.fontSize ?: 16.0
    // Transition labels and descriptions use seven eighths of the font size, rounded: 16 gives 14.
    val descSize = (fontSize * 0.875).jsRound()
    val measurer = options.measurer ?: defaultMeasurer(options.fontFamily, options.fontFamilyMono)
    val wrap = numberOption(config, "wrappingWidth", 200.0)
    val margin = options.padding ?: 8.0
    val icons = options.icons
    val dir = if (turn) "TB" else direction(db.direction)

    val noLabel = layoutLabel(null, false, measurer, fontSize, 0.0)
    // Lays out a label; style packs bold (1) and italic (2).
    fun text(raw: String?, size: Double, wrapTo: Double, style: Int): Label =
        layoutLabel(raw, true, measurer, size, wrapTo, style)

    // One view per drawable state; a note group draws nothing of its own.
    val index = mutableMapOf<String, Int>()
    val views = ArrayList<View>()
    val cnodes = ArrayList<CNode>()
    fun add(node: StateNode?, kind: Int, c: CNode?): Int {
        views.add(View(node, kind, null, noLabel, ArrayList(), 0.0, 0.0, 0.0))
        if (c != null) cnodes.add(c)
        return views.size - 1
    }
    for (node in graph.nodes) if (node.shape != "noteGroup") {
        index[node.id] = add(
            node,
            if (node.isGroup) (if (node.shape == "divider") 9 else 8) else KINDS[node.shape] ?: 0,
            null,
        )
    }
    val states = views.size

    // Each state's logical parent: the composite it sits in, or -1.
    val logical = ArrayList<Int>()
    for (i in 0 until states) {
        val p = views[i].node!!.parentId?.let { index[it] }
        // A parent counts only if it is a group other than the state itself; anything else makes
        // the state top level.
        logical.add(if (p == null || p == i || views[p].node!!.isGroup.not()) -1 else p)
    }
    // Place the top level and everything reachable below it. A parent chain
    // that never reaches the top level is a cycle: cut it at the first state
    // the walk repeats, make that state top level, then place again.
    val kids = ArrayList<ArrayList<Int>>()
    for (i in 0 until states) kids.add(arrayListOf())
    val queue = ArrayList<Int>()
    val placed = IntArray(states)
    for (i in 0 until states) {
        if (logical[i] != -1) kids[logical[i]].add(i) else { placed[i] = 1; queue.add(i) }
    }
    var done = 0
    val settle = {
        while (done < queue.size) {
            val o = queue[done]
            for (k in kids[o]) if (placed[k] == 0) { placed[k] = 1; queue.add(k) }
            done++
        }
    }
    settle()
    val seen = IntArray(states) { -1 }
    // Only states still unplaced after the first pass reach this loop, and every one of them sits
    // on or below a parent cycle.
    for (i in 0 until states) if (placed[i] == 0) {
        var x = i
        // Each walk stamps the states it visits with i, so the first state it meets twice lies on
        // the cycle; cutting there leaves every other state in the cycle reachable from it.
        while (seen[x] != i) { seen[x] = i; x = logical[x] }
        logical[x] = -1; placed[x] = 1; queue.add(x)
        settle()
    }

    // A note shares its state's plane.
    val owners = IntArray(states) { -1 }
    for (i in 0 until states) {
        val owner = views[i].node!!.noteFor?.let { index[it] } ?: continue
        owners[i] = owner
        // Set after cycle breaking, so a note follows its owner's final plane.
        logical[i] = logical[owner]
    }
    fun innerDir(p: Int): String = direction(views[p].node!!.dir)
    // Whether the node's plane runs vertically.
    fun across(i: Int): Boolean =
        vertical(if (logical[i] != -1) innerDir(logical[i]) else dir)

    // Per state: transitions on its busier side, whether a note links to it,
    // and its first appearance in a transition.
    val deg = IntArray(states); val annotate = IntArray(states); val arrive = ArrayList<Double>()
    for (i in 0 until states) arrive.add(Double.POSITIVE_INFINITY)
    var written = 0
    val legs = IntArray(2 * states)
    for (e in graph.edges) {
        val from = index[e.start] ?: continue
        val to = index[e.end] ?: continue
        // A dashed edge links a note to its state; mark the state side.
        if (e.pattern == "dashed") {
            // Note links take no part in degree or order; they only mark the state for a wrapper.
            annotate[if (views[from].kind == 7) to else from] = 1; continue
        }
        // legs holds two counters per state: outgoing at 2*i and incoming at 2*i+1. deg keeps the
        // larger of the two, for example 3 out and 1 in gives 3.
        deg[from] = max(deg[from], ++legs[2 * from])
        deg[to] = max(deg[to], ++legs[2 * to + 1])
        // Numbers states in the order transitions first mention them. byFlow later uses this to
        // order siblings.
        if (arrive[from] == Double.POSITIVE_INFINITY) { arrive[from] = written.toDouble(); written++ }
        if (arrive[to] == Double.POSITIVE_INFINITY) { arrive[to] = written.toDouble(); written++ }
    }

    // Measure each node body.
    for (i in 0 until states) {
        val v = views[i]
        val s = v.node!!
        val style = resolveStyle(if (s.cssStyles.isNotEmpty()) s.cssCompiledStyles + s.cssStyles else s.cssCompiledStyles)
        val style2 = (if (style.bold) 1 else 0) or (if (style.italic) 2 else 0)
        val fs = style.fontSize ?: fontSize
        v.style = style
        var c: CNode? = null
        when (v.kind) {
            2 -> { v.h = 14.0; v.w = v.h }
            3 -> { v.h = 18.0; v.w = v.h }
            4 -> { v.h = 30.0; v.w = v.h }
            5, 6 -> {
                // A fork/join bar lengthens with its busier side and lies
                // across the flow.
                val length = clamp(40.0 * deg[i] + 2 * 8.0, 72.0, 320.0)
                v.w = if (across(i)) length else BAR
                v.h = if (across(i)) BAR else length
            }
            7 -> {
                // A note wraps to at least NOTE_WRAP and is measured plain.
                v.label = text(s.label, descSize, max(wrap, NOTE_WRAP), 0)
                v.w = v.label.width + 24; v.h = v.label.height + 16
            }
            8 -> {
                v.label = text(s.label, fs, 4000.0, style2)
                // A composite with an empty title reserves no title band.
                v.titleH = if (v.label.height > 0) v.label.height + 12 else 0.0
                c = group(innerDir(i), GROUP_PAD, v.titleH + GROUP_PAD, GROUP_PAD)
                c.minW = v.label.width + 2 * GROUP_PAD
            }
            9 -> c = group(innerDir(i), REGION_PAD, REGION_PAD, REGION_PAD)
            10 -> {}
            else -> {
                // Every other kind is a rounded box around its wrapped label.
                v.label = text(s.label, fs, wrap, style2)
                var bodyW = v.label.width
                var bodyH = v.label.height + 2 * PAD_Y
                // A description adds a block of lines under the name.
                if (v.kind == 1) {
                    bodyH += 14
                    for (line in s.description) {
                        val d = text(line.ifEmpty { " " }, descSize, wrap, style2)
                        v.lines.add(d)
                        if (d.width > bodyW) bodyW = d.width
                        bodyH += d.height
                    }
                }
                v.w = max(bodyW + 2 * PAD_X, 56.0)
                v.h = bodyH
            }
        }
        // Composites and regions have their group node; everything else is a
        // leaf of its measured size.
        if (c == null) c = cnode(v.w, v.h)
        // The span leaves 12 clear at each end of the box along its plane's axis.
        if (v.kind == 0 || v.kind == 1) c.span = (if (across(i)) v.w else v.h) - 24
        // Every state gets exactly one cnode here, in view order, so cnodes[i] and views[i]
        // describe the same node from now on. Later add calls keep the two lists aligned.
        cnodes.add(c)
    }

    // Build the layout edge list. An edge between a composite and something
    // inside it attaches to an invisible anchor node inside the composite.
    val cedges = ArrayList<CEdge>()
    val drawn = ArrayList<StateEdge>()
    val labels = ArrayList<Label>()
    val cut = IntArray(states)
    val cutW = DoubleArray(states)
    val cutH = DoubleArray(states)
    val anchored = mutableMapOf<Int, Int>()  // anchor cedge → composite cnode id
    // Whether c sits somewhere inside the composite parent.
    fun encloses(parent: Int, c: Int): Boolean {
        if (!cnodes[parent].isGroup) return false
        var p = logical[c]
        while (p != -1) { if (p == parent) return true; p = logical[p] }
        return false
    }
    // A new anchor inside composite d, ordered first when the edge leaves d.
    fun anchor(d: Int, enter: Boolean): Int {
        // Keyed by the cedge this edge is about to become, so the draw loop can find it by edge
        // index.
        anchored[cedges.size] = d
        // An anchor for an edge entering the composite sorts before every state (-1); any other
        // anchor sorts after all of them.
        arrive.add(if (enter) -1.0 else Double.POSITIVE_INFINITY)
        // The anchor is an invisible kind-10 node whose layout parent is composite d.
        return add(null, 10, cnode(0.0, 0.0, d))
    }
    for (e in graph.edges) {
        var from = index[e.start] ?: continue
        var to = index[e.end] ?: continue
        val label = text(e.label, descSize, wrap, 0)
        val labelW = if (label.width > 0) label.width + 2 * 6 else 0.0
        // A self-loop still gets a cedge, but only its count and label size feed the room reserved
        // around the state.
        if (from == to) { cut[from]++; cutW[from] = max(cutW[from], labelW); cutH[from] += label.height }
        else if (encloses(from, to)) from = anchor(from, true)
        else if (encloses(to, from)) to = anchor(to, false)
        drawn.add(e); labels.add(label)
        // Labels get 6 of padding on each side of their width and 2 above and below, so the layout
        // can leave room for them.
        cedges.add(CEdge(from, to, 1.0, labelW, if (label.height > 0) label.height + 2 * 2 else 0.0, ArrayList(), 0.0, 0.0))
    }

    // Room for self-loops: a leaf state grows by it, a composite gets a
    // wrapper group padded by it. A state with a note is wrapped too, and the
    // note joins that wrapper.
    for (i in 0 until states) if (owners[i] == -1) {
        val c = cnodes[i]
        var hang = 0.0
        if (cut[i] > 0) {
            // Each extra loop reaches one FOLD farther out, so three loops reach 26 + 2 * 8 = 42.
            val reach = LOOP + (cut[i] - 1) * FOLD
            if (across(i)) hang = reach + cutW[i]
            else hang = reach * 0.75 + 2 * 2 + cutH[i]
            if (!c.isGroup) {
                // A leaf grows on both sides across its plane's flow and no longer needs a
                // wrapper, so hang resets to 0.
                if (across(i)) { c.w += 2 * hang; c.h = max(c.h, cutH[i]) }
                else { c.h += 2 * hang; c.w = max(c.w, cutW[i]) }
                hang = 0.0
            }
        }
        // No loop room to pad and no note to hold, so the state sits directly in its logical
        // parent.
        if (annotate[i] == 0 && hang == 0.0) { c.parent = logical[i]; continue }
        // Pad the wrapper on the sides the loops hang from.
        val g = if (across(i)) group("LR", hang, 0.0, 0.0) else group("TB", 0.0, hang, hang)
        // The wrapper takes the state's arrival so that it sorts where the state would have.
        g.parent = logical[i]; arrive.add(arrive[i])
        cnodes[i].parent = add(null, 10, g)
    }
    // This runs after the loop so the owner's wrapper already exists; the note then shares that
    // wrapper or the owner's plain parent.
    for (i in 0 until states) if (owners[i] != -1) cnodes[i].parent = cnodes[owners[i]].parent

    // Number the nodes for the layout: a preorder over the group tree, each
    // level sorted by byFlow.
    val members = ArrayList<ArrayList<Int>>()
    for (i in cnodes.indices) members.add(arrayListOf())
    val top = ArrayList<Int>()
    for (i in cnodes.indices) { val p = cnodes[i].parent; if (p >= 0) members[p].add(i) else top.add(i) }
    // Initial states first, then by first appearance in a transition, then
    // by index.
    val initial = { i: Int -> if (views[i].kind == 2) 0 else 1 }
    val byFlow = Comparator<Int> { a, b ->
        val first = initial(a) - initial(b)
        if (first != 0) first
        else {
            // Infinite arrivals, for states that appear in no transition, compare equal to each
            // other and fall through to index order.
            val second = if (arrive[a] == arrive[b]) 0 else if (arrive[a] < arrive[b]) -1 else 1
            if (second != 0) second else a - b
        }
    }
    var seq = 0.0
    top.sortWith(byFlow)
    // The list is used as a stack, so it is reversed and each member list is pushed back to front;
    // pops then come out in byFlow order, giving a preorder.
    top.reverse()
    val pending = top
    while (pending.isNotEmpty()) {
        val i = pending.removeAt(pending.size - 1)
        cnodes[i].seq = seq++
        val list = members[i]; list.sortWith(byFlow)
        for (k in list.indices.reversed()) pending.add(list[k])
    }

    val layout = compoundLayout(
        cnodes,
        cedges,
        dir,
        LayeredOptions(
            numberOption(config, "nodeSpacing", NODE_SEP),
            EDGE_SEP,
            numberOption(config, "rankSpacing", RANK_SEP),
            20.0,
            curve == "step" || curve == "stepBefore" || curve == "stepAfter",
            curve == "linear",
            headRoom = markerTrim("arrow_point"),
        ),
    )
    val width = ceil(layout.width + 2 * margin)
    val height = ceil(layout.height + 2 * margin)

    // The x positions of inner route points, keyed by their rounded y;
    // composite titles keep clear of them.
    val links = ArrayList<pele.LinkInfo>()
    val forks = mutableMapOf<Double, MutableList<Double>>()
    for (e in cedges) {
        // Routes are flat triples; stepping by 3 from the second point up to the second last skips
        // both endpoints.
        for (k in 3 until e.route.size - 3 step 3) {
            // Adding 0.0 turns -0.0 into 0.0, so equal rounded ys share one map key.
            val y = e.route[k + 1].jsRound() + 0.0
            forks.getOrPut(y) { mutableListOf() }.add(e.route[k])
        }
    }
    // Breadth-first: a group draws before whatever sits inside it.
    val children = ArrayList<ArrayList<Int>>()
    for (i in cnodes.indices) children.add(arrayListOf())
    val order = ArrayList<Int>()
    for (i in cnodes.indices) { val p = cnodes[i].parent; if (p >= 0) children[p].add(i) else order.add(i) }
    val roots = ArrayList(order)
    run {
        var k = 0
        while (k < order.size) {
            val o = order[k]
            for (c in children[o]) order.add(c)
            k++
        }
    }
    var clusters = ""
    var dividers = ""; var nodesOut = ""; var notesOut = ""
    val fills = mutableListOf<Fill>()  // composite backs that edges may pass over
    // Dashed rules between the concurrency regions among items, or an outline
    // per region when they overlap on both axes.
    fun drawDivide(items: List<Int>, left: Double, top: Double, right: Double, bottom: Double) {
        val r = items.filter { views[it].kind == 9 }
        if (r.size < 2) return
        fun lo(i: Int, x: Boolean) = if (x) cnodes[i].x - cnodes[i].w / 2 else cnodes[i].y - cnodes[i].h / 2
        fun hi(i: Int, x: Boolean) = if (x) cnodes[i].x + cnodes[i].w / 2 else cnodes[i].y + cnodes[i].h / 2
        for (x in booleanArrayOf(true, false)) {
            val s = r.sortedWith { a, b ->
                val d = lo(a, x) - lo(b, x)
                cmp(if (d == 0.0 || d.isNaN()) (a - b).toDouble() else d)
            }
            // Rules are used only when the sorted regions overlap by at most 0.5 along this axis;
            // the x axis is tried before y.
            if ((1 until s.size).none { hi(s[it - 1], x) > lo(s[it], x) + 0.5 }) {
                for (k in 1 until s.size) {
                    // A rule sits midway across the gap, for example between a region ending at
                    // 100 and one starting at 120 it falls at 110, plus margin.
                    val at = ((hi(s[k - 1], x) + lo(s[k], x)) / 2 + margin).num()
                    dividers += "<path class=\"pele-divider\" d=\"M" + (if (x) "$at,${top.num()}V${bottom.num()}" else "${left.num()},${at}H${right.num()}") + "\"/>"
                }
                return
            }
        }
        // Regions that cannot be split by a rule get a box each.
        for (i in r) cnodes[i].let {
            dividers += rect(it.x - it.w / 2 + margin, it.y - it.h / 2 + margin, it.w, it.h, " class=\"pele-divider\" rx=\"${CORNER.jsStr()}\"")
        }
    }
    drawDivide(roots, margin / 2, margin / 2, width - margin / 2, height - margin / 2)
    for (i in order) { val v = views[i]; val s0 = v.node
        val p = v.style
        // Anchors and wrappers have no node and no style. Regions (kind 9) and dividers draw
        // nothing of their own here.
        if (s0 == null || p == null || v.kind >= 9) continue
        val c = cnodes[i]
        val x = c.x + margin; val y = c.y + margin
        val w = v.w; val h = v.h
        val style = p
        val fill = inkFill(style)
        val lx = " class=\"pele-label\"$fill${style.text}"
        var s = when (v.kind) {
            2 -> "<circle r=\"7\" fill=\"var(--_l)\"${style.shape}/>"
            3 -> "<circle r=\"8.5\" fill=\"var(--_bg)\" stroke=\"var(--_l)\"${style.line}/><circle r=\"5\" fill=\"var(--_l)\"${style.shape}/>"
            4 -> "<polygon points=\"0,${(-h / 2).num()} ${(w / 2).num()},0 0,${(h / 2).num()} ${(-w / 2).num()},0\" fill=\"var(--_s)\" stroke=\"var(--_b)\"${style.shape}/>"
            5, 6 -> rect(-w / 2, -h / 2, w, h, " rx=\"2\" fill=\"var(--_l)\"${style.shape}")
            7 -> {
                // A paper note: the page with a folded corner, in the body fill.
                // Its text stays off-palette gray.
                val r = w / 2; val b = h / 2
                "<path d=\"M-${r.num()},-${b.num()}H${(w / 2 - FOLD).num()}L${r.num()},${(FOLD - h / 2).num()}V${b.num()}H-${r.num()}Z\" fill=\"var(--_bg)\" stroke=\"var(--_b)\"/><path d=\"M${(w / 2 - FOLD).num()},-${b.num()}V${(FOLD - h / 2).num()}H${r.num()}\" fill=\"none\" stroke=\"var(--_b)\"/>" + labelSvg(v.label, 0.0, 0.0, " class=\"pele-label\" font-size=\"${descSize.jsStr()}\" fill=\"var(--_m)\"", icons)
            }
            8 -> {
                // A composite: its back, a rule under the title, and the
                // dividers between its regions.
                val left = x - c.w / 2; val top = y - c.h / 2
                // Only composite backs that paint something are recorded for edges to recolor
                // over.
                if (paints(style.shape)) fills.add(Fill(doubleArrayOf(left, top, left + c.w, top + c.h), style.shape))
                var b = rect(left, top, c.w, c.h, " rx=\"${CORNER.jsStr()}\" fill=\"var(--_a)\"" + (if (setsFill(style.shape)) "" else " fill-opacity=\"0.5\"") + " stroke=\"var(--_b)\"${style.shape}")
                if (v.titleH > 0) {
                    b += "<path d=\"M${left.num()},${(top + v.titleH).num()}H${(left + c.w).num()}\"$RULE${style.line}/>" +
                        labelSvg(v.label, crossings(forks, c, v.label.width) + margin, top + v.titleH / 2, " class=\"pele-cluster-label\"$fill${style.text}", icons)
                }
                drawDivide(children[i], left, top + v.titleH, left + c.w, top + c.h)
                b
            }
            else -> {
                var b = rect(-w / 2, -h / 2, w, h, " rx=\"${min(CORNER, h / 2).num()}\"$SURFACE${style.shape}")
                if (v.kind == 0) b += labelSvg(v.label, 0.0, 0.0, lx, icons)
                else {
                    // The name, a rule under it, then the description lines.
                    var at = 10.0 - h / 2 + v.label.height
                    b += "<path d=\"M${(-w / 2).num()},${(at + 6).num()}H${(w / 2).num()}\"$RULE${style.line}/>" +
                        labelSvg(v.label, 0.0, at - v.label.height / 2, lx, icons)
                    at += 14
                    for (d in v.lines) {
                        b += labelSvg(d, 0.0, at + d.height / 2, " class=\"pele-state-description\" font-size=\"${descSize.jsStr()}\"$fill${style.text}", icons)
                        at += d.height
                    }
                }
                b
            }
        }
        s0.let { node -> db.links[node.id]?.let { l ->
            // Decode entities, then re-escape for the title.
            val tip = decodeEntities(unquote(l.tooltip))
            if (tip.isNotEmpty()) s = "<title>${tip.esc()}</title>$s"
            s = linked(s, unquote(l.url).safeUrl(), node.id, links, options, " target=\"_blank\"")
        } }
        s = "<g class=\"${CLASSES[v.kind]}${classNames(s0.cssClasses.jsReplace(MERMAID_CLASSES, ""))}\" data-id=\"${s0.id.escText()}\"" +
            if (v.kind == 8) ">$s</g>"
            else if (v.kind == 7) " transform=\"translate(${x.num()},${y.num()})\">$s</g>"
            else " transform=\"translate(${x.num()},${y.num()})\">$s</g>"
        if (v.kind == 8) { clusters += s; continue }
        if (v.kind == 7) { notesOut += s; continue }
        nodesOut += s
    }

    // Count the arrowheads arriving on each side of each node.
    val reachOf = sideReach()
    for (i in cedges.indices) { val e = cedges[i]
        // A route under 6 values has fewer than two points and so no arrival side. Self-loops and
        // note links carry no counted arrowhead.
        if (e.src == e.dst || e.route.size < 6 || drawn[i].pattern == "dashed") continue
        // Each arrival is tallied on the side of the target its last point meets, so ends sharing
        // a side can spread out.
        reachOf.add(e.dst, endSide(e.route, e.route.size - 3, cnodes[e.dst]), "arrow_point")
    }
    // A node's self-loops stack, each a rung farther out on the side across
    // its plane's flow; their labels stack beside them.
    var casings = ""; var edgesOut = ""; var labelsOut = ""
    val sameSeen = IntArray(states); val sameDown = DoubleArray(states)
    for (i in cedges.indices) { val e = cedges[i]
        val lab = labels[i]
        val u = drawn[i]
        val note = u.pattern == "dashed"
        val end = if (note) "none" else "arrow_point"
        val path: EdgePath
        if (e.src == e.dst) {
            val c = cnodes[e.src]; val v = views[e.src]
            val k = sameSeen[e.src]++
            val horiz = across(e.src)
            // A wrapped node loops off its wrapper's box, a plain one off its drawn box.
            val hw = if (c.isGroup) c.w else v.w
            val hh = if (c.isGroup) c.h else v.h
            val half = (if (horiz) hw else hh) / 2
            // The loop's opening is widened by 6 per rung and capped 4 short of the half side,
            // never going below 2. For example, the first loop on a 40-high box opens at 8.
            val entry = max(min((if (horiz) hh else hw) / 2 - 4, 8.0 + k * 6), 2.0)
            val reach = LOOP + k * FOLD
            // The zero or NaN guard keeps the arrow trim from dividing by zero on a degenerate
            // loop.
            val setback = markerTrim(end) / jsHypot(reach, entry).let { if (it == 0.0 || it.isNaN()) 1.0 else it }
            fun px(z: Double, d: Double) = c.x + margin + if (horiz) half + z else -d
            fun py(z: Double, d: Double) = c.y + margin + if (horiz) d else half + z
            fun s(z: Double, d: Double) = "${px(z, d).num()},${py(z, d).num()}"
            val ddx = px(-reach, -entry) - px(0.0, 0.0)
            val ddy = py(-reach, -entry) - py(0.0, 0.0)
            val dd = jsHypot(ddx, ddy).let { if (it == 0.0 || it.isNaN()) 1.0 else it }
            path = EdgePath(
                "M${s(0.0, -entry)}C${s(reach, -entry * 2)} ${s(reach, entry * 2)} ${s(reach * setback, entry + entry * setback)}",
                null, 0.0, 0.0, 0.0, 0.0,
                px(0.0, entry), py(0.0, entry), ddx / dd, ddy / dd,
            )
            // Labels sit past the outermost loop of the node, not the loop being drawn, so every
            // label on one node lines up.
            val y = LOOP + (cut[e.src] - 1) * FOLD
            // Labels stack by their running height, each centered in its own slot.
            val dy = sameDown[e.src] + lab.height / 2
            sameDown[e.src] += lab.height
            e.labelX = if (horiz) c.x + half + y + 2 * 2 + e.labelW / 2 else c.x
            e.labelY = if (horiz) c.y - cutH[e.src] / 2 + dy else c.y + half + y * 0.75 + 2 * 2 + dy
        } else {
            var pts: MutableList<Double> = ArrayList(e.route)
            val ts = reachOf.of(e.src, endSide(e.route, 0, cnodes[e.src]))
            val tt = reachOf.of(e.dst, endSide(e.route, e.route.size - 3, cnodes[e.dst]))
            for (k in 0 until pts.size step 3) { pts[k] += margin; pts[k + 1] += margin }
            // Pull both ends onto the drawn node shapes.
            drawAttach(cnodes, views, margin, pts, 0, e.src)
            drawAttach(cnodes, views, margin, pts, pts.size - 3, e.dst)
            // An anchored edge runs on to the composite's border.
            val d = anchored[i]
            if (d != null && pts.size >= 6) {
                // An anchor at the source means the edge left the composite from inside; its stub
                // then goes before the route start.
                val c = cnodes[d]; val inward = views[e.src].kind == 10
                val at = if (inward) 0 else pts.size - 3
                // In a vertical composite the extra point lies on its top or bottom.
                val far = c.dir == "TB" || c.dir == "LR"
                val stub = if (inward) far else !far
                // The stub point runs straight to the composite border. On the title side it stops
                // at the title rule instead of the outer edge.
                val leg = if (vertical(c.dir)) listOf(pts[at], c.y + margin + (if (stub) views[d].titleH - c.h / 2 else c.h / 2), 0.0)
                else listOf(c.x + margin + (if (stub) -c.w / 2 else c.w / 2), pts[at + 1], 1.0)
                // A new list is built because the stub changes the route's length.
                pts = if (inward) (leg + pts).toMutableList() else (pts + leg).toMutableList()
            }
            path = routePath(pts, curve as? String, 0.0, markerTrim(end), ts, tt)
        }
        val tip = doubleArrayOf(path.ex, path.ey)
        // Stroke color for stretches over composite fills; empty when none.
        val over = overFills(path.d, tip, fills, "", path.tokens)
        // Only edges clear of composite fills get a casing.
        if (over == "") casings += edgeCasing(path, "none", end)
        val fg = if (note) "pele-note-edge\" stroke=\"${if (over.isNullOrEmpty()) "var(--_b)" else over}\" stroke-dasharray=\"3 4"
            else if (!over.isNullOrEmpty()) "pele-transition\" stroke=\"$over" else "pele-transition"
        val mk = marker(end, path.ex, path.ey, path.edx, path.edy, if (over.isNullOrEmpty()) "var(--_l)" else over)
        edgesOut += "<g class=\"pele-edge $fg\" data-id=\"${u.id.escText()}\"><path d=\"${path.d}\"/>$mk</g>"
        if (lab.width > 0) labelsOut += edgeLabelSvg(u.id, lab, e.labelX + margin, e.labelY + margin, "", icons)
    }

    val content = (if (clusters.isNotEmpty()) "<g class=\"pele-clusters\">$clusters</g>" else "") +
        (if (dividers.isNotEmpty()) "<g class=\"pele-dividers\" stroke-dasharray=\"4 4\" fill=\"none\" stroke=\"var(--_b)\">$dividers</g>" else "") +
        casingsSvg(casings) +
        (if (edgesOut.isNotEmpty()) "<g class=\"pele-edges\" fill=\"none\" stroke=\"var(--_l)\" stroke-linecap=\"round\">$edgesOut</g>" else "") +
        (if (labelsOut.isNotEmpty()) "<g class=\"pele-edge-labels\" font-size=\"${descSize.jsStr()}\">$labelsOut</g>" else "") +
        "<g class=\"pele-nodes\">$nodesOut$notesOut</g>"
    val t = withTitle(db.title, measurer, fontSize, margin, width, height, content)
    return Rendered(svgDocument("state", t.width, t.height, fontSize, options, db, t.content), t.width, t.height, links)
}

// A composite title's x: centered unless route points run along the top
// border there; then the first spot clear by 6, or else the clearest one.
private fun crossings(forks: Map<Double, List<Double>>, c: CNode, width: Double): Double {
    // The lookup uses the same rounding as the keys, so only route points level with the top
    // border count.
    val xs = forks[(c.y - c.h / 2).jsRound() + 0.0] ?: return c.x
    if (width == 0.0) return c.x
    val l = c.x - c.w / 2
    val half = width / 2
    var bestX = c.x; var best = -1.0
    for (x in doubleArrayOf(c.x, l + PAD_X + half, l + c.w - PAD_X - half)) {
        var gap = Double.POSITIVE_INFINITY
        for (cx in xs) if (cx > l && cx < l + c.w) gap = min(gap, abs(cx - x) - half)
        // Candidates are tried as center, left and then right; the first one that clears every
        // point by 6 wins. Otherwise the widest gap wins, and a new candidate must beat the best
        // by more than 0.5.
        if (gap >= 6) return x
        if (gap > best + 0.5) { best = gap; bestX = x }
    }
    return bestX
}

// Moves a route end that sits on the layout box onto the drawn shape. A
// fork/join end is also kept within its bar.
private fun drawAttach(cnodes: List<CNode>, views: List<View>, pad: Double, pts: MutableList<Double>, at: Int, i: Int) {
    val c = cnodes[i]
    if (c.isGroup) return
    val v = views[i]
    val line = v.kind == 5 || v.kind == 6
    // The index of the route point next to this end: the second point for a start, the second last
    // for an end.
    val cross = if (at == 0) 3 else at - 3
    for (g in intArrayOf(1, 0)) {
        val lg = g != 0
        val extent = if (lg) c.h else c.w
        val rendered = if (lg) v.h else v.w
        val bar = if (lg) v.w else v.h
        val here = (if (lg) c.y else c.x) + pad
        val across = (if (lg) c.x else c.y) + pad
        val offset = pts[at + g] - here
        // Only an end lying on the layout box's edge, within 0.5, is moved; any other end is left
        // alone.
        if (abs(abs(offset) - extent / 2) >= 0.5) continue
        // The end moves inward by half the gap between the layout box and the drawn shape. For
        // example, an extent of 60 against a drawn 8 moves it by 26.
        pts[at + g] -= sign(offset) * (extent - rendered) / 2
        // Keep the end on the bar, clear of its ends.
        if (line && bar > rendered) pts[at + 1 - g] = clamp(pts[cross + 1 - g], across - bar / 2 + 6, across + bar / 2 - 6)
        return
    }
}
