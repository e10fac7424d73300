package pele.layout

import kotlin.math.abs

/** Spreads the free edge ends on each side of the real nodes between the ends that are held. */
private fun settle(g: Graph, nodes: List<LNode>, xs: DoubleArray, EFK: IntArray, ETK: IntArray, free: Array<IntArray>, empty: IntArray) {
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
            all.sortWith { x, y -> byOtherEnd(pos, other, x, y) }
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
private fun snap(g: Graph, xs: DoubleArray, empty: IntArray, opt: LayeredOptions) {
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
    val gap = { v: Int -> gapAt(g, opt, v) }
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
