/*
 * Computes connector routes between boxes as SVG path data plus the geometry needed to place
 * arrowheads and labels. route is the entry point. A self-reference becomes a cubic loop.
 * Otherwise connect clips a straight line to the two shapes, using the hit functions on each
 * outline. When that line crosses another box, a slanted line is tried as an elbow, and an
 * axis-aligned one detours along a lane outside the crossed boxes. The shared Lanes object tracks
 * segments and ports already taken; route reads it and also records each new route there, so the
 * order in which routes are computed changes the result.
 */
package pele.diagrams.c4

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign
import kotlin.math.sqrt
import pele.js.jsHypot
import pele.js.truthy
import pele.svg.num

/**
 * The start point carries (sdx, sdy), which points back against the first segment. The end point
 * carries (edx, edy), the direction of travel into the end. x0..y1 is one chosen segment of the
 * route, and points holds the polyline as flat x,y pairs; it is empty for a self-loop.
 */
class Route(
    val d: String,
    val sx: Double, val sy: Double, val sdx: Double, val sdy: Double,
    val ex: Double, val ey: Double, val edx: Double, val edy: Double,
    val x0: Double, val y0: Double, val x1: Double, val y1: Double,
    val nx: Double, val ny: Double,
    val lean: Double, val room: Double,
    val points: DoubleArray,
)

/**
 * The horizontal reach of a self-loop beyond the box's right edge.
 */
private const val LOOP = 28.0
/**
 * The minimum gap between a detour lane and the outermost box edge it passes.
 */
const val LANE = 20.0
/**
 * The spacing between successive detour lane candidates, and the minimum spacing in across.
 */
private const val LANE_STEP = 7.0
/**
 * The upper limit on the radius of rounded corners in path.
 */
private const val CORNER = 8.0
private const val LEAN = 30.0
const val NARROW = 88.0
private const val WIDE = 160.0
const val LABEL_PAD = 8.0
/**
 * The height above a person's body rectangle; hit treats it as the head area.
 */
const val HEAD = 26.0
/**
 * Lane candidates closer than this to either side of a gap are dropped.
 */
private const val NEAR = 6.0
private const val FRAME_NEAR = 3.0
private const val PORT_STEP = 12.0

/**
 * w / 14 clamped to [6, 12]. For example, w = 112 gives 8, w = 56 gives 6, and w = 300 gives 12.
 */
fun cylRy(w: Double): Double = min(12.0, max(6.0, w / 14))

/**
 * h / 4 capped at 12, with no lower limit; h = 40 gives 10.
 */
fun queueRx(h: Double): Double = min(12.0, h / 4)

/**
 * Clips the segment p + t·d, for t in 0..1, against each axis slab. It returns the first t at
 * which the segment is inside the rectangle: 0 if p is already inside, infinity if it misses.
 * Example: rect x 0..10, y 0..10, p = (-5, 5), d = (20, 0) gives t1 = 0.25 and t2 = 0.75, so the
 * result is 0.25.
 */
private fun hitRect(x0: Double, y0: Double, x1: Double, y1: Double, px: Double, py: Double, dx: Double, dy: Double): Double {
    var tNear = 0.0
    var tFar = 1.0
    // With no motion along an axis, p must already lie within that slab, or there can be no hit.
    if (dx == 0.0) { if (px < x0 || px > x1) return Double.POSITIVE_INFINITY }
    else {
        val t1 = (x0 - px) / dx; val t2 = (x1 - px) / dx
        tNear = max(tNear, min(t1, t2)); tFar = min(tFar, max(t1, t2))
    }
    if (dy == 0.0) { if (py < y0 || py > y1) return Double.POSITIVE_INFINITY }
    else {
        val t1 = (y0 - py) / dy; val t2 = (y1 - py) / dy
        tNear = max(tNear, min(t1, t2)); tFar = min(tFar, max(t1, t2))
    }
    return if (tNear <= tFar) tNear else Double.POSITIVE_INFINITY
}
/**
 * Scales the ellipse to a unit circle and solves a·t² + b·t + c = 0 for the entry root. Example:
 * unit circle at the origin, p = (-2, 0), d = (4, 0) gives a = 16, b = -16, c = 3, and disc = 64.
 * Then t = (16 - 8) / 32 = 0.25, the point (-1, 0). A start inside the ellipse (c ≤ 0) returns 0.
 */
private fun hitEllipse(cx: Double, cy: Double, rx: Double, ry: Double, px: Double, py: Double, dx: Double, dy: Double): Double {
    val ox = (px - cx) / rx; val oy = (py - cy) / ry
    val dxn = dx / rx; val dyn = dy / ry
    val a = dxn * dxn + dyn * dyn
    val b = 2 * (dxn * ox + dyn * oy)
    val c = ox * ox + oy * oy - 1
    val disc = b * b - 4 * a * c
    // a is zero when the segment has zero length.
    if (a == 0.0 || disc < 0) return Double.POSITIVE_INFINITY
    val t = (-b - sqrt(disc)) / (2 * a)
    return if (t in 0.0..1.0) t else if (c <= 0) 0.0 else Double.POSITIVE_INFINITY
}
/**
 * Returns the first t at which the segment p→q touches the box's drawn outline. Compound forms
 * take the minimum over their parts. A person is a body rectangle below HEAD plus a head circle of
 * radius 13 centred at y + 14. A cyl is a middle rectangle plus top and bottom ellipses. An h-cyl
 * is a rectangle plus left and right end ellipses.
 */
private fun hit(box: Box, px: Double, py: Double, qx: Double, qy: Double): Double {
    val x = box.x; val y = box.y; val w = box.w; val h = box.h
    val dx = qx - px; val dy = qy - py
    return when {
        box.form == "person" -> minOf(
            hitRect(x, y + HEAD, x + w, y + h, px, py, dx, dy),
            hitEllipse(x + w / 2, y + 14, 13.0, 13.0, px, py, dx, dy))
        box.form == "cyl" -> { val ry = cylRy(w)
            minOf(hitRect(x, y + ry, x + w, y + h - ry, px, py, dx, dy),
                  hitEllipse(x + w / 2, y + ry, w / 2, ry, px, py, dx, dy),
                  hitEllipse(x + w / 2, y + h - ry, w / 2, ry, px, py, dx, dy)) }
        box.form == "h-cyl" -> { val rx = queueRx(h)
            minOf(hitRect(x + rx, y, x + w - rx, y + h, px, py, dx, dy),
                  hitEllipse(x + rx, y + h / 2, rx, h / 2, px, py, dx, dy),
                  hitEllipse(x + w - rx, y + h / 2, rx, h / 2, px, py, dx, dy)) }
        else -> hitRect(x, y, x + w, y + h, px, py, dx, dy)
    }
}
/**
 * Walks consecutive point pairs of a flat x,y array. Arrays shorter than four numbers have no
 * segment and give false.
 */
fun crosses(points: DoubleArray, x0: Double, y0: Double, x1: Double, y1: Double): Boolean {
    var k = 2
    while (k < points.size) {
        val px = points[k - 2]; val py = points[k - 1]
        if (hitRect(x0, y0, x1, y1, px, py, points[k] - px, points[k + 1] - py) <= 1.0) return true
        k += 2
    }
    return false
}
/**
 * Edges are inclusive, so identical boxes contain each other.
 */
private fun contains(outer: Box, inner: Box): Boolean =
    outer.x <= inner.x && outer.y <= inner.y && outer.x + outer.w >= inner.x + inner.w && outer.y + outer.h >= inner.y + inner.h
/**
 * Returns [startX, startY, endX, endY], with the start on a's outline and the end on b's. For
 * boxes that don't nest, the line runs through the middle of their shared span when there is one.
 * For example, a spanning x 0..100 and b spanning x 60..200 give a vertical line at x = 80.
 * Without overlap the line joins the two centres.
 */
private fun connect(a: Box, b: Box, shift: Double): DoubleArray {
    val ax = a.x + a.w / 2; val ay = a.y + a.h / 2
    val bx = b.x + b.w / 2; val by = b.y + b.h / 2
    val down = contains(a, b)
    if (!down && !contains(b, a)) {
        var start = ax; var startY = ay; var end = bx; var endY = by
        val sharedX0 = max(a.x, b.x); val sharedX1 = min(a.x + a.w, b.x + b.w)
        val sharedY0 = max(a.y, b.y); val sharedY1 = min(a.y + a.h, b.y + b.h)
        if (sharedX0 < sharedX1) { val m = (sharedX0 + sharedX1) / 2; start = m; end = m }
        else if (sharedY0 < sharedY1) { val m = (sharedY0 + sharedY1) / 2; startY = m; endY = m }
        var lx = end - start; var ly = endY - startY
        // Guards against identical centres, which would otherwise divide by zero.
        var ln = jsHypot(lx, ly); if (ln == 0.0 || ln.isNaN()) ln = 1.0
        lx /= ln; ly /= ln
        // The unit normal scaled by shift, used to offset the whole line sideways.
        val ox = -ly * shift; val oy = lx * shift
        // ta is measured from the far end back towards a, so end + (start - end)·ta is where the
        // line enters a.
        var ta = hit(a, end + ox, endY + oy, start + ox, startY + oy)
        var tb = hit(b, start + ox, startY + oy, end + ox, endY + oy)
        // The shifted line is kept only if it still meets both shapes. Otherwise the line goes
        // centre to centre with no offset.
        if (ta <= 1.0 && tb <= 1.0) { start += ox; startY += oy; end += ox; endY += oy }
        else { start = ax; startY = ay; end = bx; endY = by
            ta = min(hit(a, end, endY, start, startY), 1.0)
            tb = min(hit(b, start, startY, end, endY), 1.0) }
        return doubleArrayOf(end + (start - end) * ta, endY + (startY - endY) * ta,
                             start + (end - start) * tb, startY + (endY - startY) * tb)
    }
    // One box nests in the other: the line leaves the inner box towards the nearest side of the outer one.
    val outer = if (down) a else b
    val inner = if (down) b else a
    val ix = inner.x + inner.w / 2; val iy = inner.y + inner.h / 2
    val left = inner.x - outer.x
    val right = outer.x + outer.w - inner.x - inner.w
    val top = inner.y - outer.y
    val bottom = outer.y + outer.h - inner.y - inner.h
    val least = minOf(left, right, top, bottom)
    val ox = if (least == left) outer.x else if (least == right) outer.x + outer.w else ix
    val oy = if (least != left && least != right) (if (least == bottom) outer.y + outer.h else outer.y) else iy
    val t = min(hit(inner, ox, oy, ix, iy), 1.0)
    val mx = ox + (ix - ox) * t; val my = oy + (iy - oy) * t
    // The point order follows a then b, so the outer-side point comes first when a is the outer
    // box.
    return if (down) doubleArrayOf(ox, oy, mx, my) else doubleArrayOf(mx, my, ox, oy)
}
/**
 * Turns an axis-aligned polyline into SVG path data. The start is moved forward along the first
 * segment by startTrim, and the end is pulled back by endTrim. Each interior vertex becomes a
 * straight run that stops r short of it, then a quadratic curve with the vertex as its control
 * point.
 */
private fun path(points: DoubleArray, startTrim: Double, endTrim: Double): String {
    val n = points.size
    var sx = sign(points[2] - points[0]); var sy = sign(points[3] - points[1])
    var d = "M${num(points[0] + sx * startTrim)},${num(points[1] + sy * startTrim)}"
    var i = 2
    while (i < n - 2) {
        val px = points[i]; val py = points[i + 1]
        val ax = sign(px - points[i - 2]); val ay = sign(py - points[i - 1])
        val bx = sign(points[i + 2] - px); val by = sign(points[i + 3] - py)
        // For an axis-aligned segment, |dx + dy| is its length, so r is at most CORNER and at most
        // half of each neighbouring segment. Example: (0,0)→(0,30)→(30,30) gives r = 8, which
        // emits V22 Q0,30 8,30.
        val r = min(CORNER, min(abs(px - points[i - 2] + py - points[i - 1]) / 2,
                                 abs(points[i + 2] - px + points[i + 3] - py) / 2))
        d += (if (truthy(ax)) "H${num(px - ax * r)}" else "V${num(py - ay * r)}") +
             "Q${num(px)},${num(py)} ${num(px + bx * r)},${num(py + by * r)}"
        i += 2
    }
    sx = sign(points[n - 2] - points[n - 4]); sy = sign(points[n - 1] - points[n - 3])
    // Needs at least two points. The last run is H when the final segment moves in x, otherwise V.
    d += if (truthy(sx)) "H${num(points[n - 2] - sx * endTrim)}" else "V${num(points[n - 1] - sy * endTrim)}"
    return d
}
/**
 * Returns true when no box other than the two endpoints, compared by identity, is crossed by any
 * segment.
 */
private fun clearOf(points: DoubleArray, others: List<Box>, a: Box, b: Box): Boolean {
    for (other in others) {
        if (other === a || other === b) continue
        if (crosses(points, other.x, other.y, other.x + other.w, other.y + other.h)) return false
    }
    return true
}
/**
 * Wraps a polyline as a Route. along is the index of the x coordinate of the segment reported as
 * x0..y1, and ny is always 0.
 */
private fun bent(points: DoubleArray, along: Int, startTrim: Double, endTrim: Double,
                 nx: Double = 0.0, lean: Double = 0.0, room: Double = WIDE): Route {
    val n = points.size
    return Route(path(points, startTrim, endTrim),
        points[0], points[1], -sign(points[2] - points[0]), -sign(points[3] - points[1]),
        points[n - 2], points[n - 1], sign(points[n - 2] - points[n - 4]), sign(points[n - 1] - points[n - 3]),
        points[along], points[along + 1], points[along + 2], points[along + 3], nx, 0.0, lean, room, points)
}
// Candidate lane positions across a gap, alternating outwards from its middle.
private fun across(lo: Double, hi: Double): List<Double> {
    // Offsets alternate mid, +step, -step, +2·step, and so on, up to ±4·step. Only those at least
    // NEAR inside the gap are kept. Example: lo = 0 and hi = 40 give step 10 and [20, 30, 10]. A
    // gap under 12 wide gives an empty list.
    val out = arrayListOf<Double>()
    val mid = (lo + hi) / 2
    val step = max(LANE_STEP, (hi - lo) / 4)
    var k = 0
    while (k < 9) {
        val at = mid + (if ((k and 1) != 0) 1.0 else -1.0) * ceil(k / 2.0) * step
        if (at >= lo + NEAR && at <= hi - NEAR) out.add(at)
        k++
    }
    return out
}
/**
 * Looks for three-segment orthogonal routes. If the boxes are separated in x, it tries
 * horizontal-vertical-horizontal through a vertical lane in that gap. If they are separated in y,
 * it tries vertical-horizontal-vertical. Returns null when nothing qualifies. On success it
 * commits the route to lanes and claims both ports.
 */
private fun elbow(a: Box, b: Box, others: List<Box>, lanes: Lanes, startTrim: Double, endTrim: Double): Route? {
    val ax = a.x + a.w / 2; val ay = a.y + a.h / 2
    val bx = b.x + b.w / 2; val by = b.y + b.h / 2
    var best: Best? = null
    // Rejects routes that cross another box or use a lane that lanes reports as not free.
    // Otherwise it keeps the cheapest so far.
    fun consider(points: DoubleArray, upright: Boolean, sides: IntArray) {
        if (!clearOf(points, others, a, b)) return
        var i = 2
        while (i < points.size) {
            // up marks a vertical segment. free receives the orientation, the fixed coordinate,
            // and the two ends of the span.
            val up = points[i] == points[i - 2]
            if (!lanes.free(up, if (up) points[i] else points[i + 1],
                                if (up) points[i - 1] else points[i - 2], if (up) points[i + 1] else points[i])) return
            i += 2
        }
        // At a million per crossing, fewer crossings always win over any realistic difference in
        // length.
        var cost = lanes.crossings(points) * 1_000_000.0
        i = 2
        while (i < points.size) { cost += abs(points[i] - points[i - 2]) + abs(points[i + 1] - points[i - 1]); i += 2 }
        val current = best
        if (current == null || cost < current.cost) best = Best(points, cost, upright, sides)
    }
    if (a.x + a.w <= b.x || b.x + b.w <= a.x) {
        val right = bx > ax
        val down = sign(by - ay)
        // Sides in this file follow 0 left, 1 right, 2 top, 3 bottom. A rightward route leaves a's
        // right side and enters b's left.
        val pair = if (right) intArrayOf(1, 0) else intArrayOf(0, 1)
        val positions = across(if (right) a.x + a.w else b.x + b.w, if (right) b.x else a.x)
        // The first port pair and lane that gives a usable route wins.
        search@ for (y0 in lanes.ports(a, pair[0], ay + down * a.h / 4, a.y + 8, a.y + a.h - 8)) {
            for (y1 in lanes.ports(b, pair[1], by - down * b.h / 4, b.y + 8, b.y + b.h - 8)) {
                for (lane in positions) {
                    // Shoots from the lane towards a's centre along row y0, so x0 lands on a's
                    // outline.
                    val x0 = lane + (ax - lane) * min(hit(a, lane, y0, ax, y0), 1.0)
                    val x1 = lane + (bx - lane) * min(hit(b, lane, y1, bx, y1), 1.0)
                    val before = best
                    consider(doubleArrayOf(x0, y0, lane, y0, lane, y1, x1, y1), true, pair)
                    if (best !== before) break@search
                }
            }
        }
    }
    if (a.y + a.h <= b.y || b.y + b.h <= a.y) {
        val below = by > ay
        val sideways = sign(bx - ax)
        val pair = if (below) intArrayOf(3, 2) else intArrayOf(2, 3)
        val positions = across(if (below) a.y + a.h else b.y + b.h, if (below) b.y else a.y)
        search@ for (x0 in lanes.ports(a, pair[0], ax + sideways * a.w / 4, a.x + 8, a.x + a.w - 8)) {
            for (x1 in lanes.ports(b, pair[1], bx - sideways * b.w / 4, b.x + 8, b.x + b.w - 8)) {
                for (lane in positions) {
                    val y0 = lane + (ay - lane) * min(hit(a, x0, lane, x0, ay), 1.0)
                    val y1 = lane + (by - lane) * min(hit(b, x1, lane, x1, by), 1.0)
                    val before = best
                    consider(doubleArrayOf(x0, y0, x0, lane, x1, lane, x1, y1), false, pair)
                    if (best !== before) break@search
                }
            }
        }
    }
    // Only the chosen route is recorded, so rejected candidates leave lanes untouched.
    val chosen = best ?: return null
    val points = chosen.points; val upright = chosen.upright; val sides = chosen.sides
    lanes.take(points)
    // For an upright elbow the port coordinate is a y value; otherwise it is an x value.
    lanes.claim(a, sides[0], if (upright) points[1] else points[0])
    lanes.claim(b, sides[1], if (upright) points[7] else points[6])
    return bent(points, 2, startTrim, endTrim, room = if (upright) NARROW else WIDE)
}

/**
 * Route order: self-loop, then the straight clipped line. A slanted blocked line goes to elbow; an
 * axis-aligned blocked line goes to a lane detour; everything else is drawn as the straight line.
 * When others is null, no detour is attempted.
 */
internal fun route(a: Box, b: Box, shift: Double, others: List<Box>?, lanes: Lanes, startTrim: Double, endTrim: Double): Route {
    if (a === b) {
        // A self-reference loops out of the right edge and back in.
        val bulge = min(a.h / 2 - 4, 10.0)
        val n = jsHypot(LOOP, bulge)
        val rightward = a.x + a.w
        val midY = a.y + a.h / 2
        // The unit vector of (LOOP, bulge) trims both ends along the loop's direction. For a bulge
        // of 10 the length is about 29.73, giving ux ≈ 0.942 and uy ≈ 0.336.
        val ux = LOOP / n; val uy = bulge / n
        return Route(
            "M${num(rightward + ux * startTrim)},${num(midY - bulge - uy * startTrim)}" +
            "C${num(rightward + LOOP)},${num(midY - bulge * 2)} ${num(rightward + LOOP)},${num(midY + bulge * 2)} " +
            "${num(rightward + ux * endTrim)},${num(midY + bulge + uy * endTrim)}",
            rightward, midY - bulge, -ux, uy,
            rightward, midY + bulge, -ux, -uy,
            rightward + LOOP + 4, midY, rightward + LOOP + 4, midY, 1.0, 0.0, 0.0, 64.0, doubleArrayOf())
    }
    val p = connect(a, b, shift)
    val sx = p[0]; val sy = p[1]; val ex = p[2]; val ey = p[3]
    var dx = ex - sx; var dy = ey - sy
    // clean means a vertical line; sy == ey below covers the horizontal case.
    val clean = sx == ex
    var blocked = false
    // Nested boxes are never treated as blocked.
    if (others != null && !contains(a, b) && !contains(b, a)) {
        for (other in others) {
            if (other !== a && other !== b && hitRect(other.x, other.y, other.x + other.w, other.y + other.h,
                    sx, sy, ex - sx, ey - sy) <= 1.0) blocked = true
        }
    }
    if (others != null && blocked && !clean && sy != ey) {
        // A slanted line through a box becomes an elbow when one fits.
        val around = elbow(a, b, others, lanes, startTrim, endTrim)
        if (around != null) return around
        // When no elbow fits, the count goes up and the slanted straight line is used anyway.
        lanes.squeezed++
    }
    if (others != null && blocked && (clean || sy == ey)) {
        // A straight line through a box detours along a lane beside everything it would cross.
        val lo = if (clean) min(a.y, b.y) else min(a.x, b.x)
        val hi = if (clean) max(a.y + a.h, b.y + b.h) else max(a.x + a.w, b.x + b.w)
        val mx = a.x + a.w / 2; val my = a.y + a.h / 2
        val bmx = b.x + b.w / 2; val bmy = b.y + b.h / 2
        val sgn = if (clean) sign(bmy - my) else sign(bmx - mx)
        // forward names the side with the larger coordinate, right or below. A downward vertical
        // line, or a leftward horizontal one, prefers that side.
        val fwd = if (clean) ey > sy else ex < sx
        // The outermost edge, on the given side, of the two ends and every box the straight line crosses.
        fun laneOn(forward: Boolean): Double {
            // On the forward side the lane is the largest far edge; on the other side it is the
            // smallest near edge.
            var lane = if (forward) Double.NEGATIVE_INFINITY else Double.POSITIVE_INFINITY
            fun widen(box: Box) {
                val edge = if (clean) box.x else box.y
                lane = if (forward) max(lane, edge + (if (clean) box.w else box.h)) else min(lane, edge)
            }
            widen(a)
            widen(b)
            for (other in others) {
                if (other !== a && other !== b && hitRect(other.x, other.y, other.x + other.w, other.y + other.h,
                        sx, sy, ex - sx, ey - sy) <= 1.0) widen(other)
            }
            return lane
        }
        // True when no other box alongside the span reaches past the lane on that side.
        fun outside(towards: Boolean, lane: Double): Boolean {
            // Any box overlapping lo..hi that pokes past the lane on that side makes the side not
            // clear.
            for (other in others) {
                if (other === a || other === b) continue
                val overlap = if (clean) other.y < hi && other.y + other.h > lo else other.x < hi && other.x + other.w > lo
                val start = if (clean) other.x else other.y
                val end = start + if (clean) other.w else other.h
                if (overlap && if (towards) end > lane else start < lane) return false
            }
            return true
        }
        // Tries lane ± (LANE + k·LANE_STEP) for k = 0..4, so a forward lane of 300 tries 320, 327,
        // 334, 341 and 348. It returns the first candidate that is clear of boxes on a free lane,
        // with step k. Otherwise it returns the last clear candidate, or the LANE one if none is
        // clear, with step 5.
        fun along(towards: Boolean): Way {
            val lane = laneOn(towards)
            val s = if (towards) 1.0 else -1.0
            // Both ends leave through the same side: right or left for a vertical line, bottom or
            // top for a horizontal one.
            val sd = if (clean) { if (towards) 1 else 0 } else { if (towards) 3 else 2 }
            // Takes the first port candidate from lanes.ports, offset a quarter of the box towards
            // the other end.
            val p0 = if (clean) lanes.ports(a, sd, my + sgn * a.h / 4, a.y + 8, a.y + a.h - 8)[0]
                     else lanes.ports(a, sd, mx + sgn * a.w / 4, a.x + 8, a.x + a.w - 8)[0]
            val p1 = if (clean) lanes.ports(b, sd, bmy - sgn * b.h / 4, b.y + 8, b.y + b.h - 8)[0]
                     else lanes.ports(b, sd, bmx - sgn * b.w / 4, b.x + 8, b.x + b.w - 8)[0]
            fun points(at: Double): DoubleArray =
                if (clean) { val x0 = at + (mx - at) * min(hit(a, at, p0, mx, p0), 1.0)
                    val x1 = at + (bmx - at) * min(hit(b, at, p1, bmx, p1), 1.0)
                    doubleArrayOf(x0, p0, at, p0, at, p1, x1, p1) }
                else { val y0 = at + (my - at) * min(hit(a, p0, at, p0, my), 1.0)
                       val y1 = at + (bmy - at) * min(hit(b, p1, at, p1, bmy), 1.0)
                       doubleArrayOf(p0, y0, p0, at, p1, at, p1, y1) }
            var fitted = points(lane + s * LANE)
            for (k in 0..4) {
                val at = lane + s * (LANE + k * LANE_STEP)
                val candidate = points(at)
                if (!clearOf(candidate, others, a, b)) continue
                fitted = candidate
                if (lanes.free(clean, at, p0, p1)) return Way(fitted, sd, p0, p1, k)
            }
            return Way(fitted, sd, p0, p1, 5)
        }
        // A crossing costs 8, more than the largest possible step of 5.
        fun cost(way: Way): Double = lanes.crossings(way.points) * 8.0 + way.step
        // Go round the side that is clear of other boxes; when both or neither are, the cheaper way wins.
        val out = outside(fwd, laneOn(fwd))
        val back = outside(!fwd, laneOn(!fwd))
        val first = along(fwd)
        val second = if (out == back) along(!fwd) else null
        val forward = if (back && !out) !fwd
            else if (second != null && cost(second) < cost(first)) !fwd else fwd
        // The second way is computed here only when back won outright, in which case it was
        // skipped above.
        val winner = if (forward == fwd) first else second ?: along(!fwd)
        val points = winner.points; val side = winner.side; val p0 = winner.p0; val p1 = winner.p1
        val s = if (forward) 1.0 else -1.0
        // A step of 5 means no free lane was found within five tries.
        if (winner.step > 4) lanes.squeezed++
        lanes.take(points)
        lanes.claim(a, side, p0); lanes.claim(b, side, p1)
        // Vertical detours also pass s as nx and LEAN as lean.
        return if (clean) bent(points, 2, startTrim, endTrim, s, LEAN, NARROW) else bent(points, 2, startTrim, endTrim, room = WIDE)
    }
    // The straight fallback. A zero or NaN length is treated as 1, so coincident endpoints do not
    // divide by zero.
    val len = jsHypot(dx, dy).let { if (it == 0.0 || it.isNaN()) 1.0 else it }
    dx /= len; dy /= len
    // Only horizontal or vertical straight lines are recorded as taken lanes.
    if (clean || sy == ey) lanes.take(doubleArrayOf(sx, sy, ex, ey))
    val d = "M${num(sx + dx * startTrim)},${num(sy + dy * startTrim)}L${num(ex - dx * endTrim)},${num(ey - dy * endTrim)}"
    // The normal (-dy, dx) is set only when shift is truthy. room is NARROW when the line is more
    // horizontal than vertical, and WIDE otherwise.
    return Route(d, sx, sy, -dx, -dy, ex, ey, dx, dy, sx, sy, ex, ey, if (truthy(shift)) -dy else 0.0, if (truthy(shift)) dx else 0.0, 0.0, if (abs(dx) > abs(dy)) NARROW else WIDE, doubleArrayOf(sx, sy, ex, ey))
}
