package pele.layout

import kotlin.math.max
import kotlin.math.min
import pele.js.cmp
import pele.js.jsHypot

/**
 * Samples the track of connection [k] into [out] as 17 (x, y) pairs: x eases from `from[k]` to `to[k]`,
 * y follows a cubic curve of height [h] whose bulge is set by [ease].
 */
private fun trackCurve(to: List<Double>, from: List<Double>, k: Int, h: Double, out: DoubleArray) {
    val c = ease(to[k] - from[k], h)
    for (i in 0 until 17) {
        val t = i.toDouble() / 16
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
    for (i in 0 until 17) {
        val px = points[2 * i]
        val py = points[2 * i + 1]
        for (j in 0 until 16) {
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

/** Orders by [from], then by [to], then by index. */
private fun straightenOrder(from: DoubleArray, to: DoubleArray, a: Int, b: Int): Int {
    val byFrom = from[a] - from[b]
    // A zero or NaN difference falls through to the next key; the index makes the order total.
    val byTo = if (byFrom != 0.0 && !byFrom.isNaN()) byFrom else to[a] - to[b]
    val d = if (byTo != 0.0 && !byTo.isNaN()) byTo else (a - b).toDouble()
    return cmp(d)
}

private fun straightenByPos(g: Graph, a: Int, b: Int): Int = g.pos[a] - g.pos[b]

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
