package pele.diagrams.sankey

import pele.PeleError
import pele.PeleErrorCode
import pele.PeleErrorInfo

/** The number of refinement passes. */
private const val PASSES = 6

/** A stable sort of `list` ascending by `compare`. */
private fun sort(list: MutableList<Int>, compare: (Int, Int) -> Double) {
    // Lists longer than 8 use the library's stable sort; shorter ones use an insertion sort that
    // shifts only on strictly greater, keeping ties in place.
    if (list.size > 8) {
        list.sortWith(Comparator { a, b -> val r = compare(a, b); if (r > 0.0) 1 else if (r < 0.0) -1 else 0 })
        return
    }
    // Insertion sort for short lists.
    for (i in 1 until list.size) {
        val item = list[i]
        var j = i - 1
        while (j >= 0 && compare(list[j], item) > 0.0) {
            list[j + 1] = list[j]
            --j
        }
        list[j + 1] = item
    }
}

/** Returns `a`, or `b` when `a` is zero or NaN. */
private fun orElse(a: Double, b: Double): Double = if (a != 0.0 && !a.isNaN()) a else b

/**
 * Computes a layout: columns from dependencies, an exact vertical scale, and
 * a few passes of barycentric ordering.
 *
 * @param model the parsed diagram.
 * @param options its styling options.
 * @return where everything goes.
 */
fun layoutSankey(model: SankeyModel, options: LayoutOptions): SankeyLayout {
    val n = model.nodes.size
    val links = model.links.map { link ->
        // A non-finite or non-positive flow counts as zero.
        PlacedLink(link.source.index, link.target.index,
            if (link.value.isFinite() && link.value > 0.0) link.value else 0.0, 0.0, 0.0, 0.0)
    }
    val outgoing = ArrayList<MutableList<Int>>(n).also { repeat(n) { _ -> it.add(ArrayList()) } }
    val incoming = ArrayList<MutableList<Int>>(n).also { repeat(n) { _ -> it.add(ArrayList()) } }
    links.forEachIndexed { i, link -> outgoing[link.source].add(i); incoming[link.target].add(i) }

    // Columns are measured as depth from a source.
    val depth = IntArray(n)
    val pending = IntArray(n) { incoming[it].size }
    val order = ArrayList<Int>()
    for (i in 0 until n) if (pending[i] == 0) order.add(i)
    // Kahn's algorithm: a node joins the order once all its incoming links
    // have been counted down.
    var q = 0
    while (q < order.size) {
        val i = order[q]; q++
        for (k in outgoing[i]) {
            val t = links[k].target
            // Depth is the longest path from any source, so a node with paths of length 1 and 3
            // lands in column 3.
            if (depth[t] < depth[i] + 1) depth[t] = depth[i] + 1
            if (--pending[t] == 0) order.add(t)
        }
    }
    if (order.size < n) {
        // The cycle check runs only when some node never reached zero pending links, so a stuck
        // index exists.
        var stuck = 0; while (pending[stuck] == 0) stuck++
        // Follow an unfinished node backwards until an id repeats: with every
        // remaining node waiting on another remaining node, one must.
        val seen = ByteArray(n)
        while (seen[stuck].toInt() == 0) {
            seen[stuck] = 1
            // A remaining node always has at least one pending source, otherwise it would have
            // entered the order.
            for (k in incoming[stuck]) if (pending[links[k].source] > 0) {
                stuck = links[k].source; break
            }
        }
        throw PeleError("Sankey diagrams cannot have circular links, and \"${model.nodes[stuck].id}\" is part of one.", PeleErrorCode.SEMANTIC, PeleErrorInfo("sankey"))
    }
    var layers = 1
    for (i in 0 until n) if (depth[i] + 1 > layers) layers = depth[i] + 1
    // Height (longest path forwards to a sink) drives the right-aligned
    // option, which lands terminal nodes at the far edge.
    val reach = IntArray(n)
    // Walking the topological order backwards settles every target's reach before its sources read
    // it.
    for (qq in n - 1 downTo 0) {
        val i = order[qq]
        for (k in outgoing[i]) if (reach[i] < reach[links[k].target] + 1) reach[i] = reach[links[k].target] + 1
    }

    var largest = 0.0
    for (link in links) if (link.value > largest) largest = link.value
    // Flows are normalised to the largest link, so a link of 40 against a largest of 80 counts 0.5
    // before scaling.
    val unit = if (largest > 0.0) 1.0 / largest else 0.0

    val nodes = ArrayList<PlacedNode>()
    val flow = DoubleArray(n)
    val columns = ArrayList<MutableList<Int>>(); repeat(layers) { columns.add(ArrayList()) }
    val step = if (layers > 1) (options.width - options.nodeWidth) / (layers - 1) else 0.0
    for (i in 0 until n) {
        val layer = when (options.alignment) {
            "left" -> depth[i]
            "right" -> layers - 1 - reach[i]
            "center" -> {
                // A pure source moves up to just before its nearest target.
                var layer = depth[i]
                if (incoming[i].isEmpty() && outgoing[i].isNotEmpty()) {
                    layer = layers
                    // The nearest target's column minus one; depth of a target is at least 1 here,
                    // so the layer is never negative.
                    for (k in outgoing[i]) if (depth[links[k].target] - 1 < layer) layer = depth[links[k].target] - 1
                }
                layer
            }
            else -> // Justify: everything with outflow stays where it is, and everything without goes to the edge.
                if (outgoing[i].isNotEmpty()) depth[i] else layers - 1
        }
        // A node stands as tall as the greater of its inflow and outflow.
        var into = 0.0; var out = 0.0; var value = 0.0; var valueOut = 0.0
        for (k in incoming[i]) { into += links[k].value * unit; value += links[k].value }
        for (k in outgoing[i]) { out += links[k].value * unit; valueOut += links[k].value }
        // Heights use the normalised flows; the stored value keeps raw units for display.
        flow[i] = maxOf(into, out)
        nodes.add(PlacedNode(layer, maxOf(value, valueOut), layer * step, 0.0, 0.0))
        columns[layer].add(i)
    }

    // One scale for every layer: the largest that lets every column fit.
    var tallest = 1; for (column in columns) if (column.size > tallest) tallest = column.size
    // With 5 nodes in a 100-high column and padding 30, the gap shrinks to 25 so gaps alone never
    // exceed the height.
    val gap = if (tallest > 1) minOf(options.nodePadding, options.height / (tallest - 1)) else options.nodePadding
    var scale = Double.POSITIVE_INFINITY
    for (column in columns) {
        var sum = 0.0; for (i in column) sum += flow[i]
        if (sum > 0.0) scale = minOf(scale, (options.height - gap * (column.size - 1)) / sum)
    }
    // Columns with zero total flow never lower the scale, so with no positive link it stays
    // infinite; zero keeps heights finite. A plot shorter than its gaps gives a negative scale,
    // also clamped.
    if (!scale.isFinite() || scale < 0.0) scale = 0.0

    // `labelHeight` reserves a floor the slots never undercut, but only while
    // it still fits, beside `gap` and the flow, in the plot. The scale shrinks
    // to make room; if even a zero scale cannot, the floor yields.
    var floor = maxOf(0.0, options.labelHeight - gap)
    // Binary search needs monotonicity: a larger scale never needs less height, so once a scale
    // fits, every smaller scale fits too.
    val fits: (Double) -> Boolean = { s ->
        val needed = { column: MutableList<Int> ->
            var total = gap * (column.size - 1)
            for (i in column) total += maxOf(flow[i] * s, floor)
            total
        }
        columns.none { needed(it) > options.height + 1e-6 }
    }
    if (floor > 0.0 && !fits(scale)) {
        // At zero scale only the floors and gaps remain; if those alone overflow some column, the
        // floor is dropped rather than the gaps.
        if (!fits(0.0)) floor = 0.0 else {
            var low = 0.0
            // Forty halvings narrow the gap between fitting and failing scales to about a
            // trillionth of the start; low always fits, so it is kept.
            for (k in 0 until 40) { val mid = (low + scale) / 2; if (fits(mid)) low = mid else scale = mid }
            scale = low
        }
    }

    // The slack each node keeps above and below to reach the floor.
    val extra = DoubleArray(n)
    for (link in links) link.thickness = link.value * unit * scale
    for (column in columns) {
        var y = 0.0
        for (i in column) {
            nodes[i].height = flow[i] * scale
            // The slot never undercuts the floor, with half the difference as
            // slack above and below.
            extra[i] = maxOf(0.0, floor - nodes[i].height) / 2
            // Slack sits on both sides, so the slot spans height plus twice the slack, matching
            // the floor.
            nodes[i].y = y + extra[i]
            y += nodes[i].height + 2 * extra[i] + gap
        }
        // Spread the leftover height evenly above, between and below the nodes.
        val spare = (options.height - y + gap) / (column.size + 1)
        column.forEachIndexed { k, i -> nodes[i].y += spare * (k + 1) }
    }

    // Links and nodes are ordered by the centers of the nodes.
    val center: (Int) -> Double = { i -> nodes[i].y + nodes[i].height / 2 }
    val sourceOffset = DoubleArray(links.size)
    val targetOffset = DoubleArray(links.size)
    // Ties fall back to link index, so equal centers keep a fixed order and the comparator never
    // returns zero for distinct links.
    val byTarget: (Int, Int) -> Double = { a, b -> orElse(center(links[a].target) - center(links[b].target), (a - b).toDouble()) }
    val bySource: (Int, Int) -> Double = { a, b -> orElse(center(links[a].source) - center(links[b].source), (a - b).toDouble()) }
    val byCenter: (Int, Int) -> Double = { a, b -> orElse(center(a) - center(b), (a - b).toDouble()) }
    val stackOut: (Int) -> Unit = { i ->
        var y = 0.0
        sort(outgoing[i], byTarget)
        for (k in outgoing[i]) { sourceOffset[k] = y + links[k].thickness / 2; y += links[k].thickness }
    }
    val stackIn: (Int) -> Unit = { i ->
        var y = 0.0
        sort(incoming[i], bySource)
        for (k in incoming[i]) { targetOffset[k] = y + links[k].thickness / 2; y += links[k].thickness }
    }
    val stackAll: () -> Unit = { for (i in 0 until n) { stackOut(i); stackIn(i) } }
    // Pull nodes backwards along their outgoing links or forwards along their
    // incoming ones by `pull`, then resolve overlaps within the column.
    val settle: (MutableList<Int>, Double, Boolean) -> Unit = { column, pull, forward ->
        for (i in column) {
            val list = if (forward) incoming[i] else outgoing[i]
            if (list.isEmpty()) continue
            if (forward) stackIn(i) else stackOut(i)
            var weighted = 0.0; var weight = 0.0; var plain = 0.0
            for (k in list) {
                // Level is where this node's top would sit for the link to run straight between
                // its two attachment points.
                val level = if (forward) nodes[links[k].source].y + sourceOffset[k] - targetOffset[k]
                    else nodes[links[k].target].y + targetOffset[k] - sourceOffset[k]
                weighted += level * links[k].thickness; weight += links[k].thickness
                plain += center(if (forward) links[k].source else links[k].target) - nodes[i].height / 2
            }
            // With zero-thickness links the weighted mean is undefined, so the plain mean of
            // neighbor centers is used instead.
            nodes[i].y += ((if (weight > 0.0) weighted / weight else plain / list.size) - nodes[i].y) * pull
        }
        // Sort by center, push overlapping nodes down from the top, then back
        // up from the bottom edge.
        sort(column, byCenter)
        var y = 0.0
        for (i in column) { if (nodes[i].y - extra[i] < y) nodes[i].y = y + extra[i]; y = nodes[i].y + nodes[i].height + extra[i] + gap }
        y = options.height
        for (k in column.size - 1 downTo 0) { val i = column[k]; if (nodes[i].y + nodes[i].height + extra[i] > y) nodes[i].y = y - nodes[i].height - extra[i]; y = nodes[i].y - extra[i] - gap }
    }
    stackAll()
    repeat(PASSES) { iteration ->
        val pull = StrictMath.pow(0.99, iteration.toDouble()) // decays by 1% each pass
        // Right-to-left passes align nodes with their targets, then left-to-right passes with
        // their sources.
        for (l in layers - 2 downTo 0) settle(columns[l], pull, false)
        // Offsets are restacked after every sweep because moved nodes change the order links
        // attach in.
        stackAll()
        for (l in 1 until layers) settle(columns[l], pull, true)
        stackAll()
    }

    for (k in links.indices) {
        links[k].sourceY = nodes[links[k].source].y + sourceOffset[k]
        links[k].targetY = nodes[links[k].target].y + targetOffset[k]
    }
    return SankeyLayout(nodes, links)
}
