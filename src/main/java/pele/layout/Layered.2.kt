package pele.layout

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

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
    if (virt > 20000) {
        val longest = ArrayList<Int>()
        for (ei in 0 until edgeCount) if (spans[ei] > 1) longest.add(ei)
        // The longest edges lose their dummies first, so as few edges as possible go direct.
        longest.sortWith(Comparator { x, y -> spans[y] - spans[x] })
        for (ei in longest) {
            if (virt <= 20000) break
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
        val ra = RANK[a]; val rb = RANK[b]; var rm2 = -1
        if (e.labelW > 0) {
            // the label sits on the middle rank, moved to one side to keep the parity step 2 asks for
            rm2 = ra + ((rb - ra) shr 1); if (step == 2 && rb - ra >= 4) {
                // With step 2 a label on an edge spanning 4 or more ranks is moved to an even
                // rank, and on a shorter one to an odd rank, one rank toward the edge's own tail.
                // For example, ranks 0 to 6 give midpoint 3, which becomes 2 for a forward edge or
                // 4 for a reversed one.
                if (rm2 and 1 == 1) rm2 += if (e.reversed) 1 else -1
            } else if (step == 2 && rm2 and 1 == 0) rm2 += if (e.reversed) 1 else -1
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
            if (r == rm2) {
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
            var dd = 0; var q = g; while (parent[q] >= 0) { q = parent[q]; dd++ }; dd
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
