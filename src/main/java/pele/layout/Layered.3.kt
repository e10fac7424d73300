package pele.layout

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import pele.js.toInt32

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
        len[i] = (max(1.0, e.minlen) * step).toInt32()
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
        val p = pos[v]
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
