package pele.diagrams.architecture

import kotlin.jvm.internal.Ref
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

private val DX = intArrayOf(-1, 1, 0, 0)   // L, R, T, B
private val DY = intArrayOf(0, 0, -1, 1)

// Items covering more cells than this are kept out of the cell map.
private const val SMALL = 64
// Cell keys pack a shifted column and row into one Long.
private const val OFFSET = 33554432L
/**
 * SPAN is twice OFFSET, so a column in [-OFFSET, OFFSET) never spills into the row part of the
 * key.
 */
private const val SPAN = 67108864L

fun sideIndex(side: String): Int = when (side) {
    "L" -> 0; "R" -> 1; "T" -> 2; else -> 3
}

/**
 * Place every (service | group) on an integer grid by packing cells around their
 * connectivity. Items are the nodes, plus one "group item" per group standing for all its
 * contents. Each item belongs to a parent container — its group, or the page root for
 * top-level items. Every container packs only its own direct children; a group's rectangle
 * is sized to fit its items, and its position is relative to its own container.
 *
 * Within a container, items are grown breadth-first over layout hints and edges, placing
 * each neighbour flush against the item it is linked to. When growth stalls, a new seed is
 * placed and growth continues; the resulting components are then packed onto shelves.
 *
 * @return Column and row per node, column, row, width and height per group, and the
 * parent group of every node and group.
 */
internal fun placeOnGrid(
    nodes: List<ArchNode>,
    groups: List<ArchGroup>,
    edges: List<ArchEdge>,
    hints: List<ArchLayoutHint>,
): Grid {
    val n = nodes.size
    val g = groups.size
    val root = g
    val index = LinkedHashMap<String, Int>()
    val gIndex = LinkedHashMap<String, Int>()
    // Indices 0 until n are nodes and n until n + g are group items; the value g stands for the
    // page root container.
    val parent = IntArray(n + g) { root }
    val depth = IntArray(g + 1)

    val children = ArrayList<ArrayList<Int>>(g + 1)
    for (_i in 0..g) children.add(ArrayList())

    groups.forEachIndexed { gi, grp ->
        gIndex[grp.id] = gi
        // Only a group listed earlier can enclose this one; a later or unknown parent leaves it at
        // the root with depth 1, which also rules out cycles.
        val enclosing = grp.`in`?.let { gIndex[it] }
        if (enclosing != null && enclosing != gi) {
            parent[n + gi] = enclosing
            depth[gi] = depth[enclosing] + 1
        } else {
            depth[gi] = 1
        }
    }
    nodes.forEachIndexed { ni, node ->
        index[node.id] = ni
        node.`in`?.let { gIndex[it] }?.let { parent[ni] = it }
        children[parent[ni]].add(ni)
    }
    for (gi in 0 until g) children[parent[n + gi]].add(n + gi)

    val linkA = ArrayList<Int>()
    val linkB = ArrayList<Int>()
    val sideA = ArrayList<Int>()
    val sideB = ArrayList<Int>()
    val itemA = ArrayList<Int>()
    val itemB = ArrayList<Int>()
    val hintLinks = arrayOfNulls<MutableList<Int>>(n + g)
    val edgeLinks = arrayOfNulls<MutableList<Int>>(n + g)

    fun addLink(ai: Int, bi: Int, sa: Int, sb: Int, lists: Array<MutableList<Int>?>) {
        if (ai == bi) return
        var ia = ai; var ca = parent[ai]
        var ib = bi; var cb = parent[bi]
        while (ca != cb) {
            // Climb the deeper side first until both ends share a container; the link then joins
            // the two items that are direct siblings there, so a link between nested nodes binds
            // their enclosing group items.
            if (depth[ca] >= depth[cb]) { ia = n + ca; ca = parent[ia] } else { ib = n + cb; cb = parent[ib] }
        }
        val k = linkA.size
        linkA.add(ai); linkB.add(bi); sideA.add(sa); sideB.add(sb)
        itemA.add(ia); itemB.add(ib)
        (lists[ia] ?: ArrayList<Int>().also { lists[ia] = it }).add(k)
        (lists[ib] ?: ArrayList<Int>().also { lists[ib] = it }).add(k)
    }
    hints.forEach { h ->
        val a = if (h.direction == "row") 1 else 3
        for (i in 1 until h.members.size) {
            val ai = index[h.members[i - 1]]
            val bi = index[h.members[i]]
            if (ai != null && bi != null)
                addLink(ai, bi, a, if (a == 1) 0 else 2, hintLinks)
        }
    }
    // Edges with differing sides are linked before same-side ones.
    for (like in listOf(false, true)) edges.forEach { e ->
        if ((e.lhsDir == e.rhsDir) != like) return@forEach
        val ai = index[e.lhsId]
        val bi = index[e.rhsId]
        if (ai != null && bi != null) addLink(ai, bi, sideIndex(e.lhsDir), sideIndex(e.rhsDir), edgeLinks)
    }

    val x = IntArray(n + g)
    val y = IntArray(n + g)
    val w = IntArray(n + g) { 1 }
    val h = IntArray(n + g) { 1 }
    val placed = IntArray(n + g)
    val order = ArrayList<Int>()

    val cells = LinkedHashMap<Long, Int>()
    val large = ArrayList<Int>()

    fun put(item: Int, px: Int, py: Int) {
        x[item] = px; y[item] = py; placed[item] = 1; order.add(item)
        // A 64-cell limit keeps the map small; larger items are tested by rectangle overlap from
        // the large list instead.
        if (w[item] * h[item] <= SMALL) for (cy in py until py + h[item])
            for (cx in px until px + w[item]) cells[(cx + OFFSET) * SPAN + (cy + OFFSET)] = item
        else large.add(item)
    }
    fun overlaps(item: Int, rx: Int, ry: Int, rw: Int, rh: Int) =
        x[item] < rx + rw && rx < x[item] + w[item] && y[item] < ry + rh && ry < y[item] + h[item]

    val first = Ref.IntRef()

    // First placed item overlapping the rectangle, or -1. A rectangle spanning more cells than
    // SMALL is tested against every item of the current component; smaller ones look up the
    // cell map and then the large items.
    fun collide(rx: Int, ry: Int, rw: Int, rh: Int): Int {
        if (rw * rh > SMALL) {
            // Only items from first onward belong to the current component; earlier ones are
            // placed elsewhere and will be moved onto shelves.
            for (i in first.element until order.size) if (overlaps(order[i], rx, ry, rw, rh)) return order[i]
            return -1
        }
        for (cy in ry until ry + rh) for (cx in rx until rx + rw)
            cells[(cx + OFFSET) * SPAN + (cy + OFFSET)]?.let { return it }
        for (i in large) if (overlaps(i, rx, ry, rw, rh)) return i
        return -1
    }

    // Slide a rectangle by whole steps until it is clear, and report how far it travelled.
    val reach = LinkedHashMap<String, Int>()

    fun slide(rx: Int, ry: Int, rw: Int, rh: Int, sx: Int, sy: Int): Int {
        val key = "$rx,$ry,$rw,$rh,$sx,$sy"
        // Resume from the last distance found for this exact rectangle and direction; items are
        // only added within a component, so a spot blocked before stays blocked.
        var k = reach[key] ?: 0
        while (true) {
            val hit = collide(rx + k * sx, ry + k * sy, rw, rh)
            if (hit < 0) break
            // Jump straight past the blocking item rather than one cell at a time; k is the
            // distance from the start, so the rectangle lands flush against the far edge of
            // whatever it hit.
            k = if (sx > 0) x[hit] + w[hit] - rx
            else if (sx < 0) rx + rw - x[hit]
            else if (sy > 0) y[hit] + h[hit] - ry
            else ry + rh - y[hit]
        }
        reach[key] = k
        return k
    }

    val ax = Ref.IntRef()
    val ay = Ref.IntRef()

    // Offset of a node from the origin of the item that contains it.
    fun anchor(node: Int, item: Int) {
        ax.element = 0; ay.element = 0
        var c = node
        // Sums offsets up through each enclosing group until the item itself is reached; node must
        // lie inside item.
        while (c != item) { ax.element += x[c]; ay.element += y[c]; c = n + parent[c] }
    }

    // Place a direct neighbour of an already placed item, flush against it and in line.
    fun follow(from: Int, k: Int) {
        val forward = itemA[k] == from
        val to = if (forward) itemB[k] else itemA[k]
        if (placed[to] != 0) return
        val sp = if (forward) sideA[k] else sideB[k]
        val sq = if (forward) sideB[k] else sideA[k]
        anchor(if (forward) linkA[k] else linkB[k], from)
        val pax = ax.element
        val pay = ay.element
        anchor(if (forward) linkB[k] else linkA[k], to)
        var bx: Int
        var by: Int
        // Step outward from the source side, aligned with the edge anchors.
        var dx = DX[sp]; var dy = DY[sp]
        var shiftX = 0; var shiftY = 0
        // Facing sides point in opposite directions, such as R against L; the target then sits
        // straight across from the source.
        val facing = DX[sp] + DX[sq] == 0 && DY[sp] + DY[sq] == 0
        if (sp == sq) {
            // Both ends on the same side: step sideways instead, right for a top or bottom side
            // and down for a left or right side.
            dx = if (DX[sp] == 0) 1 else 0
            dy = 1 - dx
        } else if (!facing) {
            // Perpendicular sides: offset by one cell against the target side.
            shiftX = -DX[sq]
            shiftY = -DY[sq]
        }
        if (dx != 0) {
            // Place the target just beyond the source edge, then align it so both link anchors
            // share a row or column.
            bx = if (dx > 0) x[from] + w[from] else x[from] - w[to]
            by = y[from] + pay + shiftY - ay.element
        } else {
            by = if (dy > 0) y[from] + h[from] else y[from] - h[to]
            bx = x[from] + pax + shiftX - ax.element
        }
        if (facing) {
            // Fanning edges meet at one centre: take the median of the placed neighbours' anchors.
            // Then slide across the edge in both directions and keep whichever spot is nearer.
            val list = edgeLinks[to]
            if (list != null && list.size > 1) {
                val wanted = ArrayList<Int>()
                for (j in list) {
                    val o = if (itemB[j] == to) itemA[j] else itemB[j]
                    if (placed[o] == 0) continue
                    if ((if (itemB[j] == to) sideA[j] else sideB[j]) != sp) continue
                    if ((if (itemB[j] == to) sideB[j] else sideA[j]) != sq) continue
                    anchor(if (itemB[j] == to) linkA[j] else linkB[j], o)
                    val at = if (dx != 0) y[o] + ay.element else x[o] + ax.element
                    anchor(if (itemB[j] == to) linkB[j] else linkA[j], to)
                    wanted.add(at - if (dx != 0) ay.element else ax.element)
                }
                wanted.sort()
                if (wanted.size > 1) {
                    // Lower median: with anchors 2, 5, 9 the target aims at 5; with 2 and 5 it
                    // aims at 2.
                    val want = wanted[(wanted.size - 1) shr 1]
                    if (dx != 0) by = want else bx = want
                }
            }
            val px = if (dx == 0) 1 else 0
            val py = 1 - px
            val forth = slide(bx, by, w[to], h[to], px, py)
            // Skip the reverse search when the spot is already clear; on a tie the forward move is
            // kept.
            val back = if (forth == 0) 0 else slide(bx, by, w[to], h[to], -px, -py)
            // A negative distance moves the target backwards along the same axis.
            val near = if (forth <= back) forth else -back
            bx += px * near; by += py * near
        } else {
            val far = slide(bx, by, w[to], h[to], dx, dy)
            bx += dx * far; by += dy * far
        }
        put(to, bx, by)
    }

    // Pack a container's direct children; a group container records its resulting size.
    fun layout(c: Int) {
        val items = children[c]
        if (items.isEmpty()) return
        order.clear()
        val starts = ArrayList<Int>()
        for (start in items) {
            if (placed[start] != 0) continue
            first.element = order.size
            starts.add(first.element)
            // Each component is packed from its own origin, so the cell map, large list and slide
            // cache must start empty; stale entries would collide with items later shifted away by
            // the shelf packing.
            cells.clear(); large.clear(); reach.clear()
            put(start, 0, 0)
            // Hint links are drained before each edge link is followed.
            var hintAt = first.element
            var edgeAt = first.element
            var linkAt = 0
            while (true) {
                if (hintAt < order.size) {
                    val o = order[hintAt++]
                    hintLinks[o]?.forEach { follow(o, it) }
                } else if (edgeAt < order.size) {
                    val list = edgeLinks[order[edgeAt]]
                    // One edge link is followed per step, so hint links added by that placement
                    // are drained before the next edge.
                    if (list == null || linkAt >= list.size) { edgeAt++; linkAt = 0 }
                    else { val o = order[edgeAt]; follow(o, list[linkAt++]) }
                } else break
            }
        }
        // Components run side by side, wrapping onto a new shelf past the width limit.
        starts.add(order.size)
        val cc = starts.size - 1
        val x0 = IntArray(cc); val y0 = IntArray(cc); val pw = IntArray(cc); val ph = IntArray(cc)
        var area = 0.0
        var widest = 0
        for (p in 0 until cc) {
            var ax1 = Int.MAX_VALUE; var ay1 = Int.MAX_VALUE; var ax2 = Int.MIN_VALUE; var ay2 = Int.MIN_VALUE
            for (i in starts[p] until starts[p + 1]) {
                val o = order[i]
                ax1 = min(ax1, x[o]); ay1 = min(ay1, y[o]); ax2 = max(ax2, x[o] + w[o]); ay2 = max(ay2, y[o] + h[o])
            }
            x0[p] = ax1; y0[p] = ay1; pw[p] = ax2 - ax1; ph[p] = ay2 - ay1
            area += pw[p].toDouble() * ph[p]; widest = max(widest, pw[p])
        }
        // The shelf width is at least the widest component and about the side of a square twice
        // the total area; for area 50 it is 10.
        val wrap = max(widest.toDouble(), ceil(sqrt(area * 2)))
        var cx = 0; var cy = 0; var shelf = 0; var width = 0
        for (p in 0 until cc) {
            // A component wider than the limit still starts a shelf alone rather than being
            // wrapped again.
            if (cx > 0 && cx + pw[p] > wrap) { cy += shelf; cx = 0; shelf = 0 }
            for (i in starts[p] until starts[p + 1]) {
                val o = order[i]; x[o] += cx - x0[p]; y[o] += cy - y0[p]
            }
            cx += pw[p]; shelf = max(shelf, ph[p]); width = max(width, cx)
        }
        // The root has no item of its own, so only group containers record a size.
        if (c < g) { w[n + c] = width; h[n + c] = cy + shelf }
    }

    // Children before parents, so a group is sized by what it contains.
    for (gi in g - 1 downTo 0) layout(gi)
    layout(root)

    val gC = IntArray(g); val gR = IntArray(g); val gpar = IntArray(g); val ge = IntArray(g)
    for (gi in 0 until g) {
        val p = parent[n + gi]
        gpar[gi] = if (p == root) -1 else p
        // Absolute positions add the parent's absolute position; the parent has a lower index and
        // is already resolved.
        gC[gi] = x[n + gi] + if (p == root) 0 else gC[p]
        gR[gi] = y[n + gi] + if (p == root) 0 else gR[p]
        // An empty group is flagged so callers can tell it apart from one that holds items.
        if (children[gi].isEmpty()) ge[gi] = 1
    }
    val col = IntArray(n)
    val row = IntArray(n)
    val npar = IntArray(n)
    for (ni in 0 until n) {
        val p = parent[ni]
        npar[ni] = if (p == root) -1 else p
        col[ni] = x[ni] + if (p == root) 0 else gC[p]
        row[ni] = y[ni] + if (p == root) 0 else gR[p]
    }
    return Grid(col, row, gC, gR, w.copyOfRange(n, n + g), h.copyOfRange(n, n + g), gpar, ge, npar)
}
