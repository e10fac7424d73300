package pele.layout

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
            if (isOffsetRun(arriving, predStart[v], predStart[v + 1], ETD)) {
                for (k in predStart[v] + 1 until predStart[v + 1]) {
                    // Consecutive incoming edges with equal target offsets share a port. For
                    // offsets 0, 0, 5 this gives places 2 and port indices 0, 0, 1.
                    val shared = ETD[arriving[k]] == ETD[arriving[k - 1]]
                    if (!shared) places[v]++
                    placeIn[arriving[k]] = places[v] - 1
                }
            }
            if (isOffsetRun(leaving, succStart[v], succStart[v + 1], EFD)) mixed[v] = 1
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
        arrangeGroups(GRP, groupParent, layerStart, order, groupSum, groupCount, groupFirst, pos, n, depth, r, at)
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

    val pinOf = { v: Int -> nodePin(real, nodes, v) }
    val coord = { e: Int, up: Boolean -> edgeCoord(EF, ET, offsets, W, pos, EFD, ETD, e, up) }
    val between = { a: Int, b: Int -> crossingsBetween(predStart, coord, predE, succStart, succE, a, b) }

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
        while (stale < 4 && i < 24) {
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
