package pele.layout

import kotlin.math.abs
import kotlin.math.sign
import pele.js.cmp
import pele.js.jsRound

/**
 * Layered layout across swim lanes: the top-level groups become lanes placed side by side, ranks run
 * along the lanes, and edges between lanes may be rerouted as elbows or as bypasses through a lane channel.
 */

private const val LANE_HEAD = 34.0         // header strip for the lane title
private const val LANE_PAD = 24.0          // default margin inside each lane edge
private const val SWEEPS = 8               // no of crossing-reduction sweeps
private const val MAX_DUMMIES = 20000      // above this many relay items, long edges are drawn without relays
private const val MAX_HOPS = 10000         // cap for ancestor/depth climbs to reject cyclic parent links
private const val ROUTE_BUDGET = 2_000_000.0 // above this amount of work, rerouting is skipped
private const val NEAR = 4.0               // distance under which two segments count as lying on one line
private const val ROUNDS = 3               // max re-place rounds
private const val RELAY = 8.0
private const val TURN = 20.0              // distance from each bend at which an extra route point is added
private const val MARGIN = 20.0            // minimum lane margin once a lane carries a bypass channel
private const val LEG = 14.0               // inset of a bypass channel from the lane margin
private const val CLOSE = 3.0

/** JS-style `Math.sign`: NaN stays NaN, signed zeros are kept. */
private fun jsSign(x: Double): Double = sign(x)


/** Lays out [nodes] and [edges] with the top-level groups as lanes and returns the overall size. */
fun laneLayout(nodes: List<CNode>, edges: List<CEdge>, dir: String,
               opt: LayeredOptions, lanePad: Double = LANE_PAD): CompoundResult {
    val n = nodes.size
    if (n == 0) return CompoundResult(0.0, 0.0)
    val horiz = dir == "LR" || dir == "RL"
    val upDown = dir == "BT" || dir == "RL"   // ranks run against the drawing axis
    // Lanes are listed from the last node index to the first, so the lane slot order is the
    // reverse of node order.
    val lanes = (n - 1 downTo 0).filter { nodes[it].parent < 0 && nodes[it].isGroup }
    // With no top-level group, everything falls into a single lane 0, which laneOf returns through
    // maxOf(0, -1).
    val laneCount = maxOf(1, lanes.size)
    val laneSlot = IntArray(n) { -1 }
    lanes.forEachIndexed { i, id -> laneSlot[id] = i }
    val hasChild = IntArray(n)
    for (i in 0 until n) if (nodes[i].parent >= 0) hasChild[nodes[i].parent] = 1
    val lanePads = DoubleArray(laneCount) { lanePad }
    var endPad = lanePad
    val laneOf: (Int) -> Int = { given ->
        var t = given
        var room = lanePad
        var hops = 0
        // Climb to the top-level lane, adding the padding of each nested group passed on the way.
        while (nodes[t].parent >= 0 && hops < MAX_HOPS) {
            t = nodes[t].parent
            // Lanes themselves add nothing here; their margin is the lanePad the climb starts
            // from.
            if (laneSlot[t] < 0) room += maxOf(nodes[t].padX, nodes[t].padTop, nodes[t].padBottom)
            hops++
        }
        val lane = maxOf(0, laneSlot[t])
        if (room > lanePads[lane]) lanePads[lane] = room
        if (room > endPad) endPad = room
        lane
    }
    // Layout items: leaves and childless groups kept as nodes.
    val itemOf = IntArray(n) { -1 }
    val real = ArrayList<Int>()
    for (i in 0 until n)
        // Lanes and groups with children are laid out through their members, so only leaves and
        // empty groups become items.
        if (laneSlot[i] < 0 && !(nodes[i].isGroup && hasChild[i] != 0)) {
            itemOf[i] = real.size; real.add(i)
        }
    // Extent of an item along the rank direction and across it.
    val along: (CNode) -> Double = { c -> if (horiz) c.w else c.h }
    val cross: (CNode) -> Double = { c -> if (horiz) c.h else c.w }
    val lnodes = real.map { i -> lnode(cross(nodes[i]), along(nodes[i])) }
    val ledges = ArrayList<LEdge>()
    val edgeOf = ArrayList<Int>()
    var minlen = 1   // rank step; 2 once any edge has a label or a parallel twin
    val seen = HashSet<Long>()
    for (ei in edges.indices) {
        val e = edges[ei]
        // Edges touching a lane or a non-empty group have no layout item, and self-loops get no
        // layered edge; both are skipped here.
        val a = itemOf[e.src]
        val b = itemOf[e.dst]
        if (a < 0 || b < 0 || a == b) continue
        // Unordered pair key: a link a-b and b-a map to the same value, so a second edge between
        // the same two items counts as a parallel twin.
        val key = minOf(a, b).toLong() * real.size + maxOf(a, b)
        // A label or a twin doubles the rank step for every edge, leaving odd ranks free for
        // labels and parallel relays.
        if (e.labelW > 0 || key in seen) minlen = 2
        seen += key
        ledges += ledge(a, b, e.minlen,
            if (horiz) e.labelH else e.labelW,
            if (horiz) e.labelW else e.labelH)
        edgeOf += ei
    }
    orient(lnodes, ledges)
    rank(lnodes, ledges, minlen)
    val m = ledges.size
    // Called once per item so that lanePads and endPad hold their final values before the first
    // place call.
    val itemLane = IntArray(real.size) { laneOf(real[it]) }

    // One placement pass: edges flagged in plain get no relay items, lanes flagged in margins get a wider margin.
    fun place(plain: IntArray, margins: IntArray): LanePlaced {
        // A lane that carried a bypass channel in the previous round gets a margin of at least
        // MARGIN so the channel has room.
        val pad = DoubleArray(laneCount) { if (margins[it] != 0) maxOf(lanePads[it], MARGIN) else lanePads[it] }
        val used = IntArray(laneCount)             // lanes whose bypass channel carried an edge
        var dummies = 0
        val span = IntArray(m)                     // rank distance of each edge
        for (k in 0 until m) {
            span[k] = abs(lnodes[ledges[k].head].rank - lnodes[ledges[k].tail].rank)
            // An edge spanning s ranks needs s - 1 relays; plain edges are excluded since they
            // draw as a single link.
            if (plain[k] == 0) dummies += span[k] - 1
        }
        val direct = dummies > MAX_DUMMIES         // too many relays: draw long edges without them
        // Relays take the indices after the real items, so index k < real.size always means
        // lnodes[k].
        val total = real.size + (if (direct) 0 else dummies)

        val RANK = IntArray(total)
        val LANE = IntArray(total)
        val SIZE = DoubleArray(total)
        val DEPTH = DoubleArray(total)
        val DUMMY = IntArray(total)                    // 1 = relay item of a long edge
        var maxRank = 0
        for (k in real.indices) {
            RANK[k] = lnodes[k].rank
            LANE[k] = itemLane[k]
            SIZE[k] = lnodes[k].w
            DEPTH[k] = lnodes[k].h
            if (RANK[k] > maxRank) maxRank = RANK[k]
        }

        val firstDummy = IntArray(m) { -1 }        // first relay item of each edge
        val labelItem = IntArray(m) { -1 }         // relay item carrying each edge's label
        val links = ArrayList<Int>()               // flat pairs of linked items, upper end first
        var next = real.size                       // next free relay item index
        for (k in 0 until m) {
            val e = ledges[k]
            // Reversed edges are walked from the lower rank to the higher, so a is always on the
            // upper rank and RANK[a] < RANK[b].
            val a = if (e.reversed) e.head else e.tail
            val b = if (e.reversed) e.tail else e.head
            // Long edges get one relay item per rank crossed, one of them carrying the label;
            // all other edges are a direct link.
            if (direct || span[k] < 2 || plain[k] != 0) {
                links += a; links += b
                continue
            }
            val ra = RANK[a]
            val rb = RANK[b]
            var labelRank = -1
            if (e.labelW > 0) {
                // The label sits on the middle relay, e.g. ra = 2, rb = 7 gives labelRank 4; with
                // minlen 2 an even result is moved down to the odd rank, e.g. 4 becomes 3.
                labelRank = ra + ((rb - ra) shr 1)
                if (minlen == 2 && (labelRank and 1) == 0) labelRank--
            }
            firstDummy[k] = next
            var prev = a
            for (r in ra + 1 until rb) {
                val d = next++
                RANK[d] = r
                // Relays drift between lanes in proportion to rank, e.g. lanes 0 to 3 over ranks 0
                // to 3 put the relay at rank 1 in lane 1.
                LANE[d] = LANE[a] + jsRound((LANE[b] - LANE[a]).toDouble() * (r - ra) / (rb - ra)).toInt()
                DUMMY[d] = 1
                if (r == labelRank) { SIZE[d] = e.labelW; DEPTH[d] = e.labelH; labelItem[k] = d }
                links += prev
                links += d
                prev = d
            }
            links += prev
            links += b
        }

        // Adjacency as CSR: up = linked items on the rank above, down = on the rank below
        val upStart = IntArray(total + 1)
        val downStart = IntArray(total + 1)
        var k = 0
        while (k < links.size) {
            // First pass counts neighbours per item into index + 1; the prefix sum below turns the
            // counts into start offsets.
            downStart[links[k] + 1]++
            upStart[links[k + 1] + 1]++
            k += 2
        }
        for (i in 0 until total) { upStart[i + 1] += upStart[i]; downStart[i + 1] += downStart[i] }
        val up = IntArray(links.size / 2)
        val down = IntArray(links.size / 2)
        // Working copies of the start offsets serve as fill cursors, so upStart and downStart keep
        // the CSR boundaries.
        val uf = upStart.copyOfRange(0, total)
        val df = downStart.copyOfRange(0, total)
        k = 0
        while (k < links.size) {
            down[df[links[k]]++] = links[k + 1]
            up[uf[links[k + 1]]++] = links[k]
            k += 2
        }

        // Ordering: each rank sorted by lane, then by the mean position of its neighbours,
        // sweeping alternately down and up
        val rows = ArrayList<MutableList<Int>>()
        for (r in 0..maxRank) rows.add(mutableListOf())
        for (i in 0 until total) rows[RANK[i]].add(i)

        val pos = DoubleArray(total)
        val key = DoubleArray(total)
        fun settle(row: MutableList<Int>) {
            // Lane always wins, so an item never leaves its lane block; ties fall back to the
            // barycentre key and then to index for a stable order.
            row.sortWith { p, q -> cmp((LANE[p] - LANE[q]).toDouble().let { if (it != 0.0 && !it.isNaN()) it else (key[p] - key[q]).let { d -> if (d != 0.0 && !d.isNaN()) d else (p - q).toDouble() } }) }
            for (k in row.indices) pos[row[k]] = k.toDouble()
        }
        for (row in rows) {
            for (k in row.indices) key[row[k]] = k.toDouble()
            settle(row)
        }
        var sweep = 0
        while (sweep < SWEEPS && maxRank > 0) {
            val downward = (sweep and 1) == 0
            for (s in 1..maxRank) {
                val row = rows[if (downward) s else maxRank - s]
                val start = if (downward) upStart else downStart
                val list = if (downward) up else down
                for (item in row) {
                    var sum = 0.0
                    val count = start[item + 1] - start[item]
                    var k = start[item]
                    val end = start[item + 1]
                    while (k < end) {
                        sum += pos[list[k]]; k++
                    }
                    // An item with no neighbours on the previous rank keeps its current slot as
                    // key.
                    key[item] = if (count > 0) sum / count else pos[item]
                }
                settle(row)
            }
            sweep++
        }

        // Gap between neighbours in a rank: node spacing between real items, edge spacing next to relays.
        fun gap(a: Int, b: Int) = if (DUMMY[a] != 0 || DUMMY[b] != 0) opt.edgeSep else opt.nodeSep

        // Calls visit for every run of consecutive items of one lane in the row.
        fun eachRun(row: List<Int>, visit: (List<Int>, Int, Int) -> Unit) {
            var from = 0
            while (from < row.size) {
                var to = from
                while (to + 1 < row.size && LANE[row[to + 1]] == LANE[row[from]]) to++
                visit(row, from, to)
                from = to + 1
            }
        }
        fun runSize(row: List<Int>, from: Int, to: Int): Double {
            var extent = SIZE[row[from]]
            // A run's extent is the sum of item sizes plus the gaps between neighbours, e.g. sizes
            // 40 and 60 with nodeSep 20 give 120.
            for (k in from until to) extent += gap(row[k], row[k + 1]) + SIZE[row[k + 1]]
            return extent
        }
        // Each lane wide enough for its widest run and its minimum width
        val breadth = DoubleArray(laneCount)  // content
        var head = if (lanes.size > 0) LANE_HEAD else 0.0
        for (k in lanes.indices) {
            // The lane's minW covers margins too, so they are subtracted to get the content
            // breadth.
            breadth[k] = maxOf(0.0, nodes[lanes[k]].minW - 2 * pad[k])
            if (nodes[lanes[k]].padTop > head) head = nodes[lanes[k]].padTop
        }
        for (row in rows) eachRun(row) { _, from, to ->
            val need = runSize(row, from, to)
            if (need > breadth[LANE[row[from]]]) breadth[LANE[row[from]]] = need
        }
        val laneStart = DoubleArray(laneCount + 1) // lane boundaries, margins included
        for (k in 0 until laneCount) laneStart[k + 1] = laneStart[k] + breadth[k] + 2 * pad[k]

        // Runs start centred in their lane, then are pulled toward the mean position of
        // their same-lane neighbours, kept inside the lane margins.
        val C = DoubleArray(total)
        val want = DoubleArray(total) // mean position of same-lane neighbours
        fun center(row: List<Int>, from: Int, to: Int) {
            val lane = LANE[row[from]]
            // Midpoint of the inner lane span minus half the run, written as one sum over two.
            var at = (laneStart[lane] + pad[lane] + (laneStart[lane + 1] - pad[lane]) - runSize(row, from, to)) / 2
            for (k in from..to) {
                C[row[k]] = at + SIZE[row[k]] / 2
                if (k < to) at += SIZE[row[k]] + gap(row[k], row[k + 1])
            }
        }
        fun align(row: List<Int>, from: Int, to: Int) {
            val lane = LANE[row[from]]
            var floor = laneStart[lane] + pad[lane]
            for (k in from..to) {
                val i = row[k];
                // Left pass pushes each item right of its left neighbour; the right pass below
                // pulls items back under the right margin, so the right margin wins when a run is
                // too wide.
                C[i] = maxOf(want[i], floor + SIZE[i] / 2);
                if (k < to) floor = C[i] + SIZE[i] / 2 + gap(i, row[k + 1])
            }
            var ceil = laneStart[lane + 1] - pad[lane]
            for (k in to downTo from) {
                val i = row[k];
                C[i] = minOf(C[i], ceil - SIZE[i] / 2);
                if (k > from) ceil = C[i] - SIZE[i] / 2 - gap(row[k - 1], i)
            }
        }
        for (row in rows) eachRun(row, ::center)

        var pass = 0
        while (pass < 4 && maxRank > 0) {
            val downward = (pass and 1) == 0
            for (s in 1..maxRank) {
                val row = rows[if (downward) s else maxRank - s]
                val start = if (downward) upStart else downStart
                val list = if (downward) up else down
                for (item in row) {
                    var sum = 0.0; var count = 0; var k = start[item]; val end = start[item + 1]
                    while (k < end) {
                        // Only neighbours in the same lane pull an item, so cross-lane edges never
                        // drag items toward another lane.
                        if (LANE[list[k]] == LANE[item]) { sum += C[list[k]]; count++ }; k++
                    }
                    want[item] = if (count > 0) sum / count else C[item]
                }
                eachRun(row, ::align)
            }
            pass++
        }

        // Gap after each rank. Once some edges are plain, ranks start tight and open only
        // where an edge needs the room.
        val bandStart = DoubleArray(maxRank + 1)
        val bandEnd = DoubleArray(maxRank + 1)
        // With minlen 2 every original step spans two ranks, so each gap is halved to keep the
        // same overall spacing.
        val sep = DoubleArray(maxRank + 1) { opt.rankSep / minlen }
        if (plain.any { it == 1 }) {
            val full = opt.rankSep / minlen
            // With plain edges present, gaps start at a third of the full size and widen only
            // where an edge needs it.
            sep.fill(full / 3.0)
            for (k in 0 until m) {
                val e = ledges[k];
                val a = if (e.reversed) e.head else e.tail;
                val b = if (e.reversed) e.tail else e.head

                if (plain[k] != 0) {
                    // A labelled plain edge opens its ranks just enough to hold the label.
                    if (e.labelH > 0 && span[k] <= minlen) {
                        // Just enough room for the label beyond half the shallower end node,
                        // shared over the span and capped at the full gap.
                        val room = minOf(full, (e.labelH + 40.0 - minOf(DEPTH[a], DEPTH[b]) / 2) / span[k])
                        for (r in RANK[a] until RANK[b]) if (room > sep[r]) sep[r] = room
                    }
                } else {
                    val d0 = firstDummy[k]
                    if (d0 >= 0 && span[k] > minlen * e.minlen) {
                        // Open only the ranks where a hop of the relay chain changes lane or position.
                        for (d in d0 - 1 until d0 + span[k] - 1) {
                            val u = if (d < d0) a else d
                            val v = if (d + 1 < d0 + span[k] - 1) d + 1 else b
                            if (LANE[u] != LANE[v] || abs(C[u] - C[v]) >= 0.5) sep[RANK[u]] = full
                        }
                    } else {
                        for (r in RANK[a] until RANK[b]) sep[r] = full
                    }
                }
            }
        }
        var at = head + endPad
        for (r in 0..maxRank) {
            var depth = 0.0
            for (i in rows[r]) if (DEPTH[i] > depth) depth = DEPTH[i]
            bandStart[r] = at
            bandEnd[r] = at + depth
            // No gap after the last rank; both ends get endPad instead.
            at += depth + if (r == maxRank) 0.0 else sep[r]
        }
        val length = at + endPad
        val breadthTotal = laneStart[laneCount]

        // Mirrors inside the span from head to head + length, which runs from head to length as
        // the ranks start at head + endPad.
        val flip: (Double) -> Double = { a -> if (upDown) head + length - a else a }  // reverses the rank axis for BT and RL
        val px: (Double, Double) -> Double = { c, a -> if (horiz) flip(a) else c }
        val py: (Double, Double) -> Double = { c, a -> if (horiz) c else flip(a) }
        val axis = if (horiz) 1.0 else 0.0

        for (k in 0 until real.size) {
            val node = nodes[real[k]]
            val a = (bandStart[RANK[k]] + bandEnd[RANK[k]]) / 2
            node.x = px(C[k], a)
            node.y = py(C[k], a)
        }
        for (k in 0 until lanes.size) {
            val lane = nodes[lanes[k]]
            val c = (laneStart[k] + laneStart[k + 1]) / 2 // cross-axis centre
            val extent = laneStart[k + 1] - laneStart[k]  // cross-axis size

            lane.x = if (horiz) length / 2 else c
            lane.y = if (horiz) c else length / 2
            lane.w = if (horiz) length else extent
            lane.h = if (horiz) extent else length
            lane.padTop = head
        }

        // Inner groups are sized around their members, deepest first so that a parent
        // includes its already grown children.
        val depthOf = IntArray(n)
        val inner = ArrayList<Int>()
        for (i in 0 until n) if (nodes[i].isGroup && laneSlot[i] < 0 && itemOf[i] < 0) {
            var d = 0
            var p = nodes[i].parent
            while (p >= 0 && d < MAX_HOPS) {
                d++; p = nodes[p].parent
            }
            depthOf[i] = d;
            inner += i
        }
        // Deepest groups first, ties by index, so a child's box is final before it grows its
        // parent.
        inner.sortWith { p, q -> if (depthOf[q] - depthOf[p] != 0) depthOf[q] - depthOf[p] else p - q }

        val box = DoubleArray(n * 4)
        for (i in 0 until n) {
            box[i * 4] = Double.POSITIVE_INFINITY; box[i * 4 + 1] = Double.POSITIVE_INFINITY
            box[i * 4 + 2] = Double.NEGATIVE_INFINITY; box[i * 4 + 3] = Double.NEGATIVE_INFINITY
        }
        fun grow(g: Int, c: CNode) {
            if (c.x - c.w / 2 < box[g * 4]) box[g * 4] = c.x - c.w / 2
            if (c.y - c.h / 2 < box[g * 4 + 1]) box[g * 4 + 1] = c.y - c.h / 2
            if (c.x + c.w / 2 > box[g * 4 + 2]) box[g * 4 + 2] = c.x + c.w / 2
            if (c.y + c.h / 2 > box[g * 4 + 3]) box[g * 4 + 3] = c.y + c.h / 2
        }
        for (i in real) if (nodes[i].parent >= 0 && laneSlot[nodes[i].parent] < 0) grow(nodes[i].parent, nodes[i])
        for (g in inner) {
            val c = nodes[g]
            // A group no item reached keeps its infinite box and is left as it is.
            if (box[g * 4] == Double.POSITIVE_INFINITY) continue
            val w = maxOf(box[g * 4 + 2] - box[g * 4] + 2 * c.padX, c.minW)
            c.x = (box[g * 4] + box[g * 4 + 2]) / 2; c.w = w
            // The centre shifts by half the difference of top and bottom padding so the unequal
            // margins fit around the members.
            c.y = (box[g * 4 + 1] - c.padTop + box[g * 4 + 3] + c.padBottom) / 2
            c.h = box[g * 4 + 3] - box[g * 4 + 1] + c.padTop + c.padBottom
            if (c.parent >= 0 && laneSlot[c.parent] < 0) grow(c.parent, c)
        }

        // Default routes follow the relay chain through the ranks.
        for (e in edges) e.route = ArrayList()
        for (k in 0 until m) {
            val e = ledges[k];
            val out = edges[edgeOf[k]]
            val a = if (e.reversed) e.head else e.tail;
            val b = if (e.reversed) e.tail else e.head
            // Route starts at the bottom face of a and ends at the top face of b inside their rank
            // bands.
            val pts = mutableListOf(C[a], bandEnd[RANK[a]] - (bandEnd[RANK[a]] - bandStart[RANK[a]] - DEPTH[a]) / 2)
            val d0 = firstDummy[k]
            if (d0 >= 0) for (d in d0 until d0 + span[k] - 1) {
                pts += C[d]; pts += bandStart[RANK[d]]
                // A relay on a rank with depth gets a second point so the route passes straight
                // through the band.
                if (bandEnd[RANK[d]] > bandStart[RANK[d]]) {
                    pts += C[d]; pts += bandEnd[RANK[d]]
                }
            }
            pts += C[b]; pts += bandStart[RANK[b]] + (bandEnd[RANK[b]] - bandStart[RANK[b]] - DEPTH[b]) / 2

            val route = ArrayList<Double>()
            var p = 0
            while (p < pts.size) {
                route += px(pts[p], pts[p + 1]); route += py(pts[p], pts[p + 1]); route += axis; p += 2
            }
            if (e.reversed) {
                // For reversed edges the x, y pairs are swapped end for end while each axis flag
                // stays in place.
                var j = route.size - 3; var i = 0
                while (i < j) {
                    for (t in 0 until 2) {
                        val tmp = route[i + t];
                        route[i + t] = route[j + t];
                        route[j + t] = tmp
                    }
                    i += 3; j -= 3
                }
            }
            out.route = route
            if (labelItem[k] >= 0) {
                val mid = (bandStart[RANK[labelItem[k]]] + bandEnd[RANK[labelItem[k]]]) / 2
                out.labelX = px(C[labelItem[k]], mid)
                out.labelY = py(C[labelItem[k]], mid)
            } else {
                // With no label relay, the label goes halfway between the route's endpoints.
                out.labelX = (route[0] + route[route.size - 3]) / 2
                out.labelY = (route[1] + route[route.size - 2]) / 2
            }
        }

        // Edges left without a route get a straight segment between the node borders.
        for (e in edges) if (e.route.size <= 0 && e.src != e.dst) {
            val (ax, ay) = border(nodes[e.src], nodes[e.dst])
            val (bx, by) = border(nodes[e.dst], nodes[e.src])
            // axis flag follows the segment's dominant direction
            val flat = if (abs(bx - ax) > abs(by - ay)) 1.0 else 0.0
            e.route = arrayListOf(ax, ay, flat, bx, by, flat);
            e.labelX = (ax + bx) / 2;
            e.labelY = (ay + by) / 2
        }

        // Edges between lanes are retried as elbows, or as bypasses through a lane channel.
        val routed = IntArray(m)    // 1 = edge got an elbow or bypass route
        // Rerouting cost grows with edges times (items + edges + route points).
        val work = m * (real.size + edges.size + edges.sumOf { it.route.size / 3.0 })

        if (work <= ROUTE_BUDGET) {
            val amid: (Int) -> Double = { given -> (bandStart[RANK[given]] + bandEnd[RANK[given]]) / 2 }

            // Label centres of all edges in layout coordinates.
            val labels: MutableList<DoubleArray> =
                edges.map { e -> doubleArrayOf(if (horiz) e.labelY else e.labelX, flip(if (horiz) e.labelX else e.labelY)) }.toMutableList()


            val overlaps: (Double, Double, Double, Double, Double, Double, Double, Double) -> Boolean =
                { c0, a0, c1, a1, lc, la, cw, ah ->
                    c1 > lc - cw / 2 && c0 < lc + cw / 2 && a1 > la - ah / 2 && a0 < la + ah / 2
                }

            // True when the box hits no item other than src and dst, and no label of an edge other than ei.
            val clear: (Double, Double, Double, Double, Int, Int, Int) -> Boolean = box@{ c0, a0, c1, a1, src, dst, ei ->
                for (i in 0 until real.size) if (i != src && i != dst &&
                    overlaps(c0, a0, c1, a1, C[i], amid(i), SIZE[i] + 8, DEPTH[i] + 8)
                ) return@box false
                for (i in 0 until edges.size) if (i != ei && edges[i].labelW > 0 && edges[i].src != edges[i].dst &&
                    overlaps(c0, a0, c1, a1, labels[i][0], labels[i][1],
                        if (horiz) edges[i].labelH else edges[i].labelW,
                        if (horiz) edges[i].labelW else edges[i].labelH)
                ) return@box false
                true
            }

            // Number of other edges with a segment whose bounds overlap the box.
            val crossings: (Double, Double, Double, Double, Int) -> Int = { x0, y0, x1, y1, ei ->

                var count = 0

                for (i in 0 until edges.size) if (i != ei) {
                    val route = edges[i].route

                    var j = 3
                    while (j < route.size) {
                        // Tests only the bounding boxes of segments, and each edge counts once at
                        // most.
                        if (maxOf(route[j - 3], route[j]) > x0 && minOf(route[j - 3], route[j]) < x1 &&
                            maxOf(route[j - 2], route[j + 1]) > y0 && minOf(route[j - 2], route[j + 1]) < y1
                        ) {
                            count++; break
                        }
                        j += 3
                    }
                }
                count

            }

            // Number of other edges that start or end at the point.
            val meets: (Double, Double, Int) -> Int = { x, y, ei ->
                var count = 0
                for (i in 0 until edges.size) {
                    val route = edges[i].route
                    if (i != ei && route.size != 0) {
                        val last = route.size - 3
                        if (abs(route[0] - x) < 1 && abs(route[1] - y) < 1 || abs(route[last] - x) < 1 && abs(route[last + 1] - y) < 1) count++
                    }
                }
                count
            }

            // True when the segment runs along a segment of an edge sharing neither source nor target.
            val retraces: (Double, Double, Double, Double, Int) -> Boolean = rt@{ x0, y0, x1, y1, ei ->
                val upright = abs(x1 - x0) < 0.5
                val lo = if (upright) minOf(y0, y1) else minOf(x0, x1)
                val hi = if (upright) maxOf(y0, y1) else maxOf(x0, x1)
                val line = if (upright) x0 else y0
                for (i in 0 until edges.size) if (i != ei && edges[i].src != edges[ei].src && edges[i].dst != edges[ei].dst) {
                    val route = edges[i].route
                    var j = 3
                    while (j < route.size) {
                        val u0 = route[j - 3 + if (upright) 0 else 1]
                        val u1 = route[j + if (upright) 0 else 1]
                        if (abs(u0 - line) < NEAR && abs(u1 - line) < NEAR) {
                            val v0 = route[j - 3 + if (upright) 1 else 0];
                            val v1 = route[j + if (upright) 1 else 0]
                            // Overlap longer than 1 along the shared line counts as running on it;
                            // a touch at one point does not.
                            if (minOf(hi, maxOf(v0, v1)) - maxOf(lo, minOf(v0, v1)) > 1) return@rt true
                        }
                        j += 3
                    }
                }
                false
            }

            for (k in 0 until m) {
                val e = ledges[k];
                val ei = edgeOf[k];
                val out = edges[ei];
                val a = e.tail;
                val b = e.head;
                // Default routes stay for edges in one lane or with both ends lined up within 1
                // unit across.
                if (LANE[a] == LANE[b] || abs(C[b] - C[a]) < 1) continue        // same lane or already aligned: keep the default route

                val ac = C[a];
                val bc = C[b];
                val aa = amid(a);
                val ba = amid(b)
                val dc = jsSign(bc - ac);
                val da = jsSign(ba - aa)

                // Takes the route if it is clear and has room for the label, then marks the edge routed.
                val allClear: (DoubleArray, Double) -> Boolean = ac@{ pts, margin ->
                    var p = 2
                    while (p < pts.size) {
                        // Boxes around each segment are widened by margin and may touch only the
                        // edge's own ends.
                        if (!clear(
                                minOf(pts[p - 2], pts[p]) - margin, minOf(pts[p - 1], pts[p + 1]) - margin,
                                maxOf(pts[p - 2], pts[p]) + margin, maxOf(pts[p - 1], pts[p + 1]) + margin, a, b, ei
                            )
                        ) return@ac false
                        if (retraces(
                                px(pts[p - 2], pts[p - 1]), py(pts[p - 2], pts[p - 1]),
                                px(pts[p], pts[p + 1]), py(pts[p], pts[p + 1]), ei
                            )
                        ) return@ac false
                        p += 2
                    }
                    var lc = 0.0;
                    var la = 0.0;
                    var longest = -1.0
                    if (out.labelW > 0) {
                        // The label goes on the longest run that holds it without hitting anything.
                        val cw = e.labelW
                        val ah = e.labelH
                        p = 2
                        while (p < pts.size) {
                            val cc = (pts[p - 2] + pts[p]) / 2
                            val ca = (pts[p - 1] + pts[p + 1]) / 2
                            val across = abs(pts[p] - pts[p - 2]);
                            val alongRun = abs(pts[p + 1] - pts[p - 1])
                            val run = across + alongRun
                            p += 2
                            if (run <= longest) continue
                            if (across > 0) {
                                // A crosswise run must be 8 longer than the label width, a run
                                // along the ranks 8 longer than its height.
                                if (across < cw + 8) continue
                            } else if (alongRun < ah + 8) continue
                            if (cc - cw / 2 < 0 || cc + cw / 2 > breadthTotal ||
                                ca - ah / 2 < 0 || ca + ah / 2 > length
                            ) continue
                            if (!clear(cc - cw / 2, ca - ah / 2, cc + cw / 2, ca + ah / 2, -1, -1, ei)) continue
                            if (crossings(px(cc, ca) - out.labelW / 2, py(cc, ca) - out.labelH / 2,
                                    px(cc, ca) + out.labelW / 2, py(cc, ca) + out.labelH / 2, ei) > 0) continue
                            lc = cc; la = ca; longest = run
                        }
                        // No run can hold the label: reject the route.
                        if (longest < 0) return@ac false
                    }
                    // Add points at TURN before and after each bend.
                    val way = arrayListOf(pts[0], pts[1])
                    p = 2;
                    while (p < pts.size) {
                        val dx = pts[p] - pts[p - 2];
                        val dy = pts[p + 1] - pts[p - 1]
                        val run = abs(dx) + abs(dy)
                        val first = if (p > 2) TURN else 0.0;
                        val last = if (p + 2 < pts.size) TURN else 0.0
                        // Turn points are added only when the run is longer than both insets plus
                        // 1, so short runs keep their plain corners.
                        if (run > first + last + 1) {
                            if (first != 0.0) {
                                way += pts[p - 2] + dx / run * first; way += pts[p - 1] + dy / run * first
                            }
                            if (last != 0.0) {
                                way += pts[p] - dx / run * last; way += pts[p + 1] - dy / run * last
                            }
                        }
                        way += pts[p];
                        way += pts[p + 1];
                        p += 2
                    }
                    val newRoute = ArrayList<Double>();
                    out.route = newRoute
                    p = 0
                    while (p < way.size) {
                        // Marks each point by whether the run reaching it is crosswise; the first
                        // point takes the direction of the first run.
                        val crosswise = if (p == 0) way[0] != way[2] else way[p] != way[p - 2]
                        newRoute += px(way[p], way[p + 1])
                        newRoute += py(way[p], way[p + 1])
                        // A crosswise run takes the opposite flag of the rank axis.
                        newRoute += if (crosswise) 1 - axis else axis
                        p += 2
                    }
                    if (out.labelW > 0) {
                        out.labelX = px(lc, la);
                        out.labelY = py(lc, la);
                        labels[ei] = doubleArrayOf(lc, la)
                    }
                    routed[k] = 1
                    return@ac true
                }
                // Try both elbows first, then bypasses through the lane channels, cheapest first.
                val crossFirst = doubleArrayOf(ac + dc * SIZE[a] / 2, aa, bc, aa, bc, ba - da * DEPTH[b] / 2)
                if (allClear(crossFirst, 2.0)) continue
                val alongFirst = doubleArrayOf(ac, aa + da * DEPTH[a] / 2, ac, ba, bc - dc * SIZE[b] / 2, ba)
                if (allClear(alongFirst, 2.0)) continue
                // Bypasses cost more, so they are tried only under a smaller work limit.
                if (work > 250_000.0) continue
                val around = ArrayList<Around>()
                // The higher-numbered lane is tried first; ties in cost then keep that order only
                // if the sort is stable.
                val laneOrder = if (LANE[a] < LANE[b]) intArrayOf(LANE[b], LANE[a]) else intArrayOf(LANE[a], LANE[b])
                for (lane in laneOrder) {
                    // Channels run inside the lane margin on both sides.
                    val inset = maxOf(pad[lane] - LEG, minOf(pad[lane] / 2, 6.0))
                    val chs = doubleArrayOf(laneStart[lane] + inset, laneStart[lane + 1] - inset)
                    for (ch in chs) {
                        // A channel too close to an endpoint would hook across that node.
                        if (abs(ch - ac) < SIZE[a] / 2 + 4 || abs(ch - bc) < SIZE[b] / 2 + 4) continue
                        val pts = doubleArrayOf(
                            ac + jsSign(ch - ac) * SIZE[a] / 2, aa,
                            ch, aa, ch, ba,
                            bc + jsSign(ch - bc) * SIZE[b] / 2, ba
                        )
                        // Cost: shared endpoints and crossings dominate, then route length.
                        var cost = (meets(px(pts[0], pts[1]), py(pts[0], pts[1]), ei) +
                            meets(px(pts[6], pts[7]), py(pts[6], pts[7]), ei)) * 1e6
                        var p = 2
                        while (p < pts.size) {
                            val x0 = px(pts[p - 2], pts[p - 1]);
                            val y0 = py(pts[p - 2], pts[p - 1])
                            val x1 = px(pts[p], pts[p + 1]);
                            val y1 = py(pts[p], pts[p + 1])
                            cost += crossings(minOf(x0, x1), minOf(y0, y1), maxOf(x0, x1), maxOf(y0, y1), ei) * 1e6 +
                                abs(x1 - x0) + abs(y1 - y0)
                            p += 2
                        }
                        around += Around(pts, cost, lane)
                    }
                }
                around.sortWith { p, q -> cmp(p.cost - q.cost) }
                // Bypasses are checked with a tighter margin of 1 than the elbows' 2.
                val way = around.firstOrNull { allClear(it.pts, 1.0) }
                if (way != null) {
                    used[way.lane] = 1
                }
            }
        }

        return LanePlaced(if (horiz) length else breadthTotal, if (horiz) breadthTotal else length, routed, used, work)
    }

    var plain = IntArray(m)
    var margins = IntArray(laneCount)
    // Plain edges and lane margins depend on each other: re-place until they settle.
    var placed = place(plain, margins)
    var round = 0
    while (round < ROUNDS && placed.work <= 250_000.0) {
        // In the first round every edge that got a reroute turns plain; later rounds only drop
        // edges that lost their route.
        val next = if (round == 0) placed.routed else IntArray(m) { plain[it] and placed.routed[it] }

        // Stops once both the plain set and the lane margins match the previous round.
        if (next.indices.all { next[it] == plain[it] } && placed.margins.indices.all { placed.margins[it] == margins[it] }) break
        plain = next; margins = placed.margins; placed = place(plain, margins)
        round++
    }
    // A plain edge that lost its route: fall back to relays everywhere.
    if (plain.indices.any { plain[it] != 0 && placed.routed[it] == 0 }) placed = place(IntArray(m), IntArray(laneCount))

    return CompoundResult(placed.width, placed.height)
}

/** Point where the line from the centre of [from] towards the centre of [to] leaves [from]'s box. */
private fun border(from: CNode, to: CNode): Pair<Double, Double> {
    val dx = to.x - from.x
    val dy = to.y - from.y
    // Half sizes of at least 0.5 keep a zero-sized node from dividing by zero.
    val hw = maxOf(from.w / 2, 0.5)
    val hh = maxOf(from.h / 2, 0.5)

    // When the other centre lies inside this box, the nearer side is taken, using the other node's
    // coordinate along it.
    if (abs(dx) < hw && abs(dy) < hh) {
        val toSide = hw - abs(dx)
        val toEnd = hh - abs(dy)
        return if (toSide < toEnd) Pair(from.x + if (dx < 0) -hw else hw, to.y)
        else Pair(to.x, from.y + if (dy < 0) -hh else hh)
    }
    val scale =
        minOf(if (dx != 0.0) hw / abs(dx) else Double.POSITIVE_INFINITY, if (dy != 0.0) hh / abs(dy) else Double.POSITIVE_INFINITY)
    return Pair(from.x + dx * scale, from.y + dy * scale)
}
