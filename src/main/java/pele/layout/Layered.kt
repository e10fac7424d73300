package pele.layout

import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import pele.js.cmp
import pele.js.jsHypot
import pele.js.toInt32

private const val MAX_SWEEPS = 24
private const val MAX_DUMMIES = 20000
private const val PORT_PITCH = 16.0
private const val MIN_PITCH = 8.0
private const val MIN_SLOPE = 0.125
private const val MAX_GAP = 3.0
private const val TRACK_MARGIN = 18.0
private const val TRACK_PITCH = 10.0
private const val TRACK_SPREAD = 14.0
private const val LEVEL_WIDE = 2.0
private const val LEVEL_MARGIN = 28.0
private const val LEVEL_PITCH = 12.0
private const val LEVEL_LEAD = 12.0
private const val LEVEL_CLEAR = 8.0
private const val LEVEL_TOUCH = 4.0
private const val CROSSED_SLOPE = 0.5
private const val IN_LINE = 0.5
private const val TWIN = 1.0
private const val SNAP = 12.0
private const val BEND_SNAP = 24.0
private const val LEAN_CLEAR = 40.0
private const val MAX_WEIGHED = 400
private const val SAMPLES = 16

/** Creates a layout node of size w by h; kind 1 and 2 mark dummy nodes. */
fun lnode(w: Double, h: Double, kind: Int = 0): LNode =
        LNode(w, h, kind, 0, Double.NaN, Double.NaN, 0.0, 0.0, 0.0, 0)

/** Creates an edge from tail to head with the given minimum length and label size. */
fun ledge(tail: Int, head: Int, minlen: Double = 1.0, labelW: Double = 0.0, labelH: Double = 0.0): LEdge =
        LEdge(tail, head, minlen, labelW, labelH, 0.0, 0.0, false, false, false, ArrayList(), 0.0, 0.0)

private fun isDummy(kind: Int) = kind == 1 || kind == 2

/** Insertion-sorts list[from..to) ascending by key, the smaller id first on equal keys. */
private fun sortRange(list: IntArray, from: Int, to: Int, key: IntArray) {
    var i = from + 1
    while (i < to) {
        val item = list[i]
        val k = key[item]
        var j = i - 1
        // Breaking ties by id makes the result independent of the incoming order. For example, ids
        // 5 and 2 with equal keys always end as 2, 5.
        while (j >= from && (key[list[j]] > k ||
                        (key[list[j]] == k && list[j] > item))) {
            list[j + 1] = list[j]
            j--
        }
        list[j + 1] = item
        i++
    }
}

/** Sorts list[from..to) in place by compare. */
private fun sortSub(list: IntArray, from: Int, to: Int, compare: (Int, Int) -> Int) {
    // The list sort is stable, so compare may return 0 and keep those entries in their current
    // order.
    val part = list.copyOfRange(from, to).toMutableList()
    part.sortWith { a, b -> compare(a, b) }
    part.forEachIndexed { i, v -> list[from + i] = v }
}

/** Stably sorts the first count entries of list so that less(a, b) puts a before b:
 *  insertion sort on runs of 8, then bottom-up merging through spare. */
private fun sortByBary(list: IntArray, count: Int, bary: DoubleArray, pos: IntArray,
                       right: Boolean, spare: IntArray) {
    fun less(a: Int, b: Int) = sortByBaryLess(bary, right, pos, a, b)
    val run = 8
    var s = 0
    while (s < count) {
        val end = min(count, s + run)
        var i = s + 1
        while (i < end) {
            val item = list[i]
            var j = i - 1
            while (j >= s && less(item, list[j])) {
                list[j + 1] = list[j]
                j--
            }
            list[j + 1] = item
            i++
        }
        s += run
    }
    var from = list
    var to = spare
    var width = run
    while (width < count) {
        var s2 = 0
        while (s2 < count) {
            val mid = min(count, s2 + width)
            val end = min(count, s2 + 2 * width)
            var i = s2
            var j = mid
            var k = s2
            while (i < mid && j < end) {
                // Taking from the right run only when strictly less keeps equal elements in input
                // order, which makes the sort stable.
                to[k++] = if (less(from[j], from[i])) from[j++] else from[i++]
            }
            while (i < mid) to[k++] = from[i++]
            while (j < end) to[k++] = from[j++]
            s2 += 2 * width
        }
        // The buffers swap roles after each pass instead of copying back. So spare must hold at
        // least count entries.
        var t = from
        from = to
        to = t
        width *= 2
    }
    // After an odd number of merge passes the result sits in spare. With count of 8 or less no
    // pass runs and from is still list.
    if (from !== list) for (i in 0 until count) list[i] = from[i]
}

/** Lays out the graph in ranks: writes x, y into the nodes and the points and label positions
 *  into the edges, and returns the size. With orderOnly only the ordering is computed: the
 *  nodes get their x, the edges get (rank, x) points, and the result carries the crossing counts. */
fun layered(nodes: List<LNode>, edges: List<LEdge>, opt: LayeredOptions): LayeredResult {
    val n = nodes.size
    if (n == 0) return LayeredResult(0.0, 0.0)
    val edgeCount = edges.size
    // A lone real node with no edges is placed with its corner at the origin.
    if (n == 1 && edgeCount == 0 && nodes[0].kind == 0) {
        val node = nodes[0]
        node.rank = 0; node.x = node.w / 2; node.y = node.h / 2
        return LayeredResult(node.w, node.h)
    }

    // A labelled edge or a second edge between the same pair puts the ranks two apart
    var step = 1
    if (edgeCount > 0) {
        val seen = HashSet<Long>()
        for (edge in edges) {
            val a = min(edge.tail, edge.head); val b = max(edge.tail, edge.head)
            // This key is unique for each unordered pair because b < n, so 1->3 and 3->1 match.
            // With n = 5 both give 1*5+3 = 8.
            val key = a * n.toLong() + b
            if (edge.labelW > 0 || key in seen) { step = 2; break }
            seen += key
        }
    }

    orient(nodes, edges)
    rank(nodes, edges, step)

    val spans = IntArray(edgeCount)
    var virt = 0
    for (ei in 0 until edgeCount) {
        // An edge spanning k ranks needs k-1 dummies. Ranks 2 to 5 give span 3 and 2 dummies.
        val e = edges[ei]; spans[ei] = abs(nodes[e.head].rank - nodes[e.tail].rank); if (spans[ei] > 1) virt += spans[ei] - 1
    }

    // Too many dummies: the longest edges are drawn direct, without dummies, until the rest fit
    val direct = IntArray(edgeCount)
    if (virt > MAX_DUMMIES) {
        val longest = ArrayList<Int>()
        for (ei in 0 until edgeCount) if (spans[ei] > 1) longest.add(ei)
        // The longest edges lose their dummies first, so as few edges as possible go direct.
        longest.sortWith(Comparator { x, y -> spans[y] - spans[x] })
        for (ei in longest) {
            if (virt <= MAX_DUMMIES) break
            direct[ei] = 1; virt -= spans[ei] - 1
        }
    }

    val N = n + virt; val W = DoubleArray(N); val H = DoubleArray(N); val KIND = IntArray(N)
    val RANK = IntArray(N)
    var maxRank = 0
    for (i in 0 until n) {
        val v = nodes[i]; W[i] = v.w; H[i] = v.h; KIND[i] = v.kind; RANK[i] = v.rank
        if (v.rank > maxRank) maxRank = v.rank
    }
    var M = 0; for (ei in 0 until edgeCount) if (direct[ei] == 0) M += spans[ei]

    val EF = IntArray(M); val ET = IntArray(M); val EFD = DoubleArray(M); val ETD = DoubleArray(M)
    val firstDummy = IntArray(edgeCount) { -1 }
    val heads = IntArray(maxRank + 1) // per rank: 1 = a label of a downward edge, 2 = of an upward one
    val labelNode = IntArray(edgeCount) { -1 }
    // When no real node has a span, EFK and ETK stay null and the spread stages below are skipped.
    val spreadable = (0 until n).any { nodes[it].span > 0 && nodes[it].kind == 0 }
    // Which end of each segment may still be spread
    val EFK = if (spreadable) IntArray(M) else null
    val ETK = if (spreadable) IntArray(M) else null

    val firstSegment = IntArray(edgeCount) { -1 }  // segment range per edge
    val lastSegment = IntArray(edgeCount) { -1 }

    val KEY = DoubleArray(N) {
        Double.NaN
    }
    for (i in 0 until n) {
        KEY[i] = nodes[i].key
    }
    // next is the next free dummy index and c the next segment index.
    var next = n; var c = 0; var xOffsets = false

    // Split every edge into one segment per rank it spans, with a dummy node on each inner rank
    for (ei in 0 until edgeCount) {
        if (direct[ei] != 0) continue
        val e = edges[ei]

        // a reversed edge is walked from its head
        val a = if (e.reversed) e.head else e.tail
        val b = if (e.reversed) e.tail else e.head

        val aDx = if (e.reversed) e.headDx else e.tailDx; val bDx = if (e.reversed) e.tailDx else e.headDx
        if (aDx != 0.0 || bDx != 0.0) xOffsets = true
        val ra = RANK[a]; val rb = RANK[b]; var labelRank = -1
        if (e.labelW > 0) {
            // the label sits on the middle rank, moved to one side to keep the parity step 2 asks for
            labelRank = ra + ((rb - ra) shr 1); if (step == 2 && rb - ra >= 4) {
                // With step 2 a label on an edge spanning 4 or more ranks is moved to an even
                // rank, and on a shorter one to an odd rank, one rank toward the edge's own tail.
                // For example, ranks 0 to 6 give midpoint 3, which becomes 2 for a forward edge or
                // 4 for a reversed one.
                if (labelRank and 1 == 1) labelRank += if (e.reversed) 1 else -1
            } else if (step == 2 && labelRank and 1 == 0) labelRank += if (e.reversed) 1 else -1
        }
        var prev = a        // the segment hangs from the edge's source end

        if (rb - ra > 1) firstDummy[ei] = next
        firstSegment[ei] = c
        // 1 marks the edge's tail end as free to spread and 2 its head end. Reversed edges map the
        // source end back to the head.
        if (EFK != null && (if (e.reversed) !e.headFixed else !e.tailFixed)) EFK[c] =
            if (e.reversed) 2 else 1

        for (r in ra + 1 until rb) {
            val d = next++; RANK[d] = r
            // Keys are interpolated linearly between the ends. With keys 0 and 6 on ranks 1 and 4,
            // the dummy on rank 2 gets 2. A NaN key at either end leaves the dummy unkeyed.
            KEY[d] = KEY[a] + (KEY[b] - KEY[a]) * (r - ra) / (rb - ra)
            if (r == labelRank) {
                W[d] = e.labelW; H[d] = e.labelH; KIND[d] = 2; labelNode[ei] = d
                heads[r] = heads[r] or (if (e.reversed) 2 else 1)
            } else KIND[d] = 1
            // Only the first segment carries the source end's offset. Segments that start at a
            // dummy start at offset 0.
            EF[c] = prev; ET[c] = d; EFD[c] = if (prev == a) aDx else 0.0; c++; prev = d
        }

        EF[c] = prev; ET[c] = b; EFD[c] = if (prev == a) aDx else 0.0; ETD[c] = bDx
        if (ETK != null && (if (e.reversed) !e.tailFixed else !e.headFixed)) ETK[c] =
            if (e.reversed) 1 else 2
        lastSegment[ei] = c
        c++
    }

    // Dummies belong to the lowest group holding both ends of their edge
    var GRP: IntArray? = null
    opt.groups?.let { gi ->
        val of = gi.of
        val parent = gi.parent
        val grp = IntArray(N)
        GRP = grp
        for (a in 0 until n) grp[a] = of[a]
        val depth = { g: Int ->
            var dd = 0; var q = g; while (q >= 0) { q = parent[q]; dd++ }; dd
        }
        // Common ancestor: step up until on the same level, then together.
        val lca = { a: Int, b: Int ->
            var x = a; var y = b; var dx = depth(x); var dy = depth(y)
            while (dx > dy) {
                x = parent[x]; dx--
            }; while (dy > dx) {
                y = parent[y]; dy--
            }; while (x != y) {
                x = parent[x]; y = parent[y]
            }; x
        }
        for (ei in 0 until edgeCount) {
            if (firstDummy[ei] < 0) continue; val ed = edges[ei]; val L = lca(of[ed.tail], of[ed.head])
            // An edge's dummies were numbered consecutively from firstDummy, spans-1 of them, when
            // it was split. Direct edges keep firstDummy at -1 and are skipped.
            for (z in firstDummy[ei] until firstDummy[ei] + spans[ei] - 1) grp[z] = L
        }
    }

    val succStart = IntArray(N + 1); val predStart = IntArray(N + 1)
    // This is a counting sort. After the prefix sums, the segments of node v lie in succE/predE
    // from index Start[v] up to Start[v+1].
    for (i in 0 until M) { succStart[EF[i] + 1]++; predStart[ET[i] + 1]++ }
    for (i in 0 until N) {
        succStart[i + 1] += succStart[i]; predStart[i + 1] += predStart[i]
    }
    val succE = IntArray(M); val predE = IntArray(M)
    // These are copies used as write cursors, so succStart and predStart keep the start of each
    // node's list.
    val so = succStart.copyOfRange(0, N)
    val po = predStart.copyOfRange(0, N)
    for (i in 0 until M) {
        succE[so[EF[i]]++] = i; predE[po[ET[i]]++] = i
    }
    val layerStart = IntArray(maxRank + 2)
    for (i in 0 until N) layerStart[RANK[i] + 1]++; for (r in 0..maxRank) layerStart[r + 1] += layerStart[r]
    val order = IntArray(N); val pos = IntArray(N); val byRank = IntArray(N)

    // nodes binned by rank
    val byBin = layerStart.copyOfRange(0, maxRank + 1)
    for (i in 0 until N) byRank[byBin[RANK[i]]++] = i
    // byBin is reset to the rank starts and reused as write cursors for order.
    for (r in 0..maxRank) byBin[r] = layerStart[r]

    // First order: depth-first from each node, in rank order
    val visited = IntArray(N); val stack = ArrayList<Int>()
    for (k in 0 until N) if (visited[byRank[k]] == 0) {
        stack.add(byRank[k])
        while (stack.isNotEmpty()) {
            val v = stack.removeAt(stack.size - 1)
            if (visited[v] == 1) continue
            visited[v] = 1
            order[byBin[RANK[v]]++] = v
            // Successors are pushed in reverse so the first listed is popped first. A node may be
            // pushed twice, hence the visited check on pop.
            for (i in succStart[v + 1] - 1 downTo succStart[v]) {
                val w = ET[succE[i]]; if (visited[w] == 0) stack.add(w)
            }
        }
    }

    // Sorts the keyed nodes of a rank among their own slots, the rest stay; true if any was keyed
    val sortRank: (Int, (Int) -> Double) -> Boolean = { r, keyOf ->
        val slots = (layerStart[r] until layerStart[r + 1]).filter { !keyOf(order[it]).isNaN() }
        val sorted = slots.map { order[it] }.sortedBy { keyOf(it) }
        for (j in slots.indices) order[slots[j]] = sorted[j]
        slots.isNotEmpty()
    }
    // sortedBy is stable, so keyed nodes with equal keys keep their depth-first order.
    for (r in 0..maxRank) sortRank(r, { v: Int -> KEY[v] })

    var pinned = false
    for (i in 0 until n) if (nodes[i].pin != 0) pinned = true
    if (pinned) {
        // pinned nodes go to their side, the rest keep their order
        for (r in 0..maxRank) {
            val layer = order.copyOfRange(layerStart[r], layerStart[r + 1]).toMutableList()
            val index = HashMap<Int, Int>()
            layer.forEachIndexed { i, v -> index[v] = i }
            val pinOf = { v: Int -> if (v < n) nodes[v].pin else 0 }
            // Pins sort ascending, so negative pins come before unpinned nodes and dummies (0),
            // and positive pins come after. Ties keep their earlier index.
            layer.sortWith(Comparator { x, y ->
                if (pinOf(x) != pinOf(y)) pinOf(x).compareTo(pinOf(y)) else index.getValue(x) - index.getValue(y)
            })
            for (i in 0 until layer.size) order[layerStart[r] + i] = layer[i]
        }
    }

    // The first and the last rank are fixed when pins decide their order
    val fixed = IntArray(maxRank + 1)
    val hint = { v: Int -> if (v < n && nodes[v].pin != 0) nodes[v].pin.toDouble() else Double.NaN }
    // With a single rank, rank 0 is sorted twice, which gives the same result.
    for (r in intArrayOf(0, maxRank)) {
        if (sortRank(r, hint)) fixed[r] = 1
    }
    val setPos = { for (r in 0..maxRank) for (j in layerStart[r] until layerStart[r + 1]) pos[order[j]] = j - layerStart[r] }
    setPos()
    val g = Graph(
        N, n, maxRank, W, KIND, RANK, EF, ET, EFD, ETD, succStart, succE,
        predStart, predE, layerStart, order, pos, xOffsets, fixed, GRP,
        opt.groups?.parent
    )

    var crossings = 0; var crossReal = 0
    if (M > 0 && maxRank > 0) {
        val r = reduceCrossings(g, nodes)
        crossings = r[0]
        // pos is recomputed from order after crossing reduction.
        crossReal = r[1]; setPos()
    }

    if (opt.orderOnly == true) {
        val xsg = position(g, opt); for (i in 0 until n) nodes[i].x = xsg[i]
        for (ei in 0 until edgeCount) {
            val e = edges[ei]; val a = if (e.reversed) e.head else e.tail; val b = if (e.reversed) e.tail else e.head
            // points as (rank, x) pairs
            val pts = arrayListOf(RANK[a].toDouble(), xsg[a])
            // Direct edges get only their two end points.
            if (direct[ei] == 0 && firstDummy[ei] >= 0) for (k in firstDummy[ei] until firstDummy[ei] + spans[ei] - 1) {
                pts.add(RANK[k].toDouble()); pts.add(xsg[k])
            }
            pts.add(RANK[b].toDouble()); pts.add(xsg[b]); e.points = pts
        }

        return LayeredResult(0.0, 0.0, crossings, crossReal)
    }

    if (EFK != null && ETK != null) spread(g, nodes, EFK, ETK)

    val xs = position(g, opt)
    val emptyRank = emptyRanks(g)

    if (EFK != null && ETK != null) {
        val rows = freeEnds(g, EFK, ETK)
        alignLabels(g, nodes, xs, rows, opt, emptyRank)
        settle(g, nodes, xs, EFK, ETK, rows, emptyRank)
        snap(g, xs, emptyRank, opt)
        // write the settled end offsets back to the edges
        for (ei in 0 until edgeCount) {
            if (direct[ei] != 0) continue
            val e = edges[ei]
            // The first segment holds the source end's offset and the last holds the target end's
            // offset. They are mapped back to tail and head through reversed.
            val a = EFD[firstSegment[ei]]; val b = ETD[lastSegment[ei]]; e.tailDx = if (e.reversed) b else a
            e.headDx = if (e.reversed) a else b
        }
    }

    alignPorts(g, xs, emptyRank)

    val onLine = IntArray(N)
    if (emptyRank != null && opt.tracks != true) straighten(
        g,
        xs,
        emptyRank,
        firstDummy,
        spans,
        if (opt.apart == true) 0.0 else opt.edgeSep,
        onLine
    )

    if (opt.tracks != true) pastLabels(g, xs, firstDummy, spans, opt.edgeSep, onLine)
    val pieceStart = IntArray(edgeCount + 1)
    val pieces: Pieces? =
        if (opt.tracks == true || EFK != null && opt.straight != true) Pieces() else null
    val trackCount = IntArray(maxRank + 1)
    if (pieces != null) {
        // Each edge is cut into pieces, one per gap it crosses between ranks that hold nodes
        for (ei in 0 until edgeCount) {
            pieceStart[ei] = pieces.from.size
            if (direct[ei] != 0) continue
            val d0 = firstDummy[ei]; var twin = false
            // A negative d0 makes an empty range.
            for (z in d0 until (if (d0 < 0) d0 else d0 + spans[ei] - 1)) {
                val isEmpty = emptyRank != null && emptyRank[RANK[z]] == 1
                // An edge with a dummy whose empty-rank flag and onLine flag disagree gets no
                // pieces. Its pieceStart range stays empty, so its points come from the dummy walk
                // further down.
                if (opt.tracks != true && isEmpty != (onLine[z] == 1)) twin = true
            }
            if (twin) continue
            var x = xs[EF[firstSegment[ei]]] + EFD[firstSegment[ei]]
            var r = RANK[EF[firstSegment[ei]]]
            for (z in d0 until if (d0 < 0) d0 else d0 + spans[ei] - 1) {
                // A dummy on an empty rank does not cut the piece, so it runs on to the next rank
                // that holds nodes.
                if (emptyRank != null && emptyRank[RANK[z]] != 0) continue
                pieces.from.add(x); pieces.to.add(xs[z]); pieces.rank.add(r); pieces.lower.add(z); x = xs[z]
                r = RANK[z]
            }
            // The last piece ends at the target end, with no dummy below it.
            pieces.from.add(x); pieces.to.add(xs[ET[lastSegment[ei]]] + ETD[lastSegment[ei]]); pieces.rank.add(r); pieces.lower.add(-1)
        }
        pieceStart[edgeCount] = pieces.from.size
    }

    // A first or last rank made of ports only gets a smaller gap
    val portOnly = { r: Int, kind: Int -> (layerStart[r] until layerStart[r + 1]).all { KIND[order[it]] == kind } }
    // A rank counted here, and every rank up to step from that end, gets half the usual gap. With
    // step 2 and rankSep 40, these gaps are 10 instead of 20.
    val startRanks = if (portOnly(0, 3)) step else 0
    val endRanks = if (portOnly(maxRank, 4)) step else 0
    // widest sideways run of a segment under each rank
    val over = DoubleArray(maxRank + 1)
    for (i in 0 until M) {
        val dx = abs(xs[EF[i]] + EFD[i] - xs[ET[i]] - ETD[i])
        if (dx > over[RANK[EF[i]]]) over[RANK[EF[i]]] = dx
    }

    val top = DoubleArray(maxRank + 1)
    val bottom = DoubleArray(maxRank + 1)
    val usualGap = { r: Int ->
        val sep = opt.rankSep / step
        if (r < startRanks || r >= maxRank - endRanks) sep / 2 else sep
    }

    val gapUnder = DoubleArray(maxRank + 1)
    for (r in 0 until maxRank) {
        // Without pieces, a gap grows to an eighth of its widest sideways run, capped at 3 *
        // rankSep / step. A run of 400 asks for 50.
        gapUnder[r] = if (pieces != null) usualGap(r) else max(
            usualGap(r),
            min(3.0 * opt.rankSep / step, over[r] * 0.125)
        )
    }

    // Ranks without real nodes; a label rank there whose labels all point one way moves toward it
    val noEdge = IntArray(maxRank + 1) { 1 }; for (i in 0 until n) noEdge[RANK[i]] =
        0
    for (r in 1 until maxRank) if (opt.tracks != true && noEdge[r] != 0 && (heads[r] == 1 || heads[r] == 2)) {
        val half = min(
            (opt.headRoom ?: 0.0) / 2,
            gapUnder[if (heads[r] == 1) r - 1 else r] / 2
        )
        // Moving half the room between the two gaps shifts the label rank toward the side its
        // labels point to, without changing the total height.
        gapUnder[r - 1] += if (heads[r] == 1) -half else half; gapUnder[r] +=
            if (heads[r] == 1) half else -half
    }

    // how far a route keeps off the top and bottom of a dummy's band
    val inset = { d: Int ->
        if (KIND[d] == 2 && noEdge[RANK[d]] != 0) min(
            (opt.headRoom ?: 0.0) / 2,
            (bottom[RANK[d]] - top[RANK[d]]) / 2
        ) else 0.0
    }

    val pad = if (opt.tracks == true) 18.0 else 28.0
    val floor = if (opt.tracks == true) 10.0 else 12.0
    val mostPitch = if (opt.tracks == true) 14.0 else 12.0
    // the next rank below each gap that holds nodes
    val exit = IntArray(maxRank + 1)

    if (pieces != null) {
        val free = DoubleArray(maxRank + 1)
        for (r in 0 until maxRank) if (emptyRank == null || emptyRank[r] == 0) {
            var r2 = r + 1
            free[r] = gapUnder[r]
            // free[r] adds up the gaps through any empty ranks below r, and exit[r] is the first
            // rank below that holds nodes. Empty ranks keep 0 in both.
            while (r2 < maxRank && emptyRank != null && emptyRank[r2] != 0) free[r] += gapUnder[r2++]
            exit[r] = r2
        }
        for (k in pieces.from.indices) pieces.wide.add(if (abs(
                pieces.from[k] - pieces.to[k]
            ) > 2 * free[pieces.rank[k]]
        ) 1 else 0)

        val tall = DoubleArray(maxRank + 1)
        assignTracks(pieces, trackCount, opt.tracks != true, free, tall)

        // make room for the tracks
        for (r in 0 until maxRank) {
            // Tracks need pad above and below and floor between each pair. Three tracks without
            // opt.tracks need 56 + 24 = 80, so a free height of 40 grows by 40.
            if (trackCount[r] > 0) gapUnder[r] += max(
                0.0,
                2 * pad + (trackCount[r] - 1) * floor - free[r]
            )
            else if (tall[r] > 0) gapUnder[r] += max(
                0.0,
                min(3.0 * opt.rankSep, tall[r]) - free[r]
            )
        }
    }

    // stack the bands, each as tall as its tallest node
    var y = 0.0
    for (r in 0..maxRank) {
        var bandHeight = 0.0
        for (p in layerStart[r] until layerStart[r + 1]) if (H[order[p]] > bandHeight) bandHeight = H[order[p]]
        top[r] = y; bottom[r] = y + bandHeight; y += bandHeight + gapUnder[r]
    }
    // gapUnder[maxRank] is never set, so the height ends at the bottom of the last band.
    val height = y

    // y of track t in the gap the piece k crosses
    val trackY = { k: Int, t: Int ->
        val r = pieces!!.rank[k]
        val upper = bottom[r]; val lower = top[exit[r]]
        val count = trackCount[r]
        val pitch = if (count > 1) min(mostPitch, (lower - upper - 2 * pad) / (count - 1)) else 0.0
        (upper + lower) / 2 + (t - (count - 1) / 2.0) * pitch
    }

    var minx = Double.POSITIVE_INFINITY
    var maxx = Double.NEGATIVE_INFINITY
    // The extent includes dummies and labels. Everything is shifted by minx so the leftmost box
    // starts at 0.
    for (i in 0 until N) {
        val lhs = W[i] / 2; if (xs[i] - lhs < minx) minx = xs[i] - lhs; if (
            xs[i] + lhs > maxx
        ) maxx = xs[i] + lhs
    }

    // ranks where edges only leave or only arrive push their nodes against that side
    val arrives = IntArray(maxRank + 1)
    val leaves = IntArray(maxRank + 1)
    for (i in 0 until n) {
        if (KIND[i] == 0 && EFK != null) {
            if (predStart[i + 1] > predStart[i]) arrives[RANK[i]] = 1
            if (succStart[i + 1] > succStart[i]) leaves[RANK[i]] = 1
        }
    }

    for (i in 0 until n) {
        val node = nodes[i]
        val r = node.rank
        node.x = xs[i] - minx
        // A rank whose real nodes only send edges pushes them to the band's bottom, and one that
        // only receives edges pushes them to the top.
        node.y = if (KIND[i] == 0 && leaves[r] != 0 && arrives[r] == 0) bottom[r] - node.h / 2
        else if (KIND[i] == 0 && arrives[r] != 0 && leaves[r] == 0) top[r] + node.h / 2
        else (top[r] + bottom[r]) / 2
    }
    for (i in 0 until edgeCount) {
        val e = edges[i]; val u = if (e.reversed) e.head else e.tail; val v = if (e.reversed) e.tail else e.head
        val nu = nodes[u]; val nv = nodes[v]
        // A route starts at the bottom centre of its source and ends at the top of its target,
        // plus the end offsets.
        val pts = arrayListOf(nu.x + (if (e.reversed) e.headDx else e.tailDx), nu.y + nu.h / 2)
        val d0 = firstDummy[i]
        if (pieces != null && pieceStart[i + 1] > pieceStart[i]) {
            for (k in pieceStart[i] until pieceStart[i + 1]) {
                if (pieces.track[k] >= 0 && (opt.tracks == true || pieces.wide[k] == 1)) {
                    // Track t sits (t - (count-1)/2) pitches from the middle of the gap. With 3
                    // tracks at pitch 12, track 0 is 12 above the middle.
                    val ry = trackY(k, pieces.track[k])
                    pts.add(pieces.from[k] - minx)
                    pts.add(ry)
                    pts.add(pieces.to[k] - minx)
                    pts.add(ry)
                } else if (pieces.track[k] > 0) {
                    pts.add(pieces.from[k] - minx); pts.add(
                        trackY(k, pieces.track[k] - 1)
                    )
                }

                // pass through the dummy below the piece
                val d = pieces.lower[k]
                if (d >= 0) {
                    pts.add(xs[d] - minx); pts.add(top[RANK[d]] + inset(d)); if (
                        bottom[RANK[d]] > top[RANK[d]]
                    ) {
                        pts.add(xs[d] - minx)
                        pts.add(bottom[RANK[d]] - inset(d))
                    }
                }
            }
        } else if (d0 >= 0) {
            for (z in d0 until d0 + spans[i] - 1) {
                if (onLine[z] == 0) {
                    pts.add(xs[z] - minx); pts.add(top[RANK[z]] + inset(z)); if (bottom[RANK[z]] > top[RANK[z]]) {
                        pts.add(
                            xs[z] - minx
                        ); pts.add(bottom[RANK[z]] - inset(z))
                    }
                }
            }
        }
        pts.add(nv.x + (if (e.reversed) e.tailDx else e.headDx)); pts.add(nv.y - nv.h / 2)
        // Swapping whole (x, y) pairs keeps each point's coordinates together.
        if (e.reversed) { // present edgePoints from tail to head
            var j = pts.size - 2
            var z = 0; while (z < j) { val tx = pts[z]
                val ty = pts[z + 1]; pts[z] = pts[j]; pts[z + 1] = pts[j + 1]; pts[j] = tx; pts[j + 1] = ty
                z += 2; j -= 2
            }
        }
        e.points = pts
        val lab = labelNode[i]
        if (lab >= 0) {
            // the label sits on its dummy
            e.labelX = xs[lab] - minx; e.labelY =
            (top[RANK[lab]] + bottom[RANK[lab]]) / 2
        } else if (e.labelW > 0) {
            // A label without a dummy sits midway between the route's ends.
            e.labelX = (pts[0] + pts[pts.size - 2]) / 2; e.labelY = (pts[1] + pts[pts.size - 1]) / 2
        }

    }
    return LayeredResult(maxx - minx, height)
}

// Marks the edges drawn against their direction: edges into start ports, out of
// end ports, and the back edges found by a DFS, so the remaining graph is acyclic.
fun orient(nodes: List<LNode>, edges: List<LEdge>) {
    val N = nodes.size
    val M = edges.size
    val adjStart = IntArray(N + 1)
    for (e in 0 until M) {
        // Edges into start ports or out of end ports are reversed up front, so a port never needs
        // a DFS to be oriented against its edge.
        edges[e].reversed = nodes[edges[e].head].kind == 3 || nodes[edges[e].tail].kind == 4
        if (!edges[e].reversed) adjStart[edges[e].tail + 1] += 1
    }
    for (v in 0 until N) adjStart[v + 1] += adjStart[v]
    val adjE = IntArray(adjStart[N])
    val fill = adjStart.copyOfRange(0, N)
    for (e in 0 until M) {
        if (!edges[e].reversed) adjE[fill[edges[e].tail]++] = e
    }
    // Iterative DFS over the forward edges.
    val state = IntArray(N)
    // Each node's cursor remembers its next unexplored edge, so a node resumes where it left off
    // when it is on top of the stack again.
    val cursor = adjStart.copyOfRange(0, N)
    val stack = ArrayList<Int>()
    for (root in 0 until N) {
        if (state[root] != 0) continue
        stack.add(root)
        state[root] = 1
        while (stack.size > 0) {
            val u = stack[stack.size - 1]
            if (cursor[u] < adjStart[u + 1]) {
                val e = adjE[cursor[u]++]
                val w = edges[e].head
                // A head still on the stack closes a cycle, so this edge is reversed. A self-loop
                // also lands here. Heads in state 2 keep their direction.
                if (state[w] == 1) {
                    edges[e].reversed = true // back edge
                } else if (state[w] == 0) {
                    state[w] = 1
                    stack.add(w)
                }
            } else {
                state[u] = 2
                stack.removeAt(stack.size - 1)
            }
        }
    }
}

// Longest-path ranking, then up to eight passes moving each node toward the side
// with more edges. Start ports go one step above all other nodes, end ports one
// step below, and ranks are shifted to start at 0.
fun rank(nodes: List<LNode>, edges: List<LEdge>, step: Int) {
    val n = nodes.size
    val m = edges.size
    val from = IntArray(m)
    val to = IntArray(m)
    val len = IntArray(m)
    val outStart = IntArray(n + 1)
    val inStart = IntArray(n + 1)
    for (i in 0 until m) {
        val e = edges[i]
        val a = if (e.reversed) e.head else e.tail
        val b = if (e.reversed) e.tail else e.head
        from[i] = a
        to[i] = b
        // Each edge spans at least one step. For example, minlen 2.5 and step 10 give 25.
        len[i] = toInt32(max(1.0, e.minlen) * step)
        outStart[a + 1]++
        inStart[b + 1]++
    }
    for (i in 0 until n) {
        outStart[i + 1] += outStart[i]
        inStart[i + 1] += inStart[i]
    }
    val outE = IntArray(m)
    val inE = IntArray(m)
    val of = outStart.copyOfRange(0, n)
    val inf = inStart.copyOfRange(0, n)
    for (i in 0 until m) {
        outE[of[from[i]]++] = i
        inE[inf[to[i]]++] = i
    }
    val r = IntArray(n)
    val indeg = IntArray(n)
    for (v in 0 until n) indeg[v] = inStart[v + 1] - inStart[v]
    val topo = IntArray(n)
    var count = 0
    for (v in 0 until n) {
        if (indeg[v] == 0) topo[count++] = v
    }
    // Topological order grows while it is walked.
    var q = 0
    while (q < count) {
        val v = topo[q]
        for (k in outStart[v] until outStart[v + 1]) {
            val ei = outE[k]
            val w = to[ei]
            if (r[v] + len[ei] > r[w]) r[w] = r[v] + len[ei]
            indeg[w]--
            if (indeg[w] == 0) topo[count++] = w
        }
        q++
    }
    for (pass in 0 until 8) {
        var changed = false
        // Nodes are visited in reverse topological order. Moving to lo or hi keeps r[v] inside
        // [lo, hi], so every edge still spans at least its length.
        for (qq in count - 1 downTo 0) {
            val v = topo[qq]
            val ins = inStart[v + 1] - inStart[v]
            val outs = outStart[v + 1] - outStart[v]
            if (ins == 0 && outs == 0) continue
            var lo = Double.NEGATIVE_INFINITY
            var hi = Double.POSITIVE_INFINITY
            for (k in inStart[v] until inStart[v + 1]) {
                val ei = inE[k]
                lo = max(lo, (r[from[ei]] + len[ei]).toDouble())
            }
            for (k in outStart[v] until outStart[v + 1]) {
                val ei = outE[k]
                hi = min(hi, (r[to[ei]] - len[ei]).toDouble())
            }
            var next = r[v]
            // A node with more out-edges sinks as far as its successors allow; one with more
            // in-edges rises to its predecessors. Ties and isolated nodes stay put.
            if (outs > ins && hi != Double.POSITIVE_INFINITY) {
                next = hi.toInt()
            } else if (ins > outs && lo != Double.NEGATIVE_INFINITY) {
                next = lo.toInt()
            }
            if (next != r[v]) {
                r[v] = next
                changed = true
            }
        }
        if (!changed) break
    }
    var min = Int.MAX_VALUE
    var max = Int.MIN_VALUE
    var any = false
    var startPorts = false
    for (v in 0 until n) {
        val kind = nodes[v].kind
        if (kind == 3) startPorts = true
        when (kind) {
            3, 4 -> {}
            else -> {
                any = true
                if (r[v] < min) min = r[v]
                if (r[v] > max) max = r[v]
            }
        }
    }
    // With only ports, they are placed around rank 0.
    if (!any) {
        min = 0
        max = 0
    }
    for (v in 0 until n) {
        if (nodes[v].kind == 3) {
            r[v] = min - step
        } else if (nodes[v].kind == 4) {
            r[v] = max + step
        }
    }
    // Example with step 10, non-port ranks 20..60 and start ports: start ports go to 10, end ports
    // to 70, and after subtracting 10 start ports sit at 0, the rest at 10..50 and end ports at
    // 60.
    if (startPorts) min -= step
    for (v in 0 until n) nodes[v].rank = r[v] - min
}

// Sets list[i], appending when i is one past the end.
private fun <T> setAt(list: MutableList<T>, i: Int, value: T) {
    if (i == list.size) list.add(value) else list[i] = value
}

// Collects the edge ends on one side of v (0 = incoming, 1 = outgoing) into ids,
// sorted by the position of their other node, and fills room with the gap before
// each end. Returns the total width the ends take, or 0 when nothing is spread.
private fun sideEnds(
    g: Graph,
    v: Int,
    side: Int,
    span: Double,
    kinds: IntArray,
    ids: MutableList<Int>,
    room: MutableList<Double>,
): Double {
    val start = if (side == 0) g.predStart else g.succStart
    val list = if (side == 0) g.predE else g.succE
    val other = if (side == 0) g.EF else g.ET
    val pos = g.pos
    for (k in start[v] until start[v + 1]) {
        if (kinds[list[k]] != 0) ids.add(list[k])
    }
    if (ids.size < 2) return 0.0
    val byPos = { a: Int, b: Int -> pos[other[a]] - pos[other[b]] }
    ids.sortWith { a, b -> byPos(a, b) }
    val fill: ((Boolean, Boolean) -> Double) -> Double = { share ->
        var total = 0.0
        setAt(room, 0, 0.0)
        for (k in 1 until ids.size) {
            val gap = share(kinds[ids[k]] == 1, kinds[ids[k]] == kinds[ids[k - 1]])
            setAt(room, k, gap)
            total += gap
        }
        total
    }
    // Tighter gap rules are tried while the ends would sit too close together.
    var total = fill { _, _ -> 1.0 }
    if (span / total < 8.0) total = fill { leaves, _ -> if (leaves) 1.0 else 0.5 }
    if (span / total < 8.0) total = fill { _, same -> if (same) 0.5 else 1.0 }
    if (total == 0.0) return 0.0
    // The pitch is capped at 16. For example, span 100 with three ends gives total 2, pitch 16 and
    // width 32.
    val pitch = min(16.0, span / total)
    for (k in 1 until ids.size) room[k] = room[k] * pitch
    return total * pitch
}

// Spreads the edge ends on both sides of each real node across its width,
// centred on the node, writing the offsets into EFD/ETD.
private fun spread(g: Graph, nodes: List<LNode>, EFK: IntArray, ETK: IntArray) {
    val real = g.real
    val W = g.W
    val EFD = g.EFD
    val ETD = g.ETD
    for (v in 0 until real) {
        val span = min(nodes[v].span, W[v])
        if (span <= 0.0 || nodes[v].kind != 0) continue
        for (side in 0 until 2) {
            val ids = ArrayList<Int>()
            val room = ArrayList<Double>()
            // Incoming ends are read from ETK and outgoing ends from EFK.
            val total = sideEnds(g, v, side, span, if (side == 0) ETK else EFK, ids, room)
            if (total == 0.0) continue
            val dx = if (side == 0) ETD else EFD
            // Offsets are centred on the node. For example, total 32 with rooms 0, 16, 16 gives
            // -16, 0 and 16.
            var at = -total / 2
            for (k in 0 until ids.size) {
                at += room[k]
                dx[ids[k]] = at
            }
        }
    }
}

// Walks from edge eIn through dummies on empty ranks toward side
// (0 = tail, 1 = head) and returns the edge reached.
private fun follow(g: Graph, empty: IntArray?, eIn: Int, side: Int): Int {
    var e = eIn
    if (empty == null) return e
    // The hop cap bounds the walk even if the chain never ends.
    for (hops in 0 until 100000) {
        val u = if (side == 0) g.EF[e] else g.ET[e]
        if (g.KIND[u] != 1 || empty[g.RANK[u]] == 0) break
        // A node passed through here contributes only its first edge on that side.
        e = if (side == 0) g.predE[g.predStart[u]] else g.succE[g.succStart[u]]
    }
    return e
}

// Lines up the start-port and end-port layers with the edge ends they connect to,
// but only when every port in the layer qualifies and the targets stay in order.
private fun alignPorts(g: Graph, xs: DoubleArray, empty: IntArray?) {
    val maxRank = g.maxRank
    for ((r, kind) in listOf(0 to 3, maxRank to 4)) {
        val s = g.layerStart[r]
        val end = g.layerStart[r + 1]
        val to = ArrayList<Double>()
        for (i in s until end) {
            val v = g.order[i]
            val start = kind == 3
            // The first port that fails stops the scan, which leaves the layer unchanged.
            if (g.KIND[v] != kind ||
                (if (start) g.succStart[v + 1] - g.succStart[v] else g.predStart[v + 1] - g.predStart[v]) != 1
            ) break
            val e = follow(g, empty, if (start) g.succE[g.succStart[v]] else g.predE[g.predStart[v]], if (start) 1 else 0)
            val at = if (start) xs[g.ET[e]] + g.ETD[e] else xs[g.EF[e]] + g.EFD[e]
            // Targets must rise by at least 1, so the ports keep their order in the layer.
            if (to.size > 0 && at < to[to.size - 1] + 1.0) break
            to.add(at)
        }
        if (to.size != 0 && to.size == end - s) {
            for (i in s until end) xs[g.order[i]] = to[i - s]
        }
    }
}

// Counts per node the spread edge ends arriving (row 0) and leaving (row 1).
private fun freeEnds(g: Graph, EFK: IntArray, ETK: IntArray): Array<IntArray> {
    val free = arrayOf(IntArray(g.n), IntArray(g.n))
    for (e in 0 until g.EF.size) {
        if (ETK[e] != 0) free[0][g.ET[e]]++
        if (EFK[e] != 0) free[1][g.EF[e]]++
    }
    return free
}

// Ratio of 4 * |along| to |across|, clamped to [0.25, 0.5]; a zero or NaN
// across counts as 1.
fun ease(across: Double, along: Double): Double {
    val a = abs(across)
    // For example, across 100 and along 10 give 40 / 100 = 0.4.
    return max(0.25, min(0.5, 4 * abs(along) / (if (a != 0.0 && !a.isNaN()) a else 1.0)))
}

// Straightens chains of dummy nodes: the whole chain gets one x when the room of
// all its dummies overlaps, otherwise each dummy is placed within its own room.
private fun alignLabels(
    g: Graph,
    nodes: List<LNode>,
    xs: DoubleArray,
    free: Array<IntArray>,
    opt: LayeredOptions,
    empty: IntArray?,
) {
    val sep = opt.edgeSep
    val n = g.n
    val real = g.real
    val maxRank = g.maxRank
    val KIND = g.KIND
    val RANK = g.RANK
    val W = g.W
    val EF = g.EF
    val ET = g.ET
    val EFD = g.EFD
    val ETD = g.ETD
    val succStart = g.succStart
    val succE = g.succE
    val predStart = g.predStart
    val predE = g.predE
    val layerStart = g.layerStart
    val order = g.order
    val pos = g.pos
    val placed = { v: Int -> isDummy(KIND[v]) && (empty == null || empty[RANK[v]] == 0) }
    // Range an edge end would like the chain to sit in.
    val end = { e: Int, side: Int ->
        val u = if (side == 0) EF[e] else ET[e]
        val x = if (side == 0) xs[u] + EFD[e] else xs[u] + ETD[e]
        if (u < real && free[1 - side][u] > 1) {
            val half = nodes[u].span / 2
            doubleArrayOf(xs[u] - half, xs[u] + half)
        } else {
            doubleArrayOf(x, x)
        }
    }
    // Free interval for v between its neighbours in the layer.
    val room = { v: Int ->
        val p = layerStart[RANK[v]] + pos[v]
        val s = layerStart[RANK[v]]
        val t = layerStart[RANK[v] + 1]
        var least = Double.NEGATIVE_INFINITY
        var most = Double.POSITIVE_INFINITY
        if (p > s) {
            val u = order[p - 1]
            // Separation is edgeSep next to dummies and minSep next to anything else.
            least = xs[u] + (W[u] + W[v]) / 2 + (if (isDummy(KIND[u])) sep else opt.minSep)
        }
        if (p + 1 < t) {
            val u = order[p + 1]
            most = xs[u] - (W[u] + W[v]) / 2 - (if (isDummy(KIND[u])) sep else opt.minSep)
        }
        doubleArrayOf(least, most)
    }
    // If the two end ranges overlap, x is clamped into the overlap; otherwise the mean of all four
    // bounds is used. For example, [0,10] and [20,30] give 15. The result is always kept within
    // [lo, hi].
    val choose = { x: Double, up: DoubleArray, down: DoubleArray, lo: Double, hi: Double ->
        val a = max(up[0], down[0])
        val b = min(up[1], down[1])
        val want = if (a <= b) max(a, min(b, x)) else (up[0] + up[1] + down[0] + down[1]) / 4
        max(lo, min(hi, want))
    }
    val done = IntArray(n)
    val chain = ArrayList<Int>()
    // Layer 0 and maxRank hold the ports and are skipped.
    for (r in 1 until maxRank) {
        for (i in layerStart[r] until layerStart[r + 1]) {
            if (!placed(order[i]) || done[order[i]] != 0) continue
            var top = order[i]
            // Walk up to the first dummy of the chain, so each chain is handled once from its top.
            while (isDummy(KIND[EF[predE[predStart[top]]]])) top = EF[predE[predStart[top]]]
            var bottom = top
            var lo = Double.NEGATIVE_INFINITY
            var hi = Double.POSITIVE_INFINITY
            chain.clear()
            var d = top
            while (isDummy(KIND[d])) {
                bottom = d
                // Dummies on empty ranks are walked through but neither moved nor counted in the
                // shared room.
                if (placed(d)) {
                    done[d] = 1
                    chain.add(d)
                    val (least, most) = room(d).let { it[0] to it[1] }
                    if (least > lo) lo = least
                    if (most < hi) hi = most
                }
                d = ET[succE[succStart[d]]]
            }
            if (lo <= hi) {
                val x = choose(
                    xs[chain[0]],
                    end(predE[predStart[top]], 0),
                    end(succE[succStart[bottom]], 1),
                    lo,
                    hi,
                )
                for (c in chain) xs[c] = x
            } else {
                for (c in chain) {
                    val rm = room(c)
                    val least = rm[0]
                    val most = rm[1]
                    // A dummy with no free room keeps its x.
                    if (least > most) continue
                    xs[c] = choose(
                        xs[c],
                        end(follow(g, empty, predE[predStart[c]], 0), 0),
                        end(follow(g, empty, succE[succStart[c]], 1), 1),
                        least,
                        most,
                    )
                }
            }
        }
    }
}

/** Spreads the free edge ends on each side of the real nodes between the ends that are held. */
private fun settle(g: Graph, nodes: List<LNode>, xs: DoubleArray, EFK: IntArray, ETK: IntArray, free: Array<IntArray>, empty: IntArray?) {
    val real = g.real
    val W = g.W
    val EF = g.EF
    val ET = g.ET
    val EFD = g.EFD
    val ETD = g.ETD
    val succStart = g.succStart
    val succE = g.succE
    val predStart = g.predStart
    val predE = g.predE
    val pos = g.pos
    // Offset an edge end would like to take on its side of node v.
    val wanted = { e: Int, side: Int, v: Int, span: Double, again: Boolean ->
        wantedOffset(free, g, empty, EF, ET, xs, EFD, ETD, real, nodes, EFK, ETK, W, e, side, v, span, again)
    }
    val sides = ArrayList<SideEnds>()
    for (v in 0 until real) {
        val span = minOf(nodes[v].span, W[v])
        if (span <= 0 || nodes[v].kind != 0) continue
        for (side in 0..1) {
            val other = if (side == 0) EF else ET
            val start = if (side == 0) predStart else succStart
            val list = if (side == 0) predE else succE
            val ids = ArrayList<Int>()
            val room = ArrayList<Double>()
            sideEnds(g, v, side, span, if (side == 0) ETK else EFK, ids, room)
            if (ids.size == 0) continue
            if (ids.size == 1) setAt(room, 0, 0.0)
            val all = ArrayList<Int>()
            for (k in start[v] until start[v + 1])
                all += list[k]
            all.sortWith { x, y -> compareSides(pos, other, x, y) }
            sides.add(SideEnds(v, side, span, ids, room, all))
        }
    }
    // Move the free ends toward their wanted offsets, keeping their order and room,
    // by pooling neighbours whose wanted offsets are out of order.
    var changed = true
    var pass = 0
    // Wanted offsets depend on where other ends currently sit, so passes repeat until nothing
    // moves, capped at six.
    while (changed && pass < 6) {
        changed = false
        for (sd in sides) {
            val ids = sd.ids
            val room = sd.room
            val all = sd.all
            val kinds = if (sd.side == 0) ETK else EFK
            val dx = if (sd.side == 0) ETD else EFD
            var k = 0
            var lo = -sd.span / 2           // leftmost allowed offset
            var i = 0
            // The extra step at i == all.size closes the trailing free run, bounded by the node's
            // right half-span.
            while (i <= all.size) {
                val held = i < all.size && kinds[all[i]] == 0
                if (i < all.size && !held) { i++; continue }
                // Free run of ids[k .. k+size).
                var size = 0
                var jj = i - 1
                // Walking back over free ends gives the run length; ids is consumed in order
                // through k, so it must list the free ends in the same order as all.
                while (jj >= 0 && kinds[all[jj]] != 0) {
                    size++
                    jj--
                }
                // Free ends stay 16 clear of a held end on either side.
                val hi = if (held) dx[all[i]] - 16.0 else sd.span / 2
                if (size > 0) {
                    val sums = ArrayList<Double>()
                    val cnts = ArrayList<Int>()
                    var t = 0.0
                    for (j in 0 until size) {
                        if (j > 0) t += room[k + j]
                        // Each sum holds the wanted offset minus the room before it, so a pooled
                        // average is the offset of its first end. Wanted 10 and 5 with room 8 give
                        // 10 and -3; these pool to 3.5, placing the ends at 3.5 and 11.5.
                        sums.add(wanted(ids[k + j], sd.side, sd.v, sd.span, pass > 0) - t)
                        cnts.add(1)
                        // Zero room forces the end into the previous pool, even when the wanted
                        // offsets are already in order.
                        var pin = j > 0 && room[k + j] == 0.0
                        while (sums.size > 1 && (pin || sums[sums.size - 2] / cnts[cnts.size - 2] >
                                sums[sums.size - 1] / cnts[cnts.size - 1])) {
                            pin = false
                            val sk = sums.removeAt(sums.size - 1)
                            val ck = cnts.removeAt(cnts.size - 1)
                            sums[sums.size - 1] += sk
                            cnts[cnts.size - 1] += ck
                        }
                    }
                    // Runs are separated by held ends, so clamping per run still fits the node.
                    val total = t
                    var j = 0
                    t = 0.0
                    for (b in sums.indices) {
                        // When the run plus its room cannot fit between lo and hi, it is centred
                        // in the gap instead.
                        val pull = if (hi - total < lo) (lo + hi - total) / 2 else
                            maxOf(lo, minOf(hi - total, sums[b] / cnts[b]))
                        for (c in 0 until cnts[b]) {
                            if (j > 0) t += room[k + j]
                            if (abs(dx[ids[k + j]] - pull - t) > 0.01) changed = true
                            dx[ids[k + j]] = pull + t
                            j++
                        }
                    }
                    k += size
                }
                if (held) lo = dx[all[i]] + 16.0
                i++
            }
        }
        pass++
    }
}

/** Joins nearly aligned edge ends into blocks, shifting one of their blocks where there is room. */
private fun snap(g: Graph, xs: DoubleArray, empty: IntArray?, opt: LayeredOptions) {
    val n = g.n
    val KIND = g.KIND
    val RANK = g.RANK
    val EF = g.EF
    val ET = g.ET
    val EFD = g.EFD
    val ETD = g.ETD
    val layerStart = g.layerStart
    val order = g.order
    val pos = g.pos
    val passed = { u: Int -> passedThrough(empty, KIND, RANK, u) }
    // Edge end pairs to align, following edges through skipped ranks.
    val a = ArrayList<Int>(); val b = ArrayList<Int>()
    val da = ArrayList<Double>(); val db = ArrayList<Double>()
    for (e in EF.indices) if (!passed(EF[e])) {
        val f = follow(g, empty, e, 1)
        a += EF[e]; b += ET[f]; da += EFD[e]; db += ETD[f]
    }
    val off = { k: Int -> offsetAt(xs, b, db, a, da, k) }
    val block = IntArray(n)
    val members = ArrayList<List<Int>>()
    for (i in 0 until n) {
        block[i] = i
        members.add(arrayListOf(i))
    }
    val join = { x: Int, y: Int -> joinBlocks(block, members, x, y) }
    val near = ArrayList<Int>()
    for (k in a.indices) {
        val d = abs(off(k))
        // Ends within 0.01 are joined at once; up to 24 apart are queued for shifting.
        if (d < 0.01) join(a[k], b[k])
        else if (d <= 24.0) near += k
    }
    if (near.size == 0) return
    near.sortWith { x, y -> byOffset(off, x, y) }
    val gap = { v: Int -> halfRoom(g, opt, v) }
    // Whether block id may be shifted by the given amount.
    val free = { id: Int, shift: Double -> canShift(members, layerStart, RANK, pos, block, order, xs, gap, id, shift) }
    for (k in near) {
        val d = off(k)
        // Earlier shifts move xs, so the offset is recomputed and may now be closed or too wide.
        if (abs(d) < 0.01) { join(a[k], b[k]); continue }
        if (abs(d) > 24.0) continue
        val ba = block[a[k]]; val bb = block[b[k]]
        if (ba == bb) continue
        // The block with fewer members is tried first; the other is tried only if it cannot move.
        val move = if (members[ba].size <= members[bb].size) ba else bb
        for (id in intArrayOf(move, if (move == ba) bb else ba)) {
            val shift = if (id == ba) d else -d
            // Larger offsets are only closed by moving blocks made of kind-1 nodes alone.
            if (abs(d) > 12.0 && !members[id].all { KIND[it] == 1 }) continue
            if (!free(id, shift)) continue
            for (m in members[id]) xs[m] += shift
            join(a[k], b[k]); break
        }
    }
}

/** The offset from xs[v] that the free end of edge e on its side of v (0 = incoming, 1 = outgoing) wants: the x
 *  of the far end, followed through empty ranks. On the first pass a far end that is one of several free ends of
 *  a real node has no settled place yet, so any point of that node's span will do and the end keeps its own
 *  place, clamped into the span. The result stays within half the span of v. */
private fun wantedOffset(
    free: Array<IntArray>,
    g: Graph,
    empty: IntArray?,
    EF: IntArray,
    ET: IntArray,
    xs: DoubleArray,
    EFD: DoubleArray,
    ETD: DoubleArray,
    real: Int,
    nodes: List<LNode>,
    EFK: IntArray,
    ETK: IntArray,
    W: DoubleArray,
    e: Int,
    side: Int,
    v: Int,
    span: Double,
    again: Boolean,
): Double {
    // The far end of an incoming edge is its tail (side 0), that of an outgoing edge its head.
    val f = follow(g, empty, e, side)
    val far = labelPoint(EF, ET, xs, EFD, ETD, real, nodes, free, f, side)
    var at = far[0]
    // A held far end stays where it is, so only a free one is aimed at by its span.
    if (!again && far[1] > 1 && (if (side == 0) EFK[f] else ETK[f]) != 0) {
        val u = if (side == 0) EF[f] else ET[f]
        val half = min(nodes[u].span, W[u]) / 2
        val own = xs[v] + if (side == 0) ETD[e] else EFD[e]
        at = max(xs[u] - half, min(xs[u] + half, own))
    }
    return max(-span / 2, min(span / 2, at - xs[v]))
}

/** Whether u is a dummy on an empty rank, which edges are followed through; the stop test of follow(). */
private fun passedThrough(empty: IntArray?, KIND: IntArray, RANK: IntArray, u: Int): Boolean =
    empty != null && KIND[u] == 1 && empty[RANK[u]] != 0

/** How far the k-th head end lies right of its tail end: shifting the tail's block by it, or the head's block by
 *  its negative, lines the two up. */
private fun offsetAt(xs: DoubleArray, b: List<Int>, db: List<Double>, a: List<Int>, da: List<Double>, k: Int): Double =
    (xs[b[k]] + db[k]) - (xs[a[k]] + da[k])

/** Joins the blocks of x and y: the smaller block's members move into the larger one. Nothing happens when they
 *  are one block already. */
private fun joinBlocks(block: IntArray, members: MutableList<List<Int>>, x: Int, y: Int) {
    val bx = block[x]
    val by = block[y]
    if (bx == by) return
    val keep = if (members[bx].size >= members[by].size) bx else by
    val gone = if (keep == bx) by else bx
    for (m in members[gone]) block[m] = keep
    members[keep] = members[keep] + members[gone]
    members[gone] = emptyList()
}

/** Orders queued pairs by the size of their offset, the smaller first; equal sizes go by index. */
private fun byOffset(off: (Int) -> Double, x: Int, y: Int): Int {
    val d = abs(off(x)) - abs(off(y))
    return cmp(if (d != 0.0 && !d.isNaN()) d else (x - y).toDouble())
}

/** Whether every member of block id can move by shift and still keep gap(m) + gap(n) from the layer neighbour n
 *  it moves toward. Neighbours in the same block move along and are not checked. */
private fun canShift(
    members: List<List<Int>>,
    layerStart: IntArray,
    RANK: IntArray,
    pos: IntArray,
    block: IntArray,
    order: IntArray,
    xs: DoubleArray,
    gap: (Int) -> Double,
    id: Int,
    shift: Double,
): Boolean {
    for (m in members[id]) {
        val s = layerStart[RANK[m]]
        val t = layerStart[RANK[m] + 1]
        val p = s + pos[m]
        val x = xs[m] + shift
        if (shift < 0 && p > s) {
            val n = order[p - 1]
            // A hair of slack keeps rounding from refusing a shift that ends right at the gap.
            if (block[n] != id && x - xs[n] < gap(m) + gap(n) - 1e-9) return false
        }
        if (shift > 0 && p + 1 < t) {
            val n = order[p + 1]
            if (block[n] != id && xs[n] - x < gap(m) + gap(n) - 1e-9) return false
        }
    }
    return true
}

/** Marks the inner ranks that hold only kind-1 nodes; null when there are none. */
private fun emptyRanks(g: Graph): IntArray? {
    val maxRank = g.maxRank
    val empty = IntArray(maxRank + 1)
    var any = false
    // The first and last ranks are never marked.
    for (r in 1 until maxRank) {
        // A rank with no nodes does not count as holding only kind-1 nodes.
        var only = g.layerStart[r + 1] > g.layerStart[r]
        var i = g.layerStart[r]
        while (only && i < g.layerStart[r + 1]) {
            if (g.KIND[g.order[i]] != 1) only = false
            i++
        }
        if (only) { empty[r] = 1; any = true }
    }
    return if (any) empty else null
}

// ══════════════════════════════════════════════════════════════════════════════
// Crossing reduction
//
// Barycentric sweeps (at most 24, stopping after 4 without improvement), then,
// on small graphs, adjacent transpositions. Keeps the permutation with the
// fewest crossings; ties go to the order with fewer real nodes out of index
// order.
// ══════════════════════════════════════════════════════════════════════════════

private fun reduceCrossings(
    g: Graph,
    nodes: List<LNode>,
): IntArray {
    val n = g.n
    val real = g.real
    val maxRank = g.maxRank
    val W = g.W
    val EF = g.EF
    val ET = g.ET
    val EFD = g.EFD
    val ETD = g.ETD
    val succStart = g.succStart
    val succE = g.succE
    val predStart = g.predStart
    val predE = g.predE
    val layerStart = g.layerStart
    val order = g.order
    val pos = g.pos
    val offsets = g.offsets
    val fixed = g.fixed
    val GRP = g.GRP
    val groupParent = g.groupParent

    var width = 0
    for (r in 0..maxRank) width = maxOf(width, layerStart[r + 1] - layerStart[r])
    // When no rank holds two nodes, no edges can cross, so both counts are zero.
    if (width < 2) {
        return intArrayOf(0, 0)
    }

    // With offsets, edges are counted by port place rather than by node slot.
    val place = if (offsets) IntArray(EF.size) else null

    // placeIn: each incoming edge's port index at its target; places: the
    // number of distinct ports per node.
    val placeIn = IntArray(if (place != null) EF.size else 0)
    val places = IntArray(if (place != null) n else 0)
    val leaving = if (place != null) succE.copyOf() else succE
    // Nodes whose outgoing edges form an offset run; their targets are only
    // sorted among edges leaving at the same offset.
    val mixed = IntArray(if (place != null) n else 0)
    if (place != null) {
        val arriving = predE.copyOf()
        for (v in 0 until n) {
            // Every node has at least one port. Nodes without an offset run keep all incoming
            // edges at port 0.
            places[v] = 1
            if (sortIfSpread(arriving, predStart[v], predStart[v + 1], ETD)) {
                for (k in predStart[v] + 1 until predStart[v + 1]) {
                    // Consecutive incoming edges with equal target offsets share a port. For
                    // offsets 0, 0, 5 this gives places 2 and port indices 0, 0, 1.
                    val shared = ETD[arriving[k]] == ETD[arriving[k - 1]]
                    if (!shared) places[v]++
                    placeIn[arriving[k]] = places[v] - 1
                }
            }
            if (sortIfSpread(leaving, succStart[v], succStart[v + 1], EFD)) mixed[v] = 1
        }
    }

    var wbit = 1
    // Ports per rank are at most one per node plus one per incoming edge, so width + EF.size
    // bounds the slots.
    val westSize = if (place != null) width + EF.size else width
    while (wbit < westSize) wbit = wbit shl 1
    val tree = IntArray(2 * wbit)
    val targets = IntArray(EF.size)

    fun count(): Int {
        var cr = 0
        for (r in 0 until maxRank) {
            // Claim this rank's places from its north side; one slot per
            // connection point.
            val sw = if (place != null) {
                var base = 0
                for (i in layerStart[r + 1] until layerStart[r + 2]) {
                    val w = order[i]
                    // A rank's slot numbers run across its nodes in order: the node's first slot
                    // plus the edge's port index.
                    for (k in predStart[w] until predStart[w + 1]) place[predE[k]] = base + placeIn[predE[k]]
                    base += places[w]
                }
                base
            } else {
                layerStart[r + 2] - layerStart[r + 1]
            }
            // With fewer than two south slots, no two edges can cross.
            if (sw < 2) continue
            var ct = 0
            for (i in layerStart[r] until layerStart[r + 1]) {
                val u = order[i]
                val k0 = succStart[u]
                val k1 = succStart[u + 1]
                val t0 = ct
                // Targets are gathered in source order, so an inversion between two runs is one
                // crossing.
                for (k in k0 until k1) targets[ct++] = if (place != null) place[leaving[k]] else pos[ET[succE[k]]]
                val d = ct - t0
                // Sorting each node's own targets ascending keeps edges that share a source from
                // counting as crossings.
                if (d < 2) continue
                if (place != null && mixed[u] != 0) {
                    // Sort only among edges leaving at the same offset.
                    for (a in t0 + 1 until ct) {
                        val t = targets[a]
                        val dd = EFD[leaving[k0 + a - t0]]
                        var b = a - 1
                        while (b >= t0 && EFD[leaving[k0 + b - t0]] == dd && targets[b] > t) {
                            targets[b + 1] = targets[b]
                            b--
                        }
                        targets[b + 1] = t
                    }
                } else if (d > 12) {
                    // A big fan: sort the run in place.
                    targets.sort(t0, ct)
                } else {
                    // Insertion sort for short runs.
                    for (a in t0 + 1 until ct) {
                        val t = targets[a]
                        var b = a - 1
                        while (b >= t0 && targets[b] > t) {
                            targets[b + 1] = targets[b]
                            b--
                        }
                        targets[b + 1] = t
                    }
                }
            }
            if (ct < 2) continue
            var sz = 1
            // sz is the smallest power of two at least sw; for sw = 5, sz = 8.
            while (sz < sw) sz = sz shl 1
            // fill re-zeroes only this layer's slots: the tree is reused, and
            // one rank's marks must not leak into the next.
            tree.fill(0, 0, 2 * sz)
            // Each endpoint counts the earlier ones already in the tree to its
            // right: one crossing each.
            for (k in 0 until ct) {
                var i = targets[k] + sz
                tree[i]++
                while (i > 1) {
                    // An even index is a left child, so its right sibling holds earlier endpoints
                    // with larger targets. With targets 2 then 0, inserting 0 adds 1.
                    if ((i and 1) == 0) cr += tree[i + 1]
                    i = i shr 1
                    tree[i]++
                }
            }
        }
        return cr
    }

    // Crossings of the incoming order; always returned as the second element.
    val declared = count()

    val bary = DoubleArray(n)
    val moving = IntArray(width)
    val spare = IntArray(width)

    // Distance from the root in the group forest.
    val groups = groupParent?.size ?: 0
    val depth = IntArray(groups)
    for (gr in 0 until groups) {
        var p = gr
        // Depth counts the group itself, so a root group has depth 1.
        while (p >= 0) {
            depth[gr]++
            p = groupParent!![p]
        }
    }

    val groupSum = DoubleArray(groups)
    val groupCount = IntArray(groups)
    val groupFirst = IntArray(groups)

    val arrange = { r: Int, at: DoubleArray ->
        arrangeGrouped(GRP, groupParent, layerStart, order, groupSum, groupCount, groupFirst, pos, n, depth, r, at)
    }

    // Seed the group arrangement with each node's current slot.
    if (GRP != null) {
        val zero = DoubleArray(n)
        for (r in 0..maxRank) {
            for (i in layerStart[r] until layerStart[r + 1]) zero[order[i]] = (i - layerStart[r]).toDouble()
            arrange(r, zero)
        }
    }

    // Arranging groups can reorder ranks, so the count is taken again.
    var best = if (GRP != null) count() else declared
    val bestOrder: IntArray
    if (best == 0) {
        // Nothing to improve; the incoming order stays.
        return intArrayOf(0, declared)
    } else {
        bestOrder = order.copyOf()
    }
    // Sweeps must beat both the incoming and the group-seeded counts.
    val startCount = minOf(best, declared)

    // One sweep in the given direction.
    val sweep = { down: Boolean, eastFirst: Boolean ->
        sweepLayers(
            predStart, succStart, predE, succE, EF, ET, EFD, ETD, maxRank, fixed, layerStart, order,
            real, nodes, bary, moving, GRP, pos, offsets, W, arrange, spare, down, eastFirst,
        )
    }

    // Inversions among real nodes' indices within each rank; breaks ties
    // between equal crossing counts.
    val outOfOrder = {
        var o = 0
        for (r in 0..maxRank) {
            for (i in layerStart[r] until layerStart[r + 1]) {
                val v = order[i]
                if (v < real) {
                    for (j in i + 1 until layerStart[r + 1]) if (order[j] < v) o++
                }
            }
        }
        o
    }

    // Pull every layer's position slots into line with its order.
    val settlePositions = {
        for (r in 0..maxRank) {
            for (i in layerStart[r] until layerStart[r + 1]) pos[order[i]] = i - layerStart[r]
        }
    }

    val pinOf = { v: Int -> pinOfNode(real, nodes, v) }
    val coord = { e: Int, up: Boolean -> edgeEnd(EF, ET, offsets, W, pos, EFD, ETD, e, up) }
    val between = { a: Int, b: Int -> pairCrossings(predStart, coord, predE, succStart, succE, a, b) }

    // Adjacent transpositions until no swap pays, at most 8 passes. Only
    // nodes with the same pin and the same group may swap.
    val transpose = {
        var passes = 0
        var improved = true
        while (improved && passes < 8) {
            improved = false
            for (r in 0..maxRank) {
                if (fixed[r] != 0) continue
                val s = layerStart[r]
                var i = s
                while (i + 1 < layerStart[r + 1]) {
                    val a = order[i]
                    val b = order[i + 1]
                    if (pinOf(a) != pinOf(b)) {
                        i++
                        continue
                    }
                    if (GRP != null && GRP[a] != GRP[b]) {
                        i++
                        continue
                    }
                    // Swap when that lowers the crossings between the pair.
                    if (between(b, a) < between(a, b)) {
                        order[i] = b
                        // Fix the slots now: the next pair shares a node with this one.
                        order[i + 1] = a
                        // The next pair is compared through pos, so slots change with the swap.
                        pos[b] = i - s
                        pos[a] = i + 1 - s
                        improved = true
                    }
                    i++
                }
            }
            passes++
        }
    }

    val initial = order.copyOf()
    // Transpositions, the second attempt and the tie-break run only on graphs of at most 600
    // nodes.
    val small = n <= 600
    var chosen = bestOrder
    var chosenOut = Int.MAX_VALUE

    for (attempt in 0 until if (small) 2 else 1) {
        // A second attempt restarts from the initial order with the sweep
        // directions flipped.
        if (attempt > 0) {
            for (i in initial.indices) order[i] = initial[i]
            settlePositions()
        }
        var found = startCount
        val foundOrder = initial.copyOf()
        var i = 0
        var stale = 0
        while (stale < 4 && i < MAX_SWEEPS) {
            // Direction alternates each sweep and attempt 1 starts the other way. eastFirst
            // switches every two sweeps: false, false, true, true.
            sweep(((i + attempt) % 2) == 0, ((i % 4) >= 2))
            val c = count()
            if (c < found) {
                found = c
                for (j in order.indices) foundOrder[j] = order[j]
                stale = 0
                if (c == 0) break
            }
            // stale counts sweeps since the last improvement, including the improving one.
            stale++
            i++
        }
        // Restore the best order the sweeps found.
        for (j in order.indices) order[j] = foundOrder[j]
        // Polish with adjacent transpositions; keep them only if the count drops.
        if (small && found > 0) {
            // Transpositions read pos, so slots must match the restored order first.
            settlePositions()
            transpose()
            val c = count()
            if (c < found) {
                found = c
                for (j in order.indices) foundOrder[j] = order[j]
            }
        }
        val out = if (small) outOfOrder() else 0
        // The first attempt is always taken. A later one wins on fewer crossings, or on a tie with
        // fewer nodes out of order.
        if (attempt == 0 || found < best || (found == best && out < chosenOut)) {
            best = found
            // foundOrder is new for each attempt, so the next attempt cannot overwrite the chosen
            // order.
            chosen = foundOrder
            chosenOut = out
        }
    }
    chosen.copyInto(order)
    settlePositions()
    // bestOrder keeps the chosen order so a rejected mirror can be undone.
    chosen.copyInto(bestOrder)
    if (GRP != null) best = count()
    if (!small) return intArrayOf(best, declared)

    // Pinned nodes rule out mirroring. Otherwise try mirroring every rank.
    for (i in 0 until real) if (nodes[i].pin != 0) return intArrayOf(best, declared)
    // Both end ranks must be free to reverse. With chosenOut at zero, a mirror cannot have fewer
    // nodes out of order.
    if (chosenOut != 0 && fixed[0] == 0 && fixed[maxRank] == 0) {
        for (r in 0..maxRank) order.reverse(layerStart[r], layerStart[r + 1])
        settlePositions()
        // Keep the mirror only if it crosses no more and has fewer nodes out
        // of order.
        if (count() > best || outOfOrder() >= chosenOut) {
            bestOrder.copyInto(order)
            settlePositions()
        }
    }

    return intArrayOf(best, declared)
}

// Half a node's width plus half the separation for its kind.
private fun halfRoom(g: Graph, opt: LayeredOptions, v: Int): Double =
    g.W[v] / 2 + (if (g.KIND[v] == 0) opt.nodeSep else opt.edgeSep) / 2

// Horizontal coordinate assignment in the manner of Brandes–Köpf: four alignments (up/down ×
// left/right) are compacted separately, and each node takes the mean of its two median candidates.
private fun position(g: Graph, opt: LayeredOptions): DoubleArray {
    val n = g.n
    val maxRank = g.maxRank
    val W = g.W
    val KIND = g.KIND
    val EF = g.EF
    val ET = g.ET
    val EFD = g.EFD
    val ETD = g.ETD
    val succStart = g.succStart
    val succE = g.succE
    val predStart = g.predStart
    val predE = g.predE
    val layerStart = g.layerStart
    val order = g.order
    val pos = g.pos
    val E = EF.size
    val half = DoubleArray(n) { halfRoom(g, opt, it) }

    // Sort each node's out-edges by the position of their target and its in-edges by the
    // position of their source
    val key = IntArray(E)
    for (e in 0 until E) key[e] = pos[ET[e]]
    for (v in 0 until n) {
        if (succStart[v + 1] - succStart[v] > 1) {
            sortRange(succE, succStart[v], succStart[v + 1], key)
        }
    }
    for (e in 0 until E) key[e] = pos[EF[e]]
    for (v in 0 until n) {
        if (predStart[v + 1] - predStart[v] > 1) {
            sortRange(predE, predStart[v], predStart[v + 1], key)
        }
    }

    // Marking type-1 conflicts (Brandes–Köpf): an edge into layer r whose upper end lies outside
    // the span between two consecutive inner segments (dummy to dummy) is marked, unless it is
    // itself an inner segment.
    val conflict = IntArray(E)
    // Layer 0 has no layer above, so it is skipped.
    for (r in 1..maxRank) {
        val width = layerStart[r] - layerStart[r - 1] // size of the layer above
        var k0 = 0
        var l = layerStart[r]
        var l0 = l
        val end = layerStart[r + 1]
        while (l < end) {
            val w = order[l]
            // The first in-edge is read only for dummies, so every dummy needs at least one
            // in-edge.
            val u = if (isDummy(KIND[w]) && isDummy(KIND[EF[predE[predStart[w]]]])) {
                EF[predE[predStart[w]]]
            } else {
                -1
            }
            // With no inner segment, the span reaches past the last position of the layer above.
            val k1 = if (u >= 0) pos[u] else width
            // A span closes at each inner segment and at the end of the layer, so every edge is
            // checked once.
            if (u >= 0 || l == end - 1) {
                for (i in l0..l) {
                    val wi = order[i]
                    val wDummy = isDummy(KIND[wi])
                    for (j in predStart[wi] until predStart[wi + 1]) {
                        val up = pos[EF[predE[j]]]
                        if (up < k0 || k1 < up) {
                            // Outside the span: conflict, unless both ends are dummies
                            if (!wDummy || !isDummy(KIND[EF[predE[j]]])) conflict[predE[j]] = 1
                        }
                    }
                }
                l0 = l + 1
                k0 = k1
            }
            l++
        }
    }

    val res = ArrayList<DoubleArray>(4)
    val root = IntArray(n)
    val align = IntArray(n)
    val shift = DoubleArray(n)
    // The edge arrays can hold n entries, because a layer of k nodes adds k - 1 edges, so m < n.
    val eFrom = IntArray(n)
    val eTo = IntArray(n)
    val eW = DoubleArray(n)
    val indeg = IntArray(n)
    val outStart = IntArray(n + 1)
    val outE = IntArray(n) // for grouping block-graph edges
    val fill = IntArray(n)
    val topo = IntArray(n)
    val x = DoubleArray(n)
    // Modes 0 and 1 sweep up, 2 and 3 down; odd modes lean right.
    for (mode in 0 until 4) {
        val up = mode < 2 // vertical direction
        val right = mode and 1 == 1 // horizontal direction
        val starts = if (up) predStart else succStart
        val edges = if (up) predE else succE
        val other = if (up) EF else ET // vertex at the other end of an edge
        val mine = if (up) ETD else EFD // this end's shift from the vertex centre
        val theirs = if (up) EFD else ETD // the same on the other end
        for (v in 0 until n) {
            root[v] = v
            align[v] = v
            shift[v] = 0.0
            indeg[v] = 0
            outStart[v + 1] = 0
            x[v] = 0.0
        }
        // Vertical alignment: each node is aligned with its median neighbour(s) in the adjacent
        // layer, unless the edge is marked or the alignment would cross an earlier one
        for (s in 0..maxRank) {
            val r = if (up) s else maxRank - s
            val end = layerStart[r + 1]
            val adjacent = if (up) r - 1 else r + 1
            val adjLast = if (adjacent in 0..maxRank) {
                layerStart[adjacent + 1] - layerStart[adjacent] - 1
            } else {
                0
            }
            var prevIdx = -1
            var l = if (right) end - 1 else layerStart[r]
            while (if (right) l >= layerStart[r] else l < end) {
                val v = order[l]
                val d = starts[v + 1] - starts[v]
                if (d != 0) {
                    // With degree 4 the medians are the 2nd and 3rd sorted edges; with degree 3 lo
                    // == hi, both the 2nd.
                    val lo = starts[v] + (d - 1) / 2
                    val hi = starts[v] + d / 2
                    for (j in 0 until 2) {
                        if (j == 1 && lo == hi) break
                        // Left-leaning modes try the lower median first, right-leaning ones the
                        // upper.
                        val e = edges[if ((j == 0) != right) lo else hi]
                        val u = other[e]
                        // Positions are mirrored in right-leaning modes so that the prevIdx < idx
                        // test still runs in sweep order.
                        val idx = if (right) adjLast - pos[u] else pos[u]
                        // A node joins at most one block (align[v] == v), and only if its median
                        // lies strictly past the last one taken in this layer, so blocks never
                        // cross.
                        if (align[v] == v && prevIdx < idx && conflict[e] == 0) {
                            align[u] = v
                            root[v] = root[u]
                            // Closing the cycle: the root's align chain runs through the block and
                            // ends back at the root.
                            align[v] = root[v]
                            shift[v] = shift[u] + theirs[e] - mine[e]
                            prevIdx = idx
                        }
                    }
                }
                if (right) l-- else l++
            }
        }
        // Block graph: one edge between the roots of each pair of neighbouring nodes in a layer,
        // weighted with their separation corrected by their shifts
        var m = 0
        for (r in 0..maxRank) {
            val lo = layerStart[r]
            val hi = layerStart[r + 1]
            var l0 = lo + 1
            while (l0 < hi) {
                // Right-leaning modes swap the pair, so block edges point from right to left.
                val vl = if (right) order[l0] else order[l0 - 1]
                val vr = if (right) order[l0 - 1] else order[l0]
                val gap = half[vl] + half[vr]
                eFrom[m] = root[vl]
                eTo[m] = root[vr]
                // Shifts are subtracted on the mirrored side, since those coordinates are negated
                // at the end.
                eW[m] = if (right) gap - shift[vl] + shift[vr] else gap + shift[vl] - shift[vr]
                indeg[root[vr]]++
                outStart[root[vl] + 1]++
                m++
                l0++
            }
        }
        // Counts stored at v + 1 become start offsets; outStart[0] stays 0.
        for (v in 0 until n) outStart[v + 1] += outStart[v]
        for (v in 0 until n) fill[v] = outStart[v]
        for (i in 0 until m) {
            val u = eFrom[i]
            outE[fill[u]++] = i
        }
        // x = longest path from the sources in the block graph
        var sources = 0
        // Only roots are block-graph vertices; the queue starts from those with no left neighbour.
        for (v in 0 until n) if (root[v] == v && indeg[v] == 0) topo[sources++] = v
        var head = 0
        while (head < sources) {
            val u = topo[head++]
            for (i in outStart[u] until outStart[u + 1]) {
                val e = outE[i]
                val v = eTo[e]
                if (x[u] + eW[e] > x[v]) x[v] = x[u] + eW[e]
                if (--indeg[v] == 0) topo[sources++] = v
            }
        }
        // Reverse topological pass: each block moves up to its nearest successor constraint
        for (i in sources - 1 downTo 0) {
            val v = topo[i]
            var nxt = Double.POSITIVE_INFINITY
            for (j in outStart[v] until outStart[v + 1]) {
                val e = outE[j]
                val candidate = x[eTo[e]] - eW[e]
                if (candidate < nxt) nxt = candidate
            }
            // Blocks with no successor constraint stay put; the others only move right, towards
            // the nearest constraint.
            if (nxt != Double.POSITIVE_INFINITY && nxt > x[v]) x[v] = nxt
        }
        // Right-leaning layouts were computed mirrored, so they are negated
        val r = DoubleArray(n)
        for (v in 0 until n) r[v] = (if (right) -x[root[v]] else x[root[v]]) + shift[v]
        res.add(r)
    }
    // Combining: the narrowest of the four layouts is the reference; the left-leaning ones are
    // shifted to its left edge, the right-leaning ones to its right edge; then the position of
    // each vertex is the mean of its two median values
    var least = 0
    var leastWidth = Double.POSITIVE_INFINITY
    val mins = DoubleArray(4)
    val maxs = DoubleArray(4)
    for (mode in 0 until 4) {
        var lo = Double.POSITIVE_INFINITY
        var hi = Double.NEGATIVE_INFINITY
        val xs = res[mode]
        for (v in 0 until n) {
            val h = W[v] / 2
            if (xs[v] - h < lo) lo = xs[v] - h
            if (xs[v] + h > hi) hi = xs[v] + h
        }
        mins[mode] = lo
        maxs[mode] = hi
        if (hi - lo < leastWidth) {
            leastWidth = hi - lo
            least = mode
        }
    }
    for (mode in 0..3) {
        // Even (left-leaning) modes are aligned on their minimum, odd ones on their maximum.
        val d = if (mode and 1 == 0) mins[least] - mins[mode] else maxs[least] - maxs[mode]
        if (d != 0.0) for (v in 0 until n) res[mode][v] += d
    }
    val r = DoubleArray(n)
    for (v in 0 until n) {
        val vals = doubleArrayOf(res[0][v], res[1][v], res[2][v], res[3][v])
        vals.sort()
        // Mean of the two middle values of the four candidates.
        r[v] = (vals[1] + vals[2]) / 2
    }
    return r
}

private fun sortByBaryLess(bary: DoubleArray, right: Boolean, pos: IntArray, a: Int, b: Int): Boolean {
    // Equal barycentres keep their current order, reversed when sweeping right.
    return bary[a] < bary[b] || (bary[a] == bary[b] && if (right) pos[a] > pos[b] else pos[a] < pos[b])
}

private fun layeredCompareSpan(span: IntArray, a: Int, b: Int): Int {
    // Larger span first; ties go by ascending index.
    return if (span[b] - span[a] != 0) span[b] - span[a] else a - b
}

/**
 * A root counts as depth 1; the walk stops at a negative parent.
 */
private fun layeredDepth(parent: IntArray, grIn: Int): Int {
    var gr = grIn
    var d = 0
    while (gr >= 0) {
        d++
        gr = parent[gr]
    }
    return d
}

private fun layeredLca(depth: (Int) -> Int, parent: IntArray, xIn: Int, yIn: Int): Int {
    var x = xIn
    var y = yIn
    var dx = depth(x)
    var dy = depth(y)
    while (dx > dy) {
        x = parent[x]
        dx--
    }
    while (dy > dx) {
        y = parent[y]
        dy--
    }
    while (x != y) {
        x = parent[x]
        y = parent[y]
    }
    return x
}

private fun sortLayerByKey(layerStart: IntArray, order: IntArray, r: Int, key: (Int) -> Double): Boolean {
    val s = layerStart[r]
    val l = layerStart[r + 1] - s
    if (l < 2) return false
    // A NaN key would break the comparator's total order, so such a layer is left unsorted
    for (i in 0 until l) if (key(order[s + i]).isNaN()) return false
    val a = order.copyOfRange(s, s + l).toMutableList()
    val ai = HashMap<Int, Int>()
    for (i in 0 until l) ai[a[i]] = i
    a.sortWith { p, q ->
        val c = key(p) - key(q)
        // Equal keys fall back to the index before sorting, which gives a stable order.
        cmp(if (c != 0.0 && !c.isNaN()) c else (ai[p]!! - ai[q]!!).toDouble())
    }
    for (i in 0 until l) order[s + i] = a[i]
    return true
}

private fun keyAt(KEY: DoubleArray, v: Int) = KEY[v]

private fun pinOfNode(real: Int, nodes: List<LNode>, v: Int) =
    if (v < real) nodes[v].pin else 0

private fun comparePins(pinOf: (Int) -> Int, index: HashMap<Int, Int>, a: Int, b: Int) =
    if (pinOf(a) - pinOf(b) != 0) pinOf(a) - pinOf(b) else index[a]!! - index[b]!!

private fun hintOf(real: Int, nodes: List<LNode>, v: Int) =
    if (v < real && (nodes[v].kind == 3 || nodes[v].kind == 4)) nodes[v].hint else Double.NaN

private fun layerHasOnly(layerStart: IntArray, KIND: IntArray, order: IntArray, r: Int, kind: Int): Boolean {
    var has = false
    for (l in layerStart[r] until layerStart[r + 1]) {
        val k = KIND[order[l]]
        // Kind-1 nodes are ignored; the layer must hold at least one node of the kind, so an empty
        // layer gives false.
        if (k == kind) has = true else if (k != 1) return false
    }
    return has
}

private fun rankSpacing(
    startRanks: Int,
    maxRank: Ref.IntRef,
    endRanks: Int,
    opt: LayeredOptions,
    step: Ref.IntRef,
    r: Int,
) = (if (r < startRanks || r >= maxRank.element - endRanks) opt.portSep else opt.rankSep) / step.element

/**
 * A quarter of the band height, only for kind-1 nodes in a rank with between set and tracks not
 * enabled.
 */
private fun bandGap(
    KIND: IntArray,
    between: IntArray,
    RANK: IntArray,
    opt: LayeredOptions,
    bandBottom: DoubleArray,
    bandTop: DoubleArray,
    d: Int,
) = if (KIND[d] == 1 && between[RANK[d]] != 0 && opt.tracks != true) (bandBottom[RANK[d]] - bandTop[RANK[d]]) / 4 else 0.0

// Vertical position of a track inside the gap below a band: tracks are centred in the gap and
// spaced by at most mostPitch, keeping the margin to both sides.
private fun trackY(
    pieces: Pieces?,
    bandBottom: DoubleArray,
    bandTop: DoubleArray,
    below: IntArray,
    opt: LayeredOptions,
    trackCount: IntArray,
    mostPitch: Double,
    margin: Double,
    piece: Int,
    onTrack: Int,
) = run {
    val r = pieces!!.rank[piece]
    val hi = bandBottom[r]
    val lo = bandTop[below[r]]
    val n = if (opt.tracks == true) trackCount[r] else pieces.levels[piece]
    // E.g. hi 100, lo 160, margin 10, n 3, mostPitch 40: pitch min(40, 20) = 20, tracks at 110,
    // 130, 150.
    val p = if (n > 1) min(mostPitch, (lo - hi - 2 * margin) / (n - 1)) else 0.0
    (hi + lo) / 2 + (onTrack - (n - 1) / 2.0) * p
}

private fun compareSides(pos: IntArray, other: IntArray, a: Int, b: Int): Int {
    return if (pos[other[a]] - pos[other[b]] != 0) pos[other[a]] - pos[other[b]] else a - b
}

private fun sideRoom(
    room: MutableList<Double>,
    ids: List<Int>,
    kinds: IntArray,
    share: (Boolean, Boolean) -> Double,
): Double {
    var sum = 0.0
    // The first id has no predecessor and adds nothing to the sum.
    setAt(room, 0, 0.0)
    for (i in 1 until ids.size) {
        val same = kinds[ids[i]] == kinds[ids[i - 1]]
        setAt(room, i, share(same && kinds[ids[i]] == 1, same))
        sum += room[i]
    }
    return sum
}

private fun shareFull(@Suppress("UNUSED_PARAMETER") z1: Boolean, @Suppress("UNUSED_PARAMETER") z2: Boolean) = 1.0
/**
 * Only two neighbouring kind-1 nodes share half a unit.
 */
private fun shareHalfLeaves(leaves: Boolean, @Suppress("UNUSED_PARAMETER") z: Boolean) = if (leaves) 0.5 else 1.0
/**
 * Neighbours of the same kind take no room.
 */
private fun shareSameGap(@Suppress("UNUSED_PARAMETER") z: Boolean, same: Boolean) = if (same) 0.0 else 1.0

private fun isFixedLabel(KIND: IntArray, empty: IntArray?, RANK: IntArray, v: Int): Boolean {
    // && binds tighter than ||: kind 2 is always fixed, kind 1 only where the rank is not marked
    // empty.
    return KIND[v] == 2 || KIND[v] == 1 && (empty == null || empty[RANK[v]] != 1)
}

private fun labelPoint(
    EF: IntArray,
    ET: IntArray,
    xs: DoubleArray,
    EFD: DoubleArray,
    ETD: DoubleArray,
    real: Int,
    nodes: List<LNode>,
    free: Array<IntArray>,
    e: Int,
    side: Int,
): DoubleArray {
    val u = if (side == 0) EF[e] else ET[e]
    val x = xs[u] + if (side == 0) EFD[e] else ETD[e]
    // Only real kind-0 nodes carry a vertical offset, taken from the opposite side's free table.
    return doubleArrayOf(x, if (u < real && nodes[u].kind == 0) free[1 - side][u].toDouble() else 0.0)
}

/**
 * E.g. widths 20 and 10, other of kind 0, nodeSep 30, sep 10: 10 + 5 + 15 + 5 = 35.
 */
private fun gapBetween(
    W: DoubleArray,
    v: Int,
    KIND: IntArray,
    opt: LayeredOptions,
    sep: Double,
    other: Int,
) = W[other] / 2 + W[v] / 2 +
    (if (KIND[other] == 0) opt.nodeSep / 2 + sep / 2 else if (KIND[other] == KIND[v]) sep else sep / 2)

/**
 * Samples the track of connection [k] into [out] as 17 (x, y) pairs: x eases from `from[k]` to `to[k]`,
 * y follows a cubic curve of height [h] whose bulge is set by [ease].
 */
private fun trackCurve(to: List<Double>, from: List<Double>, k: Int, h: Double, out: DoubleArray) {
    val c = ease(to[k] - from[k], h)
    for (i in 0..SAMPLES) {
        val t = i.toDouble() / SAMPLES
        val u = 1 - t
        // Smoothstep easing, so x leaves and arrives flat; out needs at least 34 entries.
        out[2 * i] = from[k] + (to[k] - from[k]) * t * t * (3 - 2 * t)
        // Bernstein weights with control heights 0, c·h, (1-c)·h and h; at t = 0.5 the point is
        // always the x midpoint at height h/2, whatever c is.
        out[2 * i + 1] = h * (3 * c * t * u * u + 3 * (1 - c) * t * t * u + t * t * t)
    }
}

/** Whether any sampled point of [points] lies closer than [limit] to the polyline [line]. */
private fun trackReaches(points: DoubleArray, line: DoubleArray, limit: Double): Boolean {
    // The squared test is a cheap prefilter with a hair of slack, so points right at the limit
    // still reach the exact hypot check.
    val bound = limit * limit * 1.000000001
    for (i in 0..SAMPLES) {
        val px = points[2 * i]
        val py = points[2 * i + 1]
        for (j in 0 until SAMPLES) {
            val dx = line[2 * j + 2] - line[2 * j]
            val dy = line[2 * j + 3] - line[2 * j + 1]
            val along = (px - line[2 * j]) * dx + (py - line[2 * j + 1]) * dy
            val len2 = dx * dx + dy * dy
            // a zero-length segment projects onto its start
            val t = max(0.0, min(1.0, along / (if (len2 != 0.0 && !len2.isNaN()) len2 else 1.0)))
            val ex = px - line[2 * j] - t * dx
            val ey = py - line[2 * j + 1] - t * dy
            if (ex * ex + ey * ey < bound) {
                if (jsHypot(ex, ey) < limit) {
                    return true
                }
            }
        }
    }
    return false
}

/** Whether the tracks of connections [a] and [b] come closer than [limit] to each other. */
private fun tracksClash(
    sample: (Int, Double, DoubleArray) -> Unit, lineA: DoubleArray, lineB: DoubleArray,
    reaches: (DoubleArray, DoubleArray, Double) -> Boolean, a: Int, b: Int, height: Double, limit: Double,
): Boolean {
    // The track height is 24 below the full height but never under half of it: 30 gives 15, 100
    // gives 76.
    val h = max(height / 2, height - 24.0)
    sample(a, h, lineA)
    sample(b, h, lineB)
    // Both directions are tested because only the sample points of one track are measured against
    // the segments of the other.
    return reaches(lineA, lineB, limit) || reaches(lineB, lineA, limit)
}

/**
 * Gives every piece its track, -1 for none, and every gap its number of tracks. Without [curved] (orthogonal
 * routing) every piece that runs sideways gets a track; pieces of one gap whose runs overlap get different ones,
 * stacked so that no run crosses the upright part of another where the ends allow it. With [curved] only the wide
 * pieces get tracks; a narrower piece that has to pass under such a track gets a bend at the level below it (its
 * track is that level + 1), and a gap without tracks gets in [tall] the height at which its curves keep clear of
 * one another. Pieces.levels gets the number of tracks of each piece's gap.
 */
private fun assignTracks(pieces: Pieces, trackCount: IntArray, curved: Boolean, free: DoubleArray, tall: DoubleArray) {
    val count = pieces.from.size
    val from = pieces.from
    val to = pieces.to
    val track = pieces.track
    for (k in 0 until count) setAt(track, k, -1)
    // Pieces binned by gap.
    val gaps = trackCount.size
    val gapStart = IntArray(gaps + 1)
    for (k in 0 until count) gapStart[pieces.rank[k] + 1]++
    for (r in 0 until gaps) gapStart[r + 1] += gapStart[r]
    val byGap = IntArray(count)
    val fill = gapStart.copyOfRange(0, gaps)
    for (k in 0 until count) byGap[fill[pieces.rank[k]]++] = k

    // Stacks the runs of one gap on tracks, track 0 on top; returns the number of tracks used.
    fun stack(runs: List<Int>): Int {
        val m = runs.size
        if (m == 0) return 0
        val lo = DoubleArray(m) { min(from[runs[it]], to[runs[it]]) }
        val hi = DoubleArray(m) { max(from[runs[it]], to[runs[it]]) }
        val inside = { x: Double, j: Int -> x > lo[j] + LEVEL_TOUCH && x < hi[j] - LEVEL_TOUCH }
        val near = Array(m) { ArrayList<Int>() }
        val above = Array(m) { ArrayList<Int>() }
        val below = Array(m) { ArrayList<Int>() }
        val waiting = IntArray(m)
        for (i in 0 until m) for (j in i + 1 until m) {
            // Runs closer than LEVEL_CLEAR cannot share a track.
            if (lo[i] >= hi[j] + LEVEL_CLEAR || lo[j] >= hi[i] + LEVEL_CLEAR) continue
            near[i].add(j); near[j].add(i)
            val a = runs[i]
            val b = runs[j]
            // A piece whose upper end lies inside another's run must pass above that run, and one whose lower end
            // does must pass below it. When both hold the two pieces cross whatever the order, so neither rules.
            val iFirst = inside(from[a], j) || inside(to[b], i)
            val jFirst = inside(from[b], i) || inside(to[a], j)
            if (iFirst && !jFirst) { below[i].add(j); above[j].add(i); waiting[j]++ }
            else if (jFirst && !iFirst) { below[j].add(i); above[i].add(j); waiting[i]++ }
        }
        val t = IntArray(m) { -1 }
        var used = 0
        for (step in 0 until m) {
            // The leftmost run with nothing left to wait for goes next. A cycle leaves none such; then the run
            // waiting for the fewest goes, and the orders it breaks cost a crossing.
            var pick = -1
            for (i in 0 until m) if (t[i] < 0) {
                if (pick < 0 || waiting[i] < waiting[pick] || (waiting[i] == waiting[pick] && lo[i] < lo[pick])) pick = i
            }
            var at = 0
            for (p in above[pick]) if (t[p] >= at) at = t[p] + 1
            while (near[pick].any { t[it] == at }) at++
            t[pick] = at
            if (at + 1 > used) used = at + 1
            for (s in below[pick]) waiting[s]--
        }
        for (i in 0 until m) track[runs[i]] = t[i]
        return used
    }

    // Whether the narrow piece k has to pass under the run of w: its upper end lies at or before the upright that
    // leads down to the run, and its lower end past that upright but not past the far one.
    fun passesUnder(k: Int, w: Int): Boolean {
        val s = if (to[w] > from[w]) 1.0 else -1.0
        val a = s * from[w]
        val b = s * to[w]
        val p = s * from[k]
        val q = s * to[k]
        return p <= a + LEVEL_TOUCH && q > a + LEVEL_TOUCH && q <= b + LEVEL_TOUCH
    }

    val lineA = DoubleArray(2 * (SAMPLES + 1))
    val lineB = DoubleArray(2 * (SAMPLES + 1))
    val sample = { k: Int, h: Double, out: DoubleArray -> trackCurve(to, from, k, h, out) }
    val reaches = { points: DoubleArray, line: DoubleArray, limit: Double -> trackReaches(points, line, limit) }
    val clash = { a: Int, b: Int, h: Double -> tracksClash(sample, lineA, lineB, reaches, a, b, h, LEVEL_CLEAR) }

    // The height at which the curves of one gap keep LEVEL_CLEAR apart, or 0 when the free height does.
    fun clearHeight(curves: List<Int>, h0: Double): Double {
        if (curves.size < 2 || curves.size > MAX_WEIGHED) return 0.0
        var clashing = ArrayList<Int>()
        for (i in curves.indices) for (j in i + 1 until curves.size) {
            val a = curves[i]
            val b = curves[j]
            // Curves that share an end, or nearly do, meet there at any height, and curves whose ends swap sides
            // cross at any height; neither is helped by more room.
            if (abs(from[a] - from[b]) < LEVEL_CLEAR || abs(to[a] - to[b]) < LEVEL_CLEAR) continue
            if ((from[a] - from[b]) * (to[a] - to[b]) < 0) continue
            if (min(from[a], to[a]) >= max(from[b], to[b]) + LEVEL_CLEAR ||
                min(from[b], to[b]) >= max(from[a], to[a]) + LEVEL_CLEAR) continue
            if (clash(a, b, h0)) { clashing.add(a); clashing.add(b) }
        }
        var h = h0
        // More height makes the curves steeper and so further apart; the search stops at MAX_GAP times the
        // free height.
        while (clashing.isNotEmpty() && h < MAX_GAP * h0) {
            h += LEVEL_PITCH
            val still = ArrayList<Int>()
            for (i in 0 until clashing.size step 2) if (clash(clashing[i], clashing[i + 1], h)) {
                still.add(clashing[i]); still.add(clashing[i + 1])
            }
            clashing = still
        }
        return if (h > h0) h else 0.0
    }

    for (r in 0 until gaps) {
        val list = ArrayList<Int>()
        // A piece whose ends are in line runs straight down and needs no track.
        for (i in gapStart[r] until gapStart[r + 1]) if (abs(from[byGap[i]] - to[byGap[i]]) > IN_LINE) list.add(byGap[i])
        if (list.isEmpty()) continue
        val runs = if (curved) list.filter { pieces.wide[it] == 1 } else list
        trackCount[r] = stack(runs)
        if (!curved) continue
        for (k in list) {
            if (pieces.wide[k] == 1) continue
            var level = -1
            for (w in runs) if (passesUnder(k, w)) level = max(level, track[w] + 1)
            if (level >= 0) {
                track[k] = level + 1
                if (level + 1 > trackCount[r]) trackCount[r] = level + 1
            }
        }
        if (trackCount[r] == 0) tall[r] = clearHeight(list, free[r])
    }
    for (k in 0 until count) setAt(pieces.levels, k, trackCount[pieces.rank[k]])
}

/** Orders by [from], then by [to], then by index. */
private fun straightenOrder(from: DoubleArray, to: DoubleArray, a: Int, b: Int): Int {
    val byFrom = from[a] - from[b]
    // A zero or NaN difference falls through to the next key; the index makes the order total.
    val byTo = if (byFrom != 0.0 && !byFrom.isNaN()) byFrom else to[a] - to[b]
    val d = if (byTo != 0.0 && !byTo.isNaN()) byTo else (a - b).toDouble()
    return cmp(d)
}

private fun straightenByPos(g: Graph, a: Int, b: Int): Int = g.pos[a] - g.pos[b]

/** Puts the dummies that a chain has on empty ranks onto the straight line between the chain's points just above
 *  and below them, and marks them in onLine. Dummies sharing a rank keep their order and stay sep apart. */
private fun straighten(
    g: Graph,
    xs: DoubleArray,
    empty: IntArray,
    firstDummy: IntArray,
    spans: IntArray,
    sep: Double,
    onLine: IntArray,
) = lineUp(g, xs, firstDummy, spans, sep, onLine) { z -> empty[g.RANK[z]] != 0 }

/** The same for chains passing ranks that hold edge labels and nothing but dummies: their dummies there join the
 *  line of the chain (together with any dummies already on it), as long as the line keeps sep clear of the label
 *  boxes and of the other dummies of those ranks. */
private fun pastLabels(
    g: Graph,
    xs: DoubleArray,
    firstDummy: IntArray,
    spans: IntArray,
    sep: Double,
    onLine: IntArray,
) {
    val labels = IntArray(g.maxRank + 1)
    var any = false
    // The first and last ranks hold the chain ends, never a passing dummy.
    for (r in 1 until g.maxRank) if (layerHasOnly(g.layerStart, g.KIND, g.order, r, 2)) { labels[r] = 1; any = true }
    if (!any) return
    lineUp(g, xs, firstDummy, spans, sep, onLine) { z -> onLine[z] == 1 || labels[g.RANK[z]] != 0 }
}

/**
 * Moves each run of chain dummies that [movable] picks onto the straight line between the chain points just above
 * and below the run, interpolated by rank, and marks them in [onLine]. A run moves only as a whole and only where
 * every dummy of it keeps its place in its layer with at least [sep] (plus half of both widths) to its neighbours.
 * When two moving runs are in each other's way, the one later in line order gives way. Runs already on their line
 * are left alone.
 */
private fun lineUp(
    g: Graph,
    xs: DoubleArray,
    firstDummy: IntArray,
    spans: IntArray,
    sep: Double,
    onLine: IntArray,
    movable: (Int) -> Boolean,
) {
    val RANK = g.RANK
    val W = g.W
    val EF = g.EF
    val ET = g.ET
    val layerStart = g.layerStart
    val order = g.order
    val pos = g.pos
    val runOf = IntArray(g.n) { -1 }
    val want = DoubleArray(g.n)
    val first = ArrayList<Int>()
    val last = ArrayList<Int>()
    val from = ArrayList<Double>()
    val to = ArrayList<Double>()
    for (ei in firstDummy.indices) {
        val d0 = firstDummy[ei]
        if (d0 < 0) continue
        // An edge's dummies are numbered consecutively down its ranks.
        val end = d0 + spans[ei] - 1
        var z = d0
        while (z < end) {
            if (!movable(z)) { z++; continue }
            var z1 = z
            while (z1 + 1 < end && movable(z1 + 1)) z1++
            // A dummy has just one segment on each side, so these lead to the run's anchors.
            val up = g.predE[g.predStart[z]]
            val down = g.succE[g.succStart[z1]]
            val fx = xs[EF[up]] + g.EFD[up]
            val tx = xs[ET[down]] + g.ETD[down]
            val fr = RANK[EF[up]]
            val tr = RANK[ET[down]]
            var moves = false
            for (d in z..z1) if (onLine[d] == 0) moves = true
            if (moves) {
                val id = first.size
                first.add(z); last.add(z1); from.add(fx); to.add(tx)
                // For example, anchors at x 0 on rank 2 and x 90 on rank 5 put the dummy of rank 3 at 30.
                for (d in z..z1) { runOf[d] = id; want[d] = fx + (tx - fx) * (RANK[d] - fr) / (tr - fr) }
            }
            z = z1 + 1
        }
    }
    val runs = first.size
    if (runs == 0) return
    val fromX = from.toDoubleArray()
    val toX = to.toDoubleArray()
    val byLine = (0 until runs).sortedWith { a, b -> straightenOrder(fromX, toX, a, b) }
    val rankOf = IntArray(runs)
    for ((i, id) in byLine.withIndex()) rankOf[id] = i
    val keep = IntArray(runs) { 1 }
    val at = { v: Int -> if (runOf[v] >= 0 && keep[runOf[v]] != 0) want[v] else xs[v] }
    // The moving dummies per rank, in layer order.
    val onRank = HashMap<Int, MutableList<Int>>()
    for (id in 0 until runs) for (d in first[id]..last[id]) onRank.getOrPut(RANK[d]) { ArrayList() }.add(d)
    for (list in onRank.values) list.sortWith { a, b -> straightenByPos(g, a, b) }
    // Each round drops at least one run, so this ends; a round without a drop leaves every pair clear.
    var changed = true
    while (changed) {
        changed = false
        for (list in onRank.values) for (v in list) {
            if (keep[runOf[v]] == 0) continue
            val s = layerStart[RANK[v]]
            val p = s + pos[v]
            for (q in intArrayOf(p - 1, p + 1)) {
                if (q < s || q >= layerStart[RANK[v] + 1]) continue
                val u = order[q]
                val need = (W[u] + W[v]) / 2 + sep
                val room = if (q < p) at(v) - at(u) else at(u) - at(v)
                if (room >= need - 1e-9) continue
                val other = runOf[u]
                // The run later in line order gives way; a neighbour that does not move cannot.
                val drop = if (other >= 0 && keep[other] != 0 && rankOf[other] > rankOf[runOf[v]]) other else runOf[v]
                keep[drop] = 0
                changed = true
                if (drop == runOf[v]) break
            }
        }
    }
    for (id in 0 until runs) if (keep[id] != 0) for (d in first[id]..last[id]) { xs[d] = want[d]; onLine[d] = 1 }
}

/** Sorts `list[from until to]` by [dx] unless all entries share the same offset; returns whether it sorted. */
private fun sortIfSpread(list: IntArray, from: Int, to: Int, dx: DoubleArray): Boolean {
    for (k in from + 1 until to) {
        if (dx[list[k]] != dx[list[from]]) {
            sortSub(list, from, to) { a, b -> cmp(dx[a] - dx[b]) }
            return true
        }
    }
    return false
}

/**
 * Reorders layer [r] by [key] while keeping group members together: each group is ranked by the mean key of its
 * members, ties falling back to the first position the group held.
 */
private fun arrangeGrouped(
    GRP: IntArray?, groupParent: IntArray?, layerStart: IntArray, order: IntArray, groupSum: DoubleArray,
    groupCount: IntArray, groupFirst: IntArray, pos: IntArray, n: Int, depth: IntArray, r: Int, key: DoubleArray,
) {
    val grp = GRP!!
    val parent = groupParent!!
    val s = layerStart[r]
    val e = layerStart[r + 1]
    for (i in s until e) {
        // Resets every group on each member's ancestor chain, so the sums below count this layer
        // only.
        var gr = grp[order[i]]
        while (gr >= 0) {
            groupSum[gr] = 0.0
            groupCount[gr] = 0
            gr = parent[gr]
        }
    }
    for (i in s until e) {
        val v = order[i]
        var gr = grp[v]
        while (gr >= 0) {
            if (groupCount[gr] == 0) {
                // Items are visited left to right, so the first hit records the group's leftmost
                // slot.
                groupFirst[gr] = i
            }
            groupSum[gr] += key[v]
            groupCount[gr]++
            gr = parent[gr]
        }
    }
    // items at or above n stand for groups
    val value: (Int) -> Double = { item -> if (item >= n) groupSum[item - n] / groupCount[item - n] else key[item] }
    // For a node, s + pos equals the slot index that groupFirst holds, so nodes and groups
    // tie-break on one scale.
    val first: (Int) -> Int = { item -> if (item >= n) groupFirst[item - n] else s + pos[item] }
    val compare: (Int, Int) -> Int = { a, b ->
        var ia = a
        var ib = b
        var ca = grp[a]
        var cb = grp[b]
        var da = if (ca < 0) 0 else depth[ca]
        var db = if (cb < 0) 0 else depth[cb]
        // climb to the children of the lowest common group
        while (da > db) {
            ia = n + ca
            ca = parent[ca]
            da--
        }
        while (db > da) {
            ib = n + cb
            cb = parent[cb]
            db--
        }
        while (ca != cb) {
            ia = n + ca
            ca = parent[ca]
            ib = n + cb
            cb = parent[cb]
        }
        val byValue = value(ia) - value(ib)
        cmp(if (byValue != 0.0 && !byValue.isNaN()) byValue else (first(ia) - first(ib)).toDouble())
    }
    val row = order.copyOfRange(s, e).toMutableList()
    row.sortWith { x, y -> compare(x, y) }
    for (i in row.indices) {
        order[s + i] = row[i]
    }
    for (i in s until e) {
        pos[order[i]] = i - s
    }
}

/**
 * One barycenter sweep over all unfixed layers, downwards or upwards. Pinned nodes get a far-off barycenter,
 * nodes without neighbours on the swept side keep their slot.
 */
private fun sweepLayers(
    predStart: IntArray, succStart: IntArray, predE: IntArray, succE: IntArray, EF: IntArray, ET: IntArray,
    EFD: DoubleArray, ETD: DoubleArray, maxRank: Int, fixed: IntArray, layerStart: IntArray, order: IntArray,
    real: Int, nodes: List<LNode>, bary: DoubleArray, moving: IntArray, GRP: IntArray?, pos: IntArray,
    offsets: Boolean, W: DoubleArray, arrange: (Int, DoubleArray) -> Unit, spare: IntArray, down: Boolean,
    biasRight: Boolean,
) {
    val start = if (down) predStart else succStart
    val list = if (down) predE else succE
    val other = if (down) EF else ET
    val otherDx = if (down) EFD else ETD
    for (step in 1..maxRank) {
        // Downward sweeps start at layer 1 and upward ones at maxRank - 1, since the end layer has
        // no neighbours on the swept side.
        val r = if (down) step else maxRank - step
        if (fixed[r] != 0) continue
        val s = layerStart[r]
        val e = layerStart[r + 1]
        var movable = 0
        for (i in s until e) {
            val v = order[i]
            val pin = if (v < real) nodes[v].pin else 0
            if (pin != 0) {
                // Pinned nodes get the pin times 1e9, so the sort pushes them past every real
                // barycenter toward the side given by the pin's sign.
                bary[v] = pin * 1E09
                moving[movable++] = v
            } else {
                val from = start[v]
                val to = start[v + 1]
                if (from == to) {
                    if (GRP != null) {
                        val across = if (down) layerStart[r] - layerStart[r - 1] else layerStart[r + 2] - layerStart[r + 1]
                        // With groups every node needs a key, so the node's relative slot is
                        // scaled to the width of the neighbouring layer: slot 2 of 4 beside an
                        // 8-wide layer gives 4.0.
                        bary[v] = (i - s).toDouble() * across / (e - s)
                    } else {
                        // -1 marks a node that keeps its slot; it stays out of moving and is
                        // skipped by the write-back below.
                        bary[v] = -1.0
                    }
                } else {
                    var sum = 0.0
                    for (k in from until to) {
                        val u = other[list[k]]
                        sum += pos[u].toDouble()
                        if (offsets && W[u] > 0.0) {
                            // The port offset, divided by the neighbour's width, places the edge
                            // end inside the neighbour's slot.
                            sum += otherDx[list[k]] / W[u]
                        }
                    }
                    bary[v] = sum / (to - from)
                    moving[movable++] = v
                }
            }
        }
        if (GRP != null) {
            arrange(r, bary)
        } else if (movable >= 2) {
            sortByBary(moving, movable, bary, pos, biasRight, spare)
            var k = 0
            for (i in s until e) {
                // Only slots whose node is not marked -1 are refilled, in sorted order; marked
                // slots keep their node.
                if (bary[order[i]] != -1.0) {
                    order[i] = moving[k++]
                }
            }
            for (i in s until e) {
                pos[order[i]] = i - s
            }
        }
    }
}

private fun pinOf(real: Int, nodes: List<LNode>, v: Int): Int = if (v < real) nodes[v].pin else 0

/** Position of the far end of edge [e], refined by its port offset when [offsets] is on. */
private fun edgeEnd(
    EF: IntArray, ET: IntArray, offsets: Boolean, W: DoubleArray, pos: IntArray, EFD: DoubleArray, ETD: DoubleArray,
    e: Int, up: Boolean,
): Double {
    val u = if (up) EF[e] else ET[e]
    return if (offsets && W[u] > 0.0) pos[u] + (if (up) EFD[e] else ETD[e]) / W[u] else pos[u].toDouble()
}

/** Number of crossings between the edges of [a] and [b] if [a] stood left of [b]. */
private fun pairCrossings(
    predStart: IntArray, at: (Int, Boolean) -> Double, predE: IntArray, succStart: IntArray, succE: IntArray,
    a: Int, b: Int,
): Int {
    var c = 0
    for (k in predStart[a] until predStart[a + 1]) {
        val x = at(predE[k], true)
        for (j in predStart[b] until predStart[b + 1]) {
            // The comparison is strict, so edges ending at the same position do not count as
            // crossing.
            if (x > at(predE[j], true)) {
                c++
            }
        }
    }
    for (k in succStart[a] until succStart[a + 1]) {
        val x = at(succE[k], false)
        for (j in succStart[b] until succStart[b + 1]) {
            if (x > at(succE[j], false)) {
                c++
            }
        }
    }
    return c
}
