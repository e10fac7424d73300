package pele.layout

/**
 * Wraps the disconnected components of a laid-out graph onto rows no wider than `width`, returning null unless the
 * wrap actually makes the figure narrower (a single component can't be reflowed further).
 *
 * A component is any maximal group of nodes linked by an edge or a group parent. Each part shifts as a rigid block
 * (no internal edge is cut); the shifts move the nodes, their routes, and their label boxes.
 */
fun wrapComponents(nodes: List<CNode>, edges: List<CEdge>, width: Double, gap: Double): CompoundResult? {
    val px = IntArray(nodes.size); for (i in px.indices) px[i] = i
    // Path halving: each lookup points visited entries at their grandparent, keeping later lookups
    // short.
    fun root(x: Int): Int { var v = x; while (px[v] != v) { px[v] = px[px[v]]; v = px[v] }; return v }
    fun join(a: Int, b: Int) { px[root(a)] = root(b) }
    fun include(p: Part, x: Double, y: Double, w: Double, h: Double) {
        p.left = minOf(p.left, x - w / 2); p.top = minOf(p.top, y - h / 2)
        p.right = maxOf(p.right, x + w / 2); p.bottom = maxOf(p.bottom, y + h / 2)
    }
    // Joining each node with its group parent keeps a group and its members in one component.
    for (i in nodes.indices) if (nodes[i].parent >= 0) join(i, nodes[i].parent)
    for (e in edges) join(e.src, e.dst)

    val parts = LinkedHashMap<Int, Part>()
    for (i in nodes.indices) {
        val rid = root(i)
        val p = parts.getOrPut(rid) { Part(mutableListOf(), mutableListOf(), Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY) }
        val n = nodes[i]; p.nodes.add(n); include(p, n.x, n.y, n.w, n.h)
    }
    if (parts.size < 2) return null // fewer than two components: nothing to wrap

    for (e in edges) {
        // Source and destination were joined above, so the source's root also names the
        // destination's part.
        val p = parts[root(e.src)]!!
        p.edges.add(e)
        // Route points and label boxes widen the part's bounds, so shifted parts never overlap.
        for (i in e.route.indices step 3) include(p, e.route[i], e.route[i + 1], 0.0, 0.0)
        if (e.labelW > 0.0) include(p, e.labelX, e.labelY, e.labelW, e.labelH)
    }

    // Greedy flow: pack parts left-to-right, wrapping to a new row when the next part would exceed `width`.
    var x = 0.0; var y = 0.0; var rowH = 0.0; var wrapped = 0.0
    var ox = Double.POSITIVE_INFINITY; var oRight = Double.NEGATIVE_INFINITY
    val shift = ArrayList<Double>()
    for (p in parts.values) {
        val w = p.right - p.left; val h = p.bottom - p.top  // top = min y, bottom = max y
        // The x > 0 check stops a part wider than `width` from opening an empty row; it sits alone
        // instead.
        if (x > 0.0 && x + w > width) { y += rowH + gap; x = 0.0; rowH = 0.0 }
        shift.add(x - p.left); shift.add(y - p.top)
        ox = minOf(ox, p.left); oRight = maxOf(oRight, p.right)
        // Example: widths 40 and 50, gap 10, width 60 gives rows at x = 0, wrapped = 50.
        wrapped = maxOf(wrapped, x + w); rowH = maxOf(rowH, h); x += w + gap
    }
    // Compared with the original horizontal extent of all parts together.
    if (wrapped >= oRight - ox) return null // no reflow improvement: keep the original layout

    var k = 0
    for (p in parts.values) {
        val dx = shift[k++]; val dy = shift[k++]
        shiftLayout(p.nodes, p.edges, dx, dy)
    }
    return CompoundResult(wrapped, y + rowH)
}
