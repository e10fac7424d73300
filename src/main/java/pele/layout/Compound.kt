/*
 * Lays out a graph whose nodes can be nested in groups. The root and each group become a Level
 * that layered() lays out on its own: bottom-up, so child boxes are sized before their parents,
 * then positioned top-down. An edge whose ends sit in different groups is split into one PortEdge
 * per group border it crosses, plus one LevelEdge in the level where its ends become siblings; an
 * unsized ranking pass picks each port's side, and the pieces are stitched into one absolute
 * route. For small graphs whose levels all share the root direction, a flat layout of all leaves
 * supplies ordering keys, and routeCrossings with snapshot/restore keeps whichever placement
 * crosses less. Self-loops and edges from a group into its own descendants get simple geometry at
 * the end.
 */
package pele.layout

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import pele.js.cmp
import pele.js.jsHypot
import pele.js.jsRound

/**
 * Cap on the summed group-border crossings of all edges; an edge that would push the sum past it
 * is attached to its endpoints' sibling ancestors instead, so it gets no ports.
 */
private const val MAX_PORTS = 40000

/**
 * Ordering refinements (flat keys, the layout cache and port hints) run only with more than one
 * port, at most this many ports and at most MAX_ORDERED_EDGES edges.
 */
private const val MAX_ORDERED_PORTS = 400

private const val MAX_ORDERED_EDGES = 500
/**
 * A keyed result is retried without keys when its crossings exceed flatCrossings * FLAT_SLACK +
 * FLAT_SPARE; with 10 flat crossings the limit is 19, so 20 triggers a retry.
 */
private const val FLAT_SLACK = 1.5
private const val FLAT_SPARE = 4

/**
 * A crossing between two edges that share a node is ignored when it lies within this margin beyond
 * that node's half-width or half-height.
 */
private const val FAN = 24.0
private const val IN_LINE = 0.5
private const val CURVE_PIECES = 3
private const val CORNER_PIECES = 2
/**
 * Upper bound on the segments one route step turns into, used to size the segment arrays in
 * routeCrossings.
 */
private val STEP_PIECES = maxOf(CURVE_PIECES, CORNER_PIECES)
private const val HANDLE = 0.62
/**
 * Bands holding more segments than this are ordered with a library sort; smaller ones use
 * insertion sort.
 */
private const val MAX_INSERT = 128

/**
 * Any value other than LR, RL or BT, including null, becomes TB.
 */
fun direction(dir: String?): String = when (dir) {
    "LR", "RL", "BT" -> dir
    else -> "TB"
}

// Saved geometry so a placement attempt can be rolled back.
private class Snapshot(val nodes: DoubleArray, val routes: List<MutableList<Double>>, val labels: DoubleArray, val levels: DoubleArray, val total: CompoundResult)

/**
 * Flattens node boxes (4 values each), labels (2 each) and each level's origin followed by its
 * ports' px/py, in list order. Route lists are kept by reference, which holds up because place()
 * gives each routed edge a new list instead of editing the old one.
 */
private fun snapshot(nodes: List<CNode>, edges: List<CEdge>, levels: List<Level>, total: CompoundResult): Snapshot {
    val at = ArrayList<Double>(); for (c in nodes) { at.add(c.x); at.add(c.y); at.add(c.w); at.add(c.h) }
    val labels = ArrayList<Double>(); for (e in edges) { labels.add(e.labelX); labels.add(e.labelY) }
    val places = ArrayList<Double>()
    for (level in levels) { places.add(level.x); places.add(level.y); for (port in level.ports) { places.add(port.px); places.add(port.py) } }
    return Snapshot(at.toDoubleArray(), edges.map { it.route }, labels.toDoubleArray(), places.toDoubleArray(), total)
}

/**
 * Reads the arrays back in the same order as snapshot, so it needs the same node, edge and level
 * lists with unchanged port counts.
 */
private fun restore(s: Snapshot, nodes: List<CNode>, edges: List<CEdge>, levels: List<Level>): CompoundResult {
    for ((i, c) in nodes.withIndex()) { c.x = s.nodes[4 * i]; c.y = s.nodes[4 * i + 1]; c.w = s.nodes[4 * i + 2]; c.h = s.nodes[4 * i + 3] }
    for ((i, e) in edges.withIndex()) { e.route = s.routes[i]; e.labelX = s.labels[2 * i]; e.labelY = s.labels[2 * i + 1] }
    var k = 0
    for (level in levels) { level.x = s.levels[k++]; level.y = s.levels[k++]; for (port in level.ports) { port.px = s.levels[k++]; port.py = s.levels[k++] } }
    return s.total
}

/**
 * tracks wins over straight when both are set.
 */
fun styleOf(opt: LayeredOptions): Int = when {
    opt.tracks == true -> Style.Stepped
    opt.straight == true -> Style.Linear
    else -> Style.Curved
}

/**
 * Counts crossings between the drawn routes of different edges. Each route is rebuilt as straight
 * segments following the chosen style (rounded corners, stepped elbows or eased curves), segments
 * are bucketed into horizontal bands, and every pair sharing a band is tested once. Crossings
 * where edges fan out of a shared node are skipped.
 */
fun routeCrossings(nodes: List<CNode>, edges: List<CEdge>, style: Int = Style.Curved): Int {
    // Routes are (x, y, axis) triples, so a route of p points has p - 1 steps, each yielding at
    // most STEP_PIECES segments; self-loops and one-point routes add none.
    var size = 0; for (e in edges) if (e.src != e.dst && e.route.size > 3) size += (e.route.size / 3 - 1) * STEP_PIECES
    // Each segment is stored with ax <= bx, with ay and by as the y at those two ends; low and
    // high hold its y-range.
    val ax = DoubleArray(size)
    val ay = DoubleArray(size)
    val bx = DoubleArray(size)
    val by = DoubleArray(size)
    val low = DoubleArray(size)
    val high = DoubleArray(size)
    val owner = IntArray(size)
    // Bit 1 marks a segment from the first step of its route, bit 2 one from the last step.
    val ends = IntArray(size)
    var count = 0
    var top = Double.POSITIVE_INFINITY
    var bottom = Double.NEGATIVE_INFINITY
    // End points of the last added segment, used to merge a straight continuation into it.
    var fromX = Double.NaN
    var fromY = Double.NaN
    var toX = Double.NaN
    var toY = Double.NaN
    // Collinear continuations of the previous segment of the same edge are merged into it.
    val add = { ei: Int, part: Int, x0In: Double, y0In: Double, x1: Double, y1: Double ->
        var x0 = x0In
        var y0 = y0In
        val p = count - 1
        val on = x0 == toX && y0 == toY && ((y1 == y0 && fromY == y0) || (x1 == x0 && fromX == x0))
        if (on && owner[p] == ei && ends[p] == part &&
            (x0 - fromX) * (x1 - x0) + (y0 - fromY) * (y1 - y0) > 0) {
            // The previous segment is overwritten and re-added from its own start point.
            count--; x0 = fromX; y0 = fromY
        }
        fromX = x0; fromY = y0; toX = x1; toY = y1; ends[count] = part
        ax[count] = minOf(x0, x1); bx[count] = maxOf(x0, x1)
        ay[count] = if (x0 <= x1) y0 else y1; by[count] = if (x0 <= x1) y1 else y0
        low[count] = minOf(y0, y1); high[count] = maxOf(y0, y1)
        if (low[count] < top) top = low[count]; if (high[count] > bottom) bottom = high[count]
        owner[count++] = ei
    }
    for ((ei, e) in edges.withIndex()) {
        if (e.src == e.dst || e.route.size <= 3) continue; val r = e.route
        // True when the step ending at point k is horizontal or vertical within 0.01.
        val aligned = { k: Int -> abs(r[k] - r[k - 3]) < 0.01 || abs(r[k + 1] - r[k - 2]) < 0.01 }
        val length = { k: Int -> abs(r[k] - r[k - 3]) + abs(r[k + 1] - r[k - 2]) }
        // In Curved style an interior point between a non-zero vertical step and a non-zero
        // horizontal step is a right-angle corner that is drawn rounded.
        val turns = { k: Int ->
            style == Style.Curved && k > 0 && k < r.size - 3 && aligned(k) && aligned(k + 3) &&
                length(k) >= 0.01 && length(k + 3) >= 0.01 &&
                ((abs(r[k] - r[k - 3]) < 0.01) != (abs(r[k + 3] - r[k]) < 0.01))
        }
        var atX = r[0]; var atY = r[1]
        var k = 3
        while (k < r.size) {
            // End bits for this step: 1 on the first step, 2 on the last, 3 when the route has
            // only one step.
            val part = (if (k == 3) 1 else 0) or (if (k == r.size - 3) 2 else 0)
            val x0 = atX; val y0 = atY; val x1 = r[k]; val y1 = r[k + 1]; atX = x1; atY = y1
            // Linear style draws every step straight, but the corner test still applies to its
            // aligned steps.
            if (aligned(k) || style == Style.Linear) {
                if (!turns(k)) { add(ei, part, x0, y0, x1, y1); k += 3; continue }
                // A step next to two rounded corners is shared, each corner using half of it;
                // otherwise the curve spans the whole step.
                val before = if (turns(k - 3)) length(k) / 2 else length(k)
                val after = if (turns(k + 3)) length(k + 3) / 2 else length(k + 3)
                // Dividing by the Manhattan length gives unit vectors, because aligned steps have
                // one component near zero.
                val ux = (x1 - r[k - 3]) / length(k); val uy = (y1 - r[k - 2]) / length(k)
                val vx = (r[k + 3] - x1) / length(k + 3); val vy = (r[k + 4] - y1) / length(k + 3)
                // With steps (0,0)->(0,100)->(50,100) and no other corners, before = 100 and after
                // = 50, so the curve runs from (0,0) to (50,100) with controls (0,62) and
                // (19,100).
                val sx = x1 - ux * before; val sy = y1 - uy * before
                add(ei, part, x0, y0, sx, sy)
                val c1x = x1 - ux * before * 0.38; val c1y = y1 - uy * before * 0.38
                val c2x = x1 + vx * after * 0.38; val c2y = y1 + vy * after * 0.38
                // The next step starts where this curve ends, not at the corner point.
                atX = x1 + vx * after; atY = y1 + vy * after
                // The curve covers part of the next step, so it also takes bit 2 when that step is
                // the last one.
                val turn = part or (if (k + 3 == r.size - 3) 2 else 0)
                var px = sx; var py = sy
                for (i in 1..CORNER_PIECES) {
                    val t = i.toDouble() / CORNER_PIECES; val u = 1 - t
                    val x = u * u * u * sx + 3 * u * u * t * c1x + 3 * u * t * t * c2x + t * t * t * atX
                    val y = u * u * u * sy + 3 * u * u * t * c1y + 3 * u * t * t * c2y + t * t * t * atY
                    add(ei, turn, px, py, x, y); px = x; py = y
                }
                k += 3; continue
            }
            if (style == Style.Stepped) {
                // An axis value of 0 is written by vertical levels; the elbow then goes vertical,
                // horizontal, vertical.
                val down = r[k + 2] == 0.0
                val mx = if (down) x0 else (x0 + x1) / 2; val my = if (down) (y0 + y1) / 2 else y0
                add(ei, part, x0, y0, mx, my)
                add(ei, part, mx, my, if (down) x1 else mx, if (down) my else y1)
                add(ei, part, if (down) x1 else mx, if (down) my else y1, x1, y1)
                k += 3; continue
            }
            val down = r[k + 2] == 0.0
            // ease() supplies the control value c, with its arguments swapped for the two axes.
            val c = if (down) ease(x1 - x0, y1 - y0) else ease(y1 - y0, x1 - x0)
            var px = x0; var py = y0
            for (i in 1..CURVE_PIECES) {
                val t = i.toDouble() / CURVE_PIECES; val u = 1 - t
                // across is a smoothstep; along is a cubic Bézier with control values 0, c, 1 - c
                // and 1.
                val across = t * t * (3 - 2 * t); val along = 3 * c * t * u * u + 3 * (1 - c) * t * t * u + t * t * t
                val x = x0 + (x1 - x0) * (if (down) across else along); val y = y0 + (y1 - y0) * (if (down) along else across)
                add(ei, part, px, py, x, y); px = x; py = y
            }
            k += 3
        }
    }
    // Segments are bucketed into horizontal bands so only nearby pairs are tested.
    val bands = if (bottom > top) jsRound(sqrt(count.toDouble())).toInt() else 1
    val scale = if (bottom > top) bands / (bottom - top) else 0.0
    // The clamp maps y == bottom, which would give index bands, into the last band.
    val bandOf = { y: Double -> minOf((bands - 1).toDouble(), floor((y - top) * scale)).toInt() }
    val first = IntArray(count); val bandStart = IntArray(bands + 1)
    // Counting sort: each segment is listed in every band its y-range touches, and first records
    // the band holding its low end.
    for (p in 0 until count) { first[p] = bandOf(low[p]); val last = bandOf(high[p]); for (b in first[p]..last) bandStart[b + 1]++ }
    for (b in 0 until bands) bandStart[b + 1] += bandStart[b]
    // fill holds the next free slot of each band while the lists are filled.
    val fill = bandStart.copyOfRange(0, bands); val inBand = IntArray(bandStart[bands])
    for (p in 0 until count) { val last = bandOf(high[p]); for (b in first[p]..last) inBand[fill[b]++] = p }
    // Per edge: source point, end of the straight run leaving it, start of the straight run
    // reaching the target, and target point.
    val runs = DoubleArray(edges.size * 8)
    val inLine = { r: List<Double>, a: Int, b: Int, c: Int ->
        (abs(r[a] - r[b]) < IN_LINE && abs(r[a] - r[c]) < IN_LINE) ||
            (abs(r[a + 1] - r[b + 1]) < IN_LINE && abs(r[a + 1] - r[c + 1]) < IN_LINE)
    }
    for ((ei, e) in edges.withIndex()) {
        val r = e.route; if (r.size < 6) continue
        var k = 3
        // k moves to the last point still lined up (same x or y within IN_LINE) with the source
        // and the point before it.
        while (k + 3 < r.size && inLine(r, 0, k, k + 3)) k += 3
        val last = r.size - 3
        var j = last - 3
        // The same walk, backward from the target point.
        while (j >= 3 && inLine(r, last, j, j - 3)) j -= 3
        doubleArrayOf(r[0], r[1], r[k], r[k + 1], r[j], r[j + 1], r[last], r[last + 1]).copyInto(runs, ei * 8)
    }
    // end 1 checks the source run, any other value the target run; the point counts as on the run
    // within 0.5, using the projection clamped to the run.
    val onRun = { ei: Int, end: Int, x: Double, y: Double ->
        val o = ei * 8 + (if (end == 1) 0 else 4)
        val x0 = runs[o]; val y0 = runs[o + 1]; val dx = runs[o + 2] - x0; val dy = runs[o + 3] - y0
        val length = dx * dx + dy * dy
        val t = if (length > 0) max(0.0, min(1.0, ((x - x0) * dx + (y - y0) * dy) / length)) else 0.0
        jsHypot(x - x0 - t * dx, y - y0 - t * dy) < 0.5
    }
    var total = 0
    for (band in 0 until bands) {
        val bandEnd = bandStart[band + 1]
        // Both branches order the band by ax; the library sort breaks ties by segment index so the
        // order is fixed.
        if (bandEnd - bandStart[band] > MAX_INSERT) {
            val part = inBand.copyOfRange(bandStart[band], bandEnd).toMutableList()
            part.sortWith { p, q -> (ax[p] - ax[q]).let { cmp(if (it != 0.0 && !it.isNaN()) it else (p - q).toDouble()) } }
            for (i in part.indices) inBand[bandStart[band] + i] = part[i]
        } else for (i in bandStart[band] + 1 until bandEnd) {
            val p = inBand[i]; var j = i
            while (j > bandStart[band] && ax[inBand[j - 1]] > ax[p]) { inBand[j] = inBand[j - 1]; j-- }
            inBand[j] = p
        }
        // Since the band is sorted by ax, the inner scan stops at the first segment starting right
        // of p's end.
        for (s in bandStart[band] until bandEnd) {
            val p = inBand[s]; val dx = bx[p] - ax[p]; val dy = by[p] - ay[p]; val here = first[p] == band
            for (t in s + 1 until bandEnd) {
                val q = inBand[t]; if (ax[q] > bx[p]) break
                // A pair is tested only in the band where the later-starting of the two begins;
                // their y-ranges overlap, so both are listed there and the pair is counted once.
                if (high[q] < low[p] || low[q] > high[p] || owner[p] == owner[q] || !(here || first[q] == band)) continue
                // d1 and d2 are the sides of q's ends relative to p's line; a zero value counts
                // with the negatives.
                val d1 = dx * (ay[q] - ay[p]) - dy * (ax[q] - ax[p]); val d2 = dx * (by[q] - ay[p]) - dy * (bx[q] - ax[p])
                if ((d1 > 0) == (d2 > 0)) continue
                val ex = bx[q] - ax[q]; val ey = by[q] - ay[q]
                val d3 = ex * (ay[p] - ay[q]) - ey * (ax[p] - ax[q]); val d4 = ex * (by[p] - ay[q]) - ey * (bx[p] - ax[q])
                if ((d3 > 0) == (d4 > 0)) continue
                val ep = edges[owner[p]]; val eq = edges[owner[q]]
                // Fraction along p where the lines meet, used to find the crossing point.
                val at = d3 / (d3 - d4)
                val x = ax[p] + at * dx; val y = ay[p] + at * dy
                // Crossings near a shared endpoint or along shared end runs are not counted.
                val fan = { v: Int, pe: Int, qe: Int ->
                    (ends[p] and pe) != 0 && (ends[q] and qe) != 0 ||
                        (abs(x - nodes[v].x) < nodes[v].w / 2 + FAN && abs(y - nodes[v].y) < nodes[v].h / 2 + FAN) ||
                        (onRun(owner[p], pe, x, y) && onRun(owner[q], qe, x, y))
                }
                // Each way the two edges can share a node is checked, with 1 meaning the source
                // end and 2 the target end.
                if ((ep.src == eq.src && fan(ep.src, 1, 1)) || (ep.src == eq.dst && fan(ep.src, 1, 2)) ||
                    (ep.dst == eq.src && fan(ep.dst, 2, 1)) || (ep.dst == eq.dst && fan(ep.dst, 2, 2))) continue
                total++
            }
        }
    }
    return total
}

/**
 * For each endpoint pair, clears dir on every group that contains one end but not the other, so
 * compoundLayout gives those groups their parent level's direction. Groups holding both ends keep
 * theirs; the set stops the walk on parent cycles.
 */
fun inheritCrossedDirections(nodes: List<CNode>, ends: Iterable<Pair<Int, Int>>) {
    val ancestors = { i: Int -> val set = linkedSetOf<Int>(); var p = nodes[i].parent; while (p >= 0 && set.add(p)) p = nodes[p].parent; set }
    for ((src, dst) in ends) {
        if (src < 0 || dst < 0 || src == dst) continue
        val a = ancestors(src); val b = ancestors(dst)
        for (g in a) if (g !in b) nodes[g].dir = null
        for (g in b) if (g !in a) nodes[g].dir = null
    }
}

/**
 * Moves nodes, labels and the x and y of every route triple; the axis values are left as they are.
 */
fun shiftLayout(nodes: List<CNode>, edges: List<CEdge>, ox: Double, oy: Double) {
    for (c in nodes) { c.x += ox; c.y += oy }
    for (e in edges) {
        for (k in e.route.indices step 3) { e.route[k] += ox; e.route[k + 1] += oy }
        e.labelX += ox; e.labelY += oy
    }
}

/**
 * Creates a plain node (not a group, no direction) of the given size, with all other numbers zero.
 */
fun cnode(w: Double, h: Double, parent: Int = -1) = CNode(w, h, parent, false, null, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0)

/**
 * Side where a level's flow starts: 0 top, 1 right, 2 bottom, 3 left, matching how place() snaps
 * ports to the box.
 */
private fun startSide(dir: String) = when (dir) { "BT" -> 2; "LR" -> 3; "TB" -> 0; else -> 1 }

/**
 * Maps 0 to 2, 1 to 3 and back.
 */
private fun opposite(side: Int) = (side + 2) and 3

/**
 * Returns the root box size and writes absolute centers, group sizes, routes and labels into nodes
 * and edges.
 */
fun compoundLayout(nodes: List<CNode>, edges: List<CEdge>, rootDir: String, opt: LayeredOptions): CompoundResult {
    val n = nodes.size
    // Levels by group index; the root level uses -1.
    val levelOf = HashMap<Int, Level>()
    // Levels in breadth-first order, so a parent level always comes before its children.
    val order = ArrayList<Level>()
    fun makeLevel(id: Int, dir: String): Level {
        val level = Level(id, dir, ArrayList(), ArrayList(), ArrayList(), HashMap(), HashMap(), 0.0, 0.0)
        levelOf[id] = level
        return level
    }
    val root = makeLevel(-1, rootDir)
    val children = ArrayList<MutableList<Int>>(); for (i in 0 until n) children.add(ArrayList())
    val rootItems = ArrayList<Int>()
    for (i in 0 until n) {
        val p = nodes[i].parent
        // A parent out of range, equal to the node itself, or not a group moves the node to the
        // root.
        if (p < 0 || p >= n || p == i || !nodes[p].isGroup) {
            nodes[i].parent = -1; rootItems.add(i)
        } else {
            children[p].add(i)
        }
    }
    root.items = rootItems; order.add(root)
    val depth = IntArray(n)
    val placed = IntArray(n)
    // Walks order from the given index, setting depth and appending a child level for each group,
    // which takes its own dir or else its parent level's.
    fun descend(from: Int) {
        var q = from
        while (q < order.size) {
            val level = order[q]
            for (item in level.items) { placed[item] = 1; depth[item] = if (level.id < 0) 0 else depth[level.id] + 1
                if (nodes[item].isGroup) { val dir = nodes[item].dir ?: level.dir; val child = makeLevel(item, dir); child.items = children[item]; order.add(child) } }
            q++
        }
    }
    descend(0)
    // Nodes not reached from the root (parent cycles) are moved to the root level.
    for (i in 0 until n) {
        if (placed[i] != 0) continue
        val former = nodes[i].parent
        // Removes the node from its former group's list so it is not laid out twice.
        children[former] = children[former].filter { it != i }.toMutableList()
        nodes[i].parent = -1; root.items.add(i); placed[i] = 1; depth[i] = 0
        if (nodes[i].isGroup) { val from = order.size; val dir = nodes[i].dir ?: rootDir; val child = makeLevel(i, dir); child.items = children[i]; order.add(child); descend(from) }
    }
    // Innermost levels first, so each group takes the smallest seq of its items, including
    // sub-groups that were already updated.
    for (q in order.size - 1 downTo 1) {
        val level = order[q]
        var seq = Double.POSITIVE_INFINITY
        for (item in level.items) if (nodes[item].seq < seq) seq = nodes[item].seq
        if (seq != Double.POSITIVE_INFINITY) nodes[level.id].seq = seq
    }
    // Ties and NaN differences fall back to node index.
    for (level in order) level.items.sortWith { a, b -> cmp((nodes[a].seq - nodes[b].seq).let { if (it != 0.0 && !it.isNaN()) it else (a - b).toDouble() }) }
    var ports = 0
    // crossed counts the group borders an edge passes: one per step up to equal depth, two per
    // shared step up to the sibling ancestors.
    for (e in edges) {
        var a = e.src; var b = e.dst; var crossed = 0
        while (depth[a] > depth[b]) { a = nodes[a].parent; crossed++ }
        while (depth[b] > depth[a]) { b = nodes[b].parent; crossed++ }
        while (a != b && nodes[a].parent != nodes[b].parent) { a = nodes[a].parent; b = nodes[b].parent; crossed += 2 }
        if (a == b) continue
        // Over the cap, the edge is rewired to the sibling ancestors, so the next loop gives it no
        // ports.
        if (ports + crossed > MAX_PORTS) { e.src = a; e.dst = b; continue }
        ports += crossed
    }
    val loops = ArrayList<Int>()
    val stray = ArrayList<Int>()
    for ((ei, e) in edges.withIndex()) {
        e.route = ArrayList()
        // Self-loops and edges between a group and its own descendant skip level layout and get
        // geometry at the end.
        if (e.src == e.dst) { loops.add(ei); continue }
        var a = e.src; var b = e.dst
        val aPath = ArrayList<Int>(); val bPath = ArrayList<Int>()
        while (depth[a] > depth[b]) { aPath.add(a); a = nodes[a].parent }
        while (depth[b] > depth[a]) { bPath.add(b); b = nodes[b].parent }
        if (a == b) { stray.add(ei); continue }
        while (nodes[a].parent != nodes[b].parent) { aPath.add(a); bPath.add(b); a = nodes[a].parent; b = nodes[b].parent }
        // The edge is laid out in the level whose items include the two sibling ancestors.
        val owner = levelOf[nodes[a].parent]!!; owner.edges.add(LevelEdge(ei, a, b))
        // Each node passed on the way up gets a port in its parent group's level; out marks the
        // source side.
        for ((path, out) in listOf(aPath to true, bPath to false)) for (inner in path) {
            val level = levelOf[nodes[inner].parent]!!
            val port = PortEdge(ei, inner, out, 0, Double.NaN, 0.0, 0.0, ArrayList())
            // Ports are looked up by edge index * 2, plus 1 for the target side.
            level.ports.add(port); level.portOf[ei * 2 + (if (out) 0 else 1)] = port
        }
    }
    // Index of each item in its level's node list, rewritten on each build.
    val local = IntArray(n)
    // True when the edge's real end on that side lies inside item instead of being item itself.
    fun endpointBelow(item: Int, e: CEdge, out: Boolean) = if (out) e.src != item else e.dst != item
    val ordered = ports > 1 && ports <= MAX_ORDERED_PORTS && edges.size <= MAX_ORDERED_EDGES
    // Ordering key per node from the flat layout; NaN when none.
    val key = DoubleArray(n) { Double.NaN }
    var keyed = false
    var flatCrossings = 0
    var farHint: ((Level, PortEdge) -> Double)? = null
    // Turns a level into layered() input: one node per item (width and height swapped for LR/RL)
    // and one edge per level edge, plus a dummy node per start-side or end-side port. With sized
    // false it only ranks, ignoring sizes, labels and port offsets.
    fun build(level: Level, sized: Boolean): Built {
        val vertical = level.dir == "TB" || level.dir == "BT"
        val start = startSide(level.dir)
        val lnodes = ArrayList<LNode>()
        val ledges = ArrayList<LEdge>()
        for ((i, item) in level.items.withIndex()) {
            local[item] = i
            val node = nodes[item]
            val ln = if (sized) lnode(if (vertical) node.w else node.h, if (vertical) node.h else node.w) else lnode(0.0, 0.0)
            // A group's span is limited to its width minus the padding on both sides.
            ln.span = if (node.isGroup) minOf(node.span, ln.w - 2 * node.padX) else node.span
            ln.key = if (keyed) key[item] else Double.NaN
            lnodes.add(ln)
        }
        fun held(item: Int, ei: Int, out: Boolean) = nodes[item].isGroup && endpointBelow(item, edges[ei], out)
        // When the edge continues inside the group, it attaches at the child port's position along
        // the cross axis, measured from the group's center.
        fun offset(item: Int, ei: Int, out: Boolean): Double {
            if (sized && nodes[item].isGroup && endpointBelow(item, edges[ei], out)) {
                val child = levelOf[item]!!; val port = child.portOf[ei * 2 + (if (out) 0 else 1)]!!
                return if (vertical) port.px - nodes[item].w / 2 else port.py - nodes[item].h / 2
            }
            return 0.0
        }
        for (le in level.edges) {
            val e = edges[le.e]
            val edge = ledge(local[le.a], local[le.b], e.minlen)
            if (sized) {
                edge.labelW = if (vertical) e.labelW else e.labelH; edge.labelH = if (vertical) e.labelH else e.labelW
                edge.tailDx = offset(le.a, le.e, true); edge.headDx = offset(le.b, le.e, false)
                edge.tailFixed = held(le.a, le.e, true); edge.headFixed = held(le.b, le.e, false)
            }
            ledges.add(edge)
        }
        val dummies = IntArray(level.ports.size) { -1 }
        for ((i, port) in level.ports.withIndex()) {
            // Ports on a lateral side get no dummy; the inner node is pinned instead, -1 for top
            // or left and 1 otherwise.
            if (port.side != start && port.side != opposite(start)) { lnodes[local[port.inner]].pin = if (port.side == 0 || port.side == 3) -1 else 1; continue }
            val d = lnodes.size
            // Start-side dummies get kind 3, end-side ones kind 4.
            val ln = lnode(0.0, 0.0, if (port.side == start) 3 else 4)
            // The dummy sorts by the key of the edge's end outside this group.
            ln.key = if (keyed) key[if (port.out) edges[port.e].dst else edges[port.e].src] else Double.NaN
            val far = farHint
            ln.hint = if (port.hint.isNaN() && keyed && far != null) far(level, port) else port.hint
            lnodes.add(ln); dummies[i] = d
            val edge = if (port.out) ledge(local[port.inner], d) else ledge(d, local[port.inner])
            if (port.out) { edge.tailDx = offset(port.inner, port.e, true); edge.tailFixed = held(port.inner, port.e, true) }
            else { edge.headDx = offset(port.inner, port.e, false); edge.headFixed = held(port.inner, port.e, false) }
            ledges.add(edge)
        }
        return Built(lnodes, ledges, dummies)
    }
    // Flat ordering needs several levels, the ordered limits and one direction for every level.
    var flat = order.size > 1 && ordered
    for (level in order) if (level.dir != rootDir) flat = false
    if (flat) {
        // Lay out all leaves at once to derive ordering keys for every level.
        val vertical = rootDir == "TB" || rootDir == "BT"
        val leaf = IntArray(n) { -1 }
        val group = IntArray(n) { -1 }
        val lnodes = ArrayList<LNode>()
        val of = ArrayList<Int>()
        val parent = ArrayList<Int>()
        // Groups get compact indices, and their parents are stored in those indices for layered's
        // group tree.
        for (i in 0 until n) if (nodes[i].isGroup) { group[i] = parent.size; parent.add(-1) }
        for (i in 0 until n) {
            val p = nodes[i].parent
            if (nodes[i].isGroup) parent[group[i]] = if (p >= 0) group[p] else -1
            else { leaf[i] = lnodes.size; lnodes.add(lnode(if (vertical) nodes[i].w else nodes[i].h, if (vertical) nodes[i].h else nodes[i].w)); of.add(if (p >= 0) group[p] else -1) }
        }
        val ledges = ArrayList<LEdge>(); val ledgeOf = IntArray(edges.size) { -1 }
        // Only leaf-to-leaf edges take part; edges touching a group are left out.
        for ((i, e) in edges.withIndex()) if (e.src != e.dst && leaf[e.src] >= 0 && leaf[e.dst] >= 0) {
            ledgeOf[i] = ledges.size
            ledges.add(ledge(leaf[e.src], leaf[e.dst], e.minlen, if (vertical) e.labelW else e.labelH, if (vertical) e.labelH else e.labelW))
        }
        val flatLayout = layered(lnodes, ledges, opt.copy(groups = LayeredGroups(of.toIntArray(), parent.toIntArray()), orderOnly = true))
        // Lower of the two reported counts, with a missing value taken as 0.
        flatCrossings = minOf(flatLayout.crossings ?: 0, flatLayout.declared ?: 0)
        val sum = DoubleArray(n); val count = IntArray(n); val last = IntArray(n) { -1 }
        for (i in 0 until n) if (leaf[i] >= 0) {
            // A leaf's key is its flat x; each group then gets the mean of all leaves nested
            // anywhere below it.
            key[i] = lnodes[leaf[i]].x
            var p = nodes[i].parent
            // last holds the highest rank of any leaf inside each group.
            while (p >= 0) { sum[p] += key[i]; count[p]++; last[p] = maxOf(last[p], lnodes[leaf[i]].rank); p = nodes[p].parent }
        }
        for (i in 0 until n) if (count[i] > 0) key[i] = sum[i] / count[i]
        // For an end-side out port of a group, returns the edge's flat position at the group's
        // last rank, falling back to the source key.
        farHint = { lv: Level, port: PortEdge ->
            val le = ledgeOf[port.e]
            if (le >= 0 && lv.id >= 0 && port.out && port.side == opposite(startSide(lv.dir))) {
                val points = ledges[le].points
                var inside = key[edges[port.e].src]; var outside = 0.0
                for (k in 0 until points.size step 2) {
                    // points is read as pairs whose first value is compared with ranks.
                    if (points[k] == last[lv.id].toDouble()) inside = points[k + 1]
                    if (points[k] == (last[lv.id] + 1).toDouble()) outside = points[k + 1]
                }
                // The position one rank further out is added at a tiny weight to break ties.
                inside + outside * 1e-6
            } else Double.NaN
        }
    }
    val laid = HashMap<Int, MutableList<Laid>>()
    // Reuses an earlier layout of the same level when its inputs are bit-identical.
    fun layOut(level: Level, lnodes: List<LNode>, ledges: List<LEdge>): Laid {
        // Without ordering there is no cache and each call runs layered().
        if (!ordered) return Laid(emptyList(), lnodes, ledges, layered(lnodes, ledges, opt))
        val given = ArrayList<Double>()
        // Every input number of every node and edge goes into the comparison key.
        for (ln in lnodes) { given.add(ln.w); given.add(ln.h); given.add(ln.kind.toDouble()); given.add(ln.pin.toDouble()); given.add(ln.hint); given.add(ln.key); given.add(ln.span) }
        for (le in ledges) { given.add(le.tail.toDouble()); given.add(le.head.toDouble()); given.add(le.minlen); given.add(le.labelW); given.add(le.labelH); given.add(le.tailDx); given.add(le.headDx); given.add(if (le.tailFixed) 1.0 else 0.0); given.add(if (le.headFixed) 1.0 else 0.0) }
        val past = laid.getOrPut(level.id) { ArrayList() }
        // Bit comparison makes NaN inputs match each other. A hit returns the earlier Laid with
        // its own node and edge lists, so callers must read positions from the returned lists.
        outer@ for (p in past) { if (p.given.size != given.size) continue; for (i in given.indices) if (p.given[i].toBits() != given[i].toBits()) continue@outer; return p }
        val done = Laid(given, lnodes, ledges, layered(lnodes, ledges, opt)); past.add(done); return done
    }
    var total = CompoundResult(0.0, 0.0)
    // Three passes: pick port sides from an unsized ranking, lay out levels innermost first and
    // convert them to box coordinates, then move everything to absolute coordinates and join the
    // route pieces.
    fun place() {
        for (level in order) {
            // A port whose edge continues inside a group hands its side to the matching port in
            // that group's level; top-down order lets this reach every depth.
            for (port in level.ports) if (nodes[port.inner].isGroup && endpointBelow(port.inner, edges[port.e], port.out)) {
                val child = levelOf[port.inner]!!; val below = child.portOf[port.e * 2 + (if (port.out) 0 else 1)]!!; below.side = port.side
            }
            if (level.edges.size == 0) continue
            // Only levels with an edge whose end lies inside a group need the ranking pass.
            var needed = false; for (le in level.edges) { val e = edges[le.e]; if (nodes[le.a].isGroup && e.src != le.a || nodes[le.b].isGroup && e.dst != le.b) needed = true }
            if (!needed) continue
            val built = build(level, false); val lnodes = built.lnodes; val ledges = built.ledges
            orient(lnodes, ledges); rank(lnodes, ledges, 1)
            val start = startSide(level.dir)
            for ((i, le) in level.edges.withIndex()) {
                // A reversed edge means its source ranks after its target, so the tail group exits
                // on the start side and the head group is entered from the end side.
                val e = edges[le.e]; val aAbove = !ledges[i].reversed
                if (nodes[le.a].isGroup && e.src != le.a) { val tail = levelOf[le.a]!!.portOf[le.e * 2]!!; tail.side = if (aAbove) opposite(start) else start }
                if (nodes[le.b].isGroup && e.dst != le.b) { val head = levelOf[le.b]!!.portOf[le.e * 2 + 1]!!; head.side = if (aAbove) start else opposite(start) }
            }
        }
        // Innermost levels first, so each group's box is known before its parent lays it out.
        for (q in order.size - 1 downTo 0) {
            val level = order[q]; val group = if (level.id >= 0) nodes[level.id] else null
            val vertical = level.dir == "TB" || level.dir == "BT"
            val flip = level.dir == "BT" || level.dir == "RL"
            val built = build(level, true)
            val laidOut = layOut(level, built.lnodes, built.ledges)
            val lnodes = laidOut.lnodes; val ledges = laidOut.ledges; val size = laidOut.size
            val dummies = built.dummies
            val contentW = if (vertical) size.width else size.height
            val contentH = if (vertical) size.height else size.width
            val padX = group?.padX ?: 0.0; val padTop = group?.padTop ?: 0.0
            // The box is at least minW wide, with the content centered horizontally and placed
            // below padTop.
            val boxW = maxOf(contentW + 2 * padX, group?.minW ?: 0.0)
            val boxH = contentH + padTop + (group?.padBottom ?: 0.0)
            val offX = (boxW - contentW) / 2; val offY = padTop
            // tx and ty map layered's frame to box coordinates: vertical levels keep x and flip y
            // for BT; horizontal ones swap axes and flip for RL.
            val tx = { lx: Double, ly: Double -> offX + if (vertical) lx else if (flip) size.height - ly else ly }
            val ty = { lx: Double, ly: Double -> offY + if (vertical) (if (flip) size.height - ly else ly) else lx }
            val axis = if (vertical) 0.0 else 1.0
            // Points become (x, y, axis) triples, with axis 0 for vertical levels and 1 for
            // horizontal ones.
            val convert = { points: List<Double> -> val out = ArrayList<Double>(); for (i in points.indices step 2) { out.add(tx(points[i], points[i + 1])); out.add(ty(points[i], points[i + 1])); out.add(axis) }; out }
            for ((i, item) in level.items.withIndex()) { nodes[item].x = tx(lnodes[i].x, lnodes[i].y); nodes[item].y = ty(lnodes[i].x, lnodes[i].y) }
            for ((i, le) in level.edges.withIndex()) {
                val edge = ledges[i]; level.routes[le.e] = convert(edge.points)
                val e = edges[le.e]
                if (e.labelW > 0) { e.labelX = tx(edge.labelX, edge.labelY); e.labelY = ty(edge.labelX, edge.labelY) }
            }
            // Dummy-port edges follow the level edges in build's order, so k walks them in step.
            var k = level.edges.size
            for ((i, port) in level.ports.withIndex()) {
                val item = nodes[port.inner]
                if (dummies[i] >= 0) {
                    val i = k++; val route = convert(ledges[i].points); val at = if (port.out) route.size - 3 else 0
                    var bx = route[at]; var by = route[at + 1]
                    // The end point is moved onto the box side the port belongs to; e.g. on side 1
                    // it moves to x = boxW at the same y.
                    if (port.side == 0) by = 0.0 else if (port.side == 2) by = boxH else if (port.side == 3) bx = 0.0 else bx = boxW
                    if (port.out) { route.add(bx); route.add(by); route.add(axis) } else route.addAll(0, listOf(bx, by, axis))
                    port.px = bx; port.py = by; port.route = route; continue
                }
                var ix = item.x; var iy = item.y; var bx: Double; var by: Double
                // A group endpoint starts at its inner port; other nodes start at the middle of
                // the port's side.
                if (item.isGroup && endpointBelow(port.inner, edges[port.e], port.out)) {
                    val child = levelOf[port.inner]!!; val inner = child.portOf[port.e * 2 + (if (port.out) 0 else 1)]!!; ix += inner.px - item.w / 2; iy += inner.py - item.h / 2
                } else if (port.side == 0) iy -= item.h / 2 else if (port.side == 2) iy += item.h / 2 else if (port.side == 3) ix -= item.w / 2 else ix += item.w / 2
                by = iy; bx = ix
                if (port.side == 0) by = 0.0 else if (port.side == 2) by = boxH else if (port.side == 3) bx = 0.0 else bx = boxW
                // Top and bottom ports run vertically (axis 0), lateral ones horizontally (axis
                // 1).
                val a = if (port.side == 0 || port.side == 2) 0.0 else 1.0
                port.px = bx; port.py = by
                port.route = if (port.out) arrayListOf(ix, iy, a, bx, by, a) else arrayListOf(bx, by, a, ix, iy, a)
            }
            if (group != null) { group.w = boxW; group.h = boxH } else total = CompoundResult(boxW, boxH)
        }
        // Top-down: the root level keeps its zero origin, and each group's level origin becomes
        // the group's top-left corner.
        for (level in order) {
            val ox = level.x; val oy = level.y
            for (item in level.items) { val node = nodes[item]; node.x += ox; node.y += oy; if (node.isGroup) { val child = levelOf[item]!!; child.x = node.x - node.w / 2; child.y = node.y - node.h / 2 } }
        }
        fun append(route: MutableList<Double>, part: List<Double>, ox: Double, oy: Double) {
            for (i in 0 until part.size step 3) {
                val x = part[i] + ox; val y = part[i + 1] + oy
                val len = route.size
                // Points within 0.01 of the last point are dropped, so the joins between pieces
                // are not doubled.
                if (len >= 3 && abs(route[len - 3] - x) < 0.01 && abs(route[len - 2] - y) < 0.01) continue
                route.add(x); route.add(y); route.add(part[i + 2])
            }
        }
        // Stitches exit ports from the innermost source group outward, the level route, then entry
        // ports from the outermost target group inward.
        for (level in order) for (le in level.edges) {
            val e = edges[le.e]; val route = ArrayList<Double>()
            val outward = ArrayList<Level>(); var item = e.src
            while (nodes[item].parent != level.id) { outward.add(levelOf[nodes[item].parent]!!); item = nodes[item].parent }
            for (lv in outward) { val exit = lv.portOf[le.e * 2]!!; append(route, exit.route, lv.x, lv.y) }
            append(route, level.routes[le.e]!!, level.x, level.y)
            val inward = ArrayList<Level>(); item = e.dst
            while (nodes[item].parent != level.id) { inward.add(levelOf[nodes[item].parent]!!); item = nodes[item].parent }
            for (i in inward.size - 1 downTo 0) { val entry = inward[i].portOf[le.e * 2 + 1]!!; append(route, entry.route, inward[i].x, inward[i].y) }
            e.route = route
            // Labels were set in level coordinates during this same call, so adding the level
            // origin makes them absolute.
            if (e.labelW > 0) { e.labelX += level.x; e.labelY += level.y }
        }
    }
    val style = styleOf(opt)
    // The first pass always uses flat keys when they exist.
    keyed = flat; place()
    var crossings = -1
    if (flat) {
        crossings = routeCrossings(nodes, edges, style)
        if (crossings > flatCrossings * FLAT_SLACK + FLAT_SPARE) {
            val saved = snapshot(nodes, edges, order, total)
            keyed = false; place(); val own = routeCrossings(nodes, edges, style)
            // The unkeyed result is kept only with strictly fewer crossings; otherwise the keyed
            // placement and its size are restored.
            if (own < crossings) crossings = own else { keyed = true; total = restore(saved, nodes, edges, order) }
        }
    }
    // Runs unless the unkeyed retry was kept.
    if (keyed == flat && ordered) {
        // Ports leaving a group in an order that disagrees with their routes get hints and one more pass.
        var again = false
        for (level in order) {
            if (level.id < 0) continue
            val box = nodes[level.id]; val vertical = level.dir == "TB" || level.dir == "BT"
            val end = opposite(startSide(level.dir))
            val seen = ArrayList<DoubleArray>()
            for (port in level.ports) {
                if (port.side != end) continue
                val route = edges[port.e].route
                val bx = level.x + port.px; val by = level.y + port.py
                var at = -1
                var k = 0
                // An out port keeps the last route point matching its border point; an in port
                // stops at the first.
                while (k < route.size && (at < 0 || port.out)) {
                    if (abs(route[k] - bx) < 0.01 && abs(route[k + 1] - by) < 0.01) at = k
                    k += 3
                }
                if (at < 0) continue
                val a = if (vertical) 0 else 1; var next = if (port.out) at + 3 else at - 3
                // Moves away from the group until the cross-axis coordinate changes by 0.5 or
                // more.
                while (next in 0..<route.size && abs(route[next + a] - route[at + a]) < 0.5) next += if (port.out) 3 else -3
                if (next < 0 || next >= route.size) continue
                // Hint is that coordinate measured from the group's left edge (top edge for
                // LR/RL).
                port.hint = route[next + a] - if (vertical) box.x - box.w / 2 else box.y - box.h / 2
                seen.add(doubleArrayOf(if (vertical) port.px else port.py, port.hint))
            }
            seen.sortWith { p, q -> cmp(p[0] - q[0]) }
            // Sorted by border position, any drop in the hints means the ports leave in an order
            // their routes then cross.
            for (i in 1 until seen.size) if (seen[i - 1][1] > seen[i][1]) again = true
        }
        if (again) {
            val before = if (crossings >= 0) crossings else routeCrossings(nodes, edges, style)
            // A route with no crossings is not re-placed.
            val saved = if (before > 0) snapshot(nodes, edges, order, total) else null
            // The re-placed result is kept only with strictly fewer crossings.
            if (saved != null) { place(); if (routeCrossings(nodes, edges, style) >= before) total = restore(saved, nodes, edges, order) }
        }
    }
    // A straight line between centers, with the label at its midpoint.
    for (ei in stray) {
        val e = edges[ei]; val a = nodes[e.src]; val b = nodes[e.dst]
        e.route = arrayListOf(a.x, a.y, 0.0, b.x, b.y, 0.0)
        e.labelX = (a.x + b.x) / 2; e.labelY = (a.y + b.y) / 2
    }
    // Loops keep an empty route; the label sits 28 right of the node, e.g. x = 100, w = 40, labelW
    // = 20 gives 158.
    for (ei in loops) {
        val e = edges[ei]; val node = nodes[e.src]
        e.labelX = node.x + node.w / 2 + 28 + e.labelW / 2; e.labelY = node.y
    }
    return total
}
