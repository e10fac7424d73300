package pele.layout

import kotlin.jvm.internal.Ref
import kotlin.math.min
import pele.js.cmp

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
