/*
 * Lays out a block diagram and draws it as an SVG document. draw turns each block into a measured
 * View in breadth-first order and places the views with placeViews. settleRoutes then routes every
 * edge around the placed boxes and positions its label; when several labelled edges between the
 * same two blocks crowd one another, widen enlarges a row or column gap so another layout pass can
 * spread them. The views, routes, legs and label stacks are mutable state shared across these
 * passes, so each placeViews call must come before its settleRoutes call. Once the routes settle,
 * everything is shifted by one offset, and clusters, edges, nodes and labels are written as SVG
 * groups.
 */
package pele.diagrams.block

import java.util.IdentityHashMap
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign
import kotlin.math.sin
import kotlin.math.sqrt
import pele.RenderOptions
import pele.Rendered
import pele.diagrams.common.tighten
import pele.diagrams.common.titleRoom
import pele.js.jsHypot
import pele.js.jsRound
import pele.js.jsSplit
import pele.js.jsStr
import pele.js.jsTrim
import pele.svg.EdgePath
import pele.svg.Fill
import pele.svg.ResolvedStyle
import pele.svg.num
import pele.svg.escText
import pele.svg.labelSvg
import pele.svg.markerTrim
import pele.svg.overFills
import pele.svg.edgeCasing
import pele.svg.marker
import pele.svg.casingsSvg
import pele.svg.edgeLabelSvg
import pele.svg.paints
import pele.svg.inkFill
import pele.svg.svgDocument
import pele.svg.shapeInset
import pele.svg.drawShape
import pele.svg.shapeSize
import pele.svg.shapeFilled
import pele.svg.classNames
import pele.svg.setsFill
import pele.svg.rounded
import pele.svg.resolveStyle
import pele.svg.titleLabel
import pele.text.Label
import pele.text.layoutLabel
import pele.text.defaultMeasurer
import pele.text.TextMeasurer

/**
 * Default gap inside composites, used when the block config gives no usable padding; draw lowers
 * it to at most 6 in tight mode.
 */
private const val GAP = 12.0
/**
 * Wrap width for block and edge labels, and the upper bound applied to a configured padding.
 */
private const val WRAP = 200.0
/**
 * Largest radius of the rounded bend that trace puts at the corner of an L-shaped edge.
 */
private const val CORNER = 8.0
private const val SHAPE_ATTRS = " fill=\"var(--_s)\" stroke=\"var(--_b)\""
private const val LINE_ATTRS = " stroke=\"var(--_b)\""
private val NO_CLASSES: List<String> = emptyList()
private val NO_BLOCKS: List<Block> = emptyList()

// Shared empty sentinels; gap lists are compared against these by identity before being replaced.
internal val NO_HEIGHTS: List<Double> = ArrayList()
/**
 * draw resets every view's row and column gaps to this list to undo widening, and widen swaps it
 * for a fresh list before writing to it.
 */
internal val NO_GAPS: List<Double> = ArrayList()
private val DEFAULT_CLASS: List<String> = listOf("default")
/**
 * Cap on the product of edge count and obstacle count, and on the squared edge count; above it,
 * obstacle checks or gap widening are skipped to bound the quadratic work.
 */
private const val OBSTACLE_BUDGET = 2_000_000.0
/**
 * Space left between neighbouring labels that stackLabels lines up along one leg.
 */
private const val LABEL_GAP = 4.0

/** Block types mapped to the shape names the shape drawer knows. */
private val SHAPES: Map<String, String> = mapOf(
    "square" to "rect", "round" to "rounded", "circle" to "circle", "doublecircle" to "dbl-circ",
    "diamond" to "diam", "hexagon" to "hex", "stadium" to "stadium", "subroutine" to "fr-rect",
    "cylinder" to "cyl", "rect_left_inv_arrow" to "odd", "lean_right" to "lean-r", "lean_left" to "lean-l",
    "trapezoid" to "trap-b", "inv_trapezoid" to "trap-t",
)

/** Shapes that keep their natural size instead of filling their cell. */
private val FIXED: Set<String> = setOf("circle", "dbl-circ", "diam")

/** Shapes that fill their cell's width but keep their natural height. */
private val WIDE: Set<String> = setOf("stadium", "hex", "odd", "lean-r", "lean-l", "trap-b", "trap-t")

/**
 * One over the square root of two, used to put a circle's self-loop at the 45-degree point of its
 * outline.
 */
private const val SQRT1_2 = 0.7071067811865476

/** Label positions to try, in order, as fractions along an edge leg. */
private val SPOTS: List<Double> = listOf(0.5, 0.3, 0.7, 0.15, 0.85)

// View kinds: 0 shape block, 1 block arrow, 2 composite, 3 space.
private fun isRound(v: View): Boolean = v.kind == 0 && (v.shape == "circle" || v.shape == "dbl-circ")

/** Where a vertical line at x meets the top (sign -1) or bottom (sign 1) of v's outline. */
private fun edgeY(v: View, x: Double, sign: Double): Double {
    // Starts from the half height and narrows it by shape. A circle uses its half width as radius,
    // so hw = 50 and dx = 30 give a reach of 40. A diamond shrinks linearly, so hw = 40, hh = 20
    // and dx = 20 give 10. Other shapes subtract the shape drawer's inset for the side picked by
    // sign, and arrows along x subtract OVERHANG.
    val hw = v.bw / 2
    val hh = v.bh / 2
    val dx = abs((x - v.x))
    var reach = hh
    if (isRound(v)) reach = sqrt(max(hw * hw - dx * dx, 0.0))
    else if (v.kind == 0 && v.shape == "diam") reach = hh * max(1 - dx / hw, 0.0)
    else if (v.kind == 0) reach = hh - shapeInset(v.shape, v.bw, v.bh, if (sign > 0) 2 else 0)
    else if (v.kind == 1 && arrowAxis(v.mask) == "x") reach = hh - OVERHANG
    return v.y + sign * reach
}

/** Where a horizontal line at y meets the left (sign -1) or right (sign 1) of v's outline. */
private fun edgeX(v: View, y: Double, sign: Double): Double {
    // Mirrors edgeY with the axes swapped: the half width is narrowed by the circle, the diamond
    // or the shape inset for the side picked by sign, and arrows pointing along y lose OVERHANG.
    val hw = v.bw / 2
    val hh = v.bh / 2
    val dy = abs((y - v.y))
    var reach = hw
    if (isRound(v)) reach = sqrt(max(hh * hh - dy * dy, 0.0))
    else if (v.kind == 0 && v.shape == "diam") reach = hw * max(1 - dy / hh, 0.0)
    else if (v.kind == 0) reach = hw - shapeInset(v.shape, v.bw, v.bh, if (sign > 0) 1 else 3)
    else if (v.kind == 1 && arrowAxis(v.mask) == "y") reach = hw - OVERHANG
    return v.x + sign * reach
}

/** Appends the point where the ray from v's centre toward (tx, ty) leaves v's outline. */
private fun border(v: View, tx: Double, ty: Double, out: MutableList<Double>) {
    // Scales the direction (dx, dy) by k so that it just reaches the outline. A rectangle takes
    // the smaller of hw/|dx| and hh/|dy|: with hw = 50, hh = 20 and a target 100 right and 10
    // down, k = min(0.5, 2) = 0.5, giving the point 50 right and 5 down. Circles divide the radius
    // by the distance and diamonds use the summed axis ratios. A zero distance yields the centre
    // itself.
    val dx = tx - v.x
    val dy = ty - v.y
    val hw = v.bw / 2
    val hh = v.bh / 2
    var k: Double
    if (isRound(v)) {
        val hyp = jsHypot(dx, dy)
        val d1 = if (hyp == 0.0 || hyp.isNaN()) 1.0 else hyp
        k = hw / d1
    } else if (v.kind == 0 && v.shape == "diam") {
        val sum = abs(dx) / hw + abs(dy) / hh
        val d1 = if (sum == 0.0 || sum.isNaN()) 1.0 else sum
        k = 1 / d1
    } else k = min(if (dx == 0.0) Double.POSITIVE_INFINITY else hw / abs(dx), if (dy == 0.0) Double.POSITIVE_INFINITY else hh / abs(dy))
    if (k == Double.POSITIVE_INFINITY) k = 0.0
    out.add(v.x + dx * k)
    out.add(v.y + dy * k)
}

/**
 * Sign of the cross product of the segment direction and the vector from the segment start to (x,
 * y). It tells which side of the segment's line that corner lies on, and is 0 when the corner is
 * on the line.
 */
private fun crossesBoxSide(dx: Double, y1: Double, dy: Double, x1: Double, x: Double, y: Double): Double = sign(dx * (y - y1) - dy * (x - x1))

/** Whether the segment passes through v's box shrunk by one pixel on each side. */
private fun crossesBox(x1: Double, y1: Double, x2: Double, y2: Double, v: View): Boolean {
    // Shrinking the box by one pixel lets segments that only touch or run along a border pass.
    // After the bounding test rejects segments lying wholly to one side, an axis-aligned segment
    // must cut the box. Any other segment cuts it when the four corners are not all strictly on
    // one side of its line.
    val l = v.x - v.bw / 2 + 1
    val r = v.x + v.bw / 2 - 1
    val t = v.y - v.bh / 2 + 1
    val b = v.y + v.bh / 2 - 1
    if (x1 < l && x2 < l || x1 > r && x2 > r || y1 < t && y2 < t || y1 > b && y2 > b) return false
    if (x1 == x2 || y1 == y2) return true
    val dx = x2 - x1
    val dy = y2 - y1
    val s1 = crossesBoxSide(dx, y1, dy, x1, l, t)
    if (s1 == 0.0) return true
    val s2 = crossesBoxSide(dx, y1, dy, x1, r, t)
    if (s2 != s1) return true
    val s3 = crossesBoxSide(dx, y1, dy, x1, r, b)
    if (s3 != s1) return true
    return crossesBoxSide(dx, y1, dy, x1, l, b) != s1
}

/**
 * Counts obstacles, not crossings: each view crossed by any leg of the polyline adds one. The
 * edge's own ends are skipped because the path starts on them. points holds flat x, y pairs, so
 * the loop walks consecutive point pairs.
 */
private fun hits(points: DoubleArray, s: View, t: View, obstacles: List<View>): Int {
    var count = 0
    for (v in obstacles) {
        if (v === s || v === t) continue
        var i = 0
        while (i < points.size - 3) {
            if (crossesBox(points[i], points[i + 1], points[i + 2], points[i + 3], v)) { count++; break }
            i += 2
        }
    }
    return count
}

/**
 * Returns a flat x, y list: two points for a straight edge, three for an L-shaped one. Boxes
 * overlapping by more than 6 px on both axes get one leg from the smaller box out to the nearest
 * side of the larger. Overlap on one axis gives a straight leg inside the shared band, offset by
 * shift. Otherwise an L-shaped route is chosen and, when obstacles are given, checked against
 * them.
 */
private fun routeEdge(s: View, t: View, shift: Double, obstacles: List<View>?): DoubleArray {
    val sl = s.x - s.bw / 2
    val sr = s.x + s.bw / 2
    val st = s.y - s.bh / 2
    val sb = s.y + s.bh / 2
    val tl = t.x - t.bw / 2
    val tr = t.x + t.bw / 2
    val tt = t.y - t.bh / 2
    val tb = t.y + t.bh / 2
    val x1 = max(sl, tl)
    val x2 = min(sr, tr)
    val y1 = max(st, tt)
    val y2 = min(sb, tb)
    val overX = x2 - x1 > 6
    val overY = y2 - y1 > 6

    // Example: an inner box 10 px below the outer box's top but 40 px from its bottom, left and
    // right takes the up case. The leg then runs from the inner box's top outline straight to the
    // outer box's top border.
    if (overX && overY) {
        val inner = if (s.bw * s.bh <= t.bw * t.bh) s else t
        val outer = if (inner === s) t else s
        val up = inner.y - inner.bh / 2 - (outer.y - outer.bh / 2)
        val down = outer.y + outer.bh / 2 - (inner.y + inner.bh / 2)
        val left = inner.x - inner.bw / 2 - (outer.x - outer.bw / 2)
        val right = outer.x + outer.bw / 2 - (inner.x + inner.bw / 2)
        val best = minOf(up, down, left, right)
        val points = when {
            best == down -> doubleArrayOf(inner.x, edgeY(inner, inner.x, 1.0), inner.x, outer.y + outer.bh / 2)
            best == up -> doubleArrayOf(inner.x, edgeY(inner, inner.x, -1.0), inner.x, outer.y - outer.bh / 2)
            best == right -> doubleArrayOf(edgeX(inner, inner.y, 1.0), inner.y, outer.x + outer.bw / 2, inner.y)
            else -> doubleArrayOf(edgeX(inner, inner.y, -1.0), inner.y, outer.x - outer.bw / 2, inner.y)
        }
        // Points are built from inner to outer, so they are reversed when inner is the target,
        // keeping the path running from s to t.
        return if (inner === s) points else doubleArrayOf(points[2], points[3], points[0], points[1])
    }

    if (overX) {
        // The margin keeps the leg 6 px inside the shared band, or at the band's middle when the
        // band is narrower than 12 px. Example: a band from 100 to 110 gives a margin of 5, so any
        // shift is clamped to x = 105.
        val margin = min(6.0, (x2 - x1) / 2)
        val x = min(max((x1 + x2) / 2 + shift, x1 + margin), x2 - margin)
        val down = if (t.y > s.y) 1.0 else -1.0
        return doubleArrayOf(x, edgeY(s, x, down), x, edgeY(t, x, -down))
    }
    if (overY) {
        val margin = min(6.0, (y2 - y1) / 2)
        val y = min(max((y1 + y2) / 2 + shift, y1 + margin), y2 - margin)
        val right = if (t.x > s.x) 1.0 else -1.0
        return doubleArrayOf(edgeX(s, y, right), y, edgeX(t, y, -right), y)
    }

    // across leaves s through the side facing t and turns at t.x into t's top or bottom. along
    // leaves s through its top or bottom and turns at t.y into t's side. The one matching the
    // longer of the two distances is tried first.
    val right = if (t.x > s.x) 1.0 else -1.0
    val down = if (t.y > s.y) 1.0 else -1.0
    val across = doubleArrayOf(edgeX(s, s.y, right), s.y, t.x, s.y, t.x, edgeY(t, t.x, -down))
    val along = doubleArrayOf(s.x, edgeY(s, s.x, down), s.x, t.y, edgeX(t, t.y, -right), t.y)
    val wide = abs(t.x - s.x) >= abs(t.y - s.y)
    var best = if (wide) across else along
    if (obstacles == null) return best
    // Only a lower hit count replaces the current choice, so ties keep the preferred L. The
    // straight border-to-border line is tried last and is used only when it hits strictly fewer
    // obstacles.
    var least = hits(best, s, t, obstacles)
    if (least == 0) return best
    val other = if (wide) along else across
    val count = hits(other, s, t, obstacles)
    if (count < least) { least = count; best = other }
    if (least == 0) return best
    val direct = ArrayList<Double>()
    border(s, t.x, t.y, direct)
    border(t, s.x, s.y, direct)
    val directPoints = direct.toDoubleArray()
    if (hits(directPoints, s, t, obstacles) < least) return directPoints
    return best
}

/**
 * Turns a two- or three-point route into SVG path data, pulling each end back along its leg by the
 * marker trim. ax, ay and bx, by become the unit directions of the first and last legs.
 */
private fun trace(p: DoubleArray, startTrimIn: Double, endTrimIn: Double): EdgePath {
    var startTrim = startTrimIn
    var endTrim = endTrimIn
    val n = p.size
    val sx = p[0]
    val sy = p[1]
    val ex = p[n - 2]
    val ey = p[n - 1]
    var ax = p[2] - sx
    var ay = p[3] - sy
    val first = jsHypot(ax, ay)
    val firstOr = if (first == 0.0 || first.isNaN()) 1.0 else first
    ax /= firstOr
    ay /= firstOr
    var bx = ex - p[n - 4]
    var by = ey - p[n - 3]
    val last = jsHypot(bx, by)
    val lastOr = if (last == 0.0 || last.isNaN()) 1.0 else last
    bx /= lastOr
    by /= lastOr

    // When a single straight leg is shorter than both trims together, the trims shrink in
    // proportion: a 10 px leg with two 8 px trims keeps 5 px trimmed at each end.
    if (n == 4 && startTrim + endTrim > first) {
        val scale = first / (startTrim + endTrim)
        startTrim *= scale
        endTrim *= scale
    }
    // Each trim is capped at its leg length so a trimmed end stays on its own leg.
    startTrim = min(startTrim, first)
    endTrim = min(endTrim, last)

    var d = "M" + num(sx + ax * startTrim) + "," + num(sy + ay * startTrim)
    if (n == 6) {
        // The bend radius is at most CORNER, and smaller when the trimmed legs are shorter, so the
        // curve does not run past a trimmed end. The quadratic curve uses the corner point as its
        // control point.
        val r = max(0.0, min(CORNER, min(first - startTrim, last - endTrim)))
        d += "L" + num(p[2] - ax * r) + "," + num(p[3] - ay * r)
        d += "Q" + num(p[2]) + "," + num(p[3]) + " " + num(p[2] + bx * r) + "," + num(p[3] + by * r)
    }
    d += "L" + num(ex - bx * endTrim) + "," + num(ey - by * endTrim)
    // The start direction is negated, so it points back out of the path, away from the second
    // point.
    return EdgePath(d, null, sx, sy, -ax, -ay, ex, ey, bx, by)
}

/**
 * Angle from the loop centre (px, py) to the point at angle `at` on v's circle, with y flipped
 * because SVG y grows downward.
 */
private fun loopArcAngle(v: View, hw: Double, py: Double, px: Double, at: Double): Double =
    atan2(v.y - hw * sin(at) - py, v.x + hw * cos(at) - px)

/** Centre, radius and start and end angles of the k-th self-loop arc on v. */
private fun loopArc(v: View, k: Int): DoubleArray {
    // The loop radius starts at 10 and grows by 5 px per extra loop on the same view, clamped
    // between 1 and the smaller half-size. The second loop on a 60 by 24 box gets min(15, 12) =
    // 12.
    val hw = v.bw / 2
    val hh = v.bh / 2
    val r = max(1.0, min((10 + 5 * (k - 1.0)), min(hw, hh)))
    // A circle's loop is centred on its outline at 45 degrees up and right. half is the angle on
    // the node circle spanned by a chord of length r, so both loop ends sit where the loop circle
    // crosses the node's outline.
    if (isRound(v)) {
        val px = v.x + hw * SQRT1_2
        val py = v.y - hw * SQRT1_2
        val half = 2 * asin(min(1.0, r / (2 * hw)))
        return doubleArrayOf(px, py, r, loopArcAngle(v, hw, py, px, Math.PI / 4 + half), loopArcAngle(v, hw, py, px, Math.PI / 4 - half))
    }
    // A diamond's loop is centred on the midpoint of its upper-right side, and its ends lie on
    // that side, one radius along it in each direction.
    if (v.kind == 0 && v.shape == "diam") {
        val slope = atan2(hh, hw)
        return doubleArrayOf(v.x + hw / 2, v.y - hh / 2, r, slope + Math.PI, slope)
    }
    // Other shapes centre the loop on the box's top-right corner. It starts at angle pi on the top
    // border and ends at pi/2 on the right border, so the three-quarter arc lying outside the box
    // joins them.
    return doubleArrayOf(v.x + hw, v.y - hh, r, Math.PI, Math.PI / 2)
}

private fun loopPath(v: View, k: Int, startTrim: Double, endTrim: Double): EdgePath {
    val arc = loopArc(v, k)
    val px = arc[0]; val py = arc[1]; val r = arc[2]; val a1 = arc[3]; val a2 = arc[4]
    // Trims are turned into angles by dividing by the radius, moving the start forward and the end
    // back along the arc.
    val from = a1 + startTrim / r
    val to = a2 - endTrim / r
    // The sweep is folded into (0, 2 pi], and the SVG large-arc flag is set when the sweep exceeds
    // pi. The box loop from pi to pi/2 is that case, at 3 pi/2 less the trims.
    var sweep = (to - from) % (2 * Math.PI)
    if (sweep <= 0) sweep += 2 * Math.PI
    val x1 = px + r * cos(from)
    val y1 = py + r * sin(from)
    val x2 = px + r * cos(to)
    val y2 = py + r * sin(to)
    val sx = px + r * cos(a1)
    val sy = py + r * sin(a1)
    val ex = px + r * cos(a2)
    val ey = py + r * sin(a2)
    // Marker directions point from the trimmed arc ends back to the untrimmed ones. With no trim,
    // they fall back to the arc tangent at each end.
    val sl = jsHypot(sx - x1, sy - y1)
    val el = jsHypot(ex - x2, ey - y2)
    return EdgePath(
        "M" + num(x1) + "," + num(y1) + "A" + num(r) + "," + num(r) + " 0 " + (if (sweep > Math.PI) 1 else 0) + " 1 " + num(x2) + "," + num(y2),
        sx = sx, sy = sy,
        sdx = if (sl > 0) (sx - x1) / sl else sin(a1), sdy = if (sl > 0) (sy - y1) / sl else -cos(a1),
        ex = ex, ey = ey,
        edx = if (el > 0) (ex - x2) / el else -sin(a2), edy = if (el > 0) (ey - y2) / el else cos(a2),
    )
}

/**
 * Does a label of this size at (x, y) overlap any obstacle, ignoring the edge's own
 * endpoints? `obstacles` is the flat views list, or views followed by title boxes so a
 * label also steps out of the space a cluster title occupies.
 */
private fun covers(x: Double, y: Double, w: Double, h: Double, s: View, t: View, obstacles: List<Any>?): Boolean {
    if (obstacles == null) return false
    for (v in obstacles) {
        if (v === s || v === t) continue
        val vx: Double
        val vy: Double
        val vw: Double
        val vh: Double
        if (v is View) { vx = v.x; vy = v.y; vw = v.bw; vh = v.bh }
        else { v as TitleBox; vx = v.x; vy = v.y; vw = v.bw; vh = v.bh }
        // Centred-box overlap test: two boxes overlap when their centres are closer than half
        // their summed sizes on both axes.
        if (abs(x - vx) < (w + vw) / 2 && abs(y - vy) < (h + vh) / 2) return true
    }
    return false
}

/**
 * The first candidate spot on the edge whose label clears every obstacle; the centre is kept
 * when all are taken.
 */
private fun labelSpot(p: DoubleArray, at: Int, w: Double, h: Double, s: View, t: View, obstacles: List<View>?): Double {
    if (obstacles == null) return 0.5
    // Spots are tried from the middle outward, each a fraction along the leg that starts at index
    // `at` of the flat point list.
    for (spot in SPOTS) {
        val x = p[at] + (p[at + 2] - p[at]) * spot
        val y = p[at + 1] + (p[at + 3] - p[at + 1]) * spot
        if (!covers(x, y, w, h, s, t, obstacles)) return spot
    }
    return 0.5
}

/**
 * Spread labelled edges sharing this pair along their straight leg; returns the extra room
 * needed when the leg is too short for them, otherwise 0.
 */
private fun stackLabels(
    stack: List<Int>,
    routes: List<Route>,
    legs: Array<DoubleArray?>,
    s: View,
    t: View,
    obstacles: List<Any>?,
): Double {
    // The stack's axis comes from its first leg; if any other leg is not aligned the same way,
    // nothing moves. lo and hi shrink to the span that all legs share.
    val vertical = legs[stack[0]]!![0] == legs[stack[0]]!![2]
    var lo = Double.NEGATIVE_INFINITY
    var hi = Double.POSITIVE_INFINITY
    // need starts at minus one gap, so n labels add n sizes and n - 1 gaps. A horizontal label
    // counts its width plus 8 px of padding.
    var need = -LABEL_GAP
    var crowded = false
    for (a in stack.indices) {
        val leg = legs[stack[a]]!!
        if ((if (vertical) leg[0] != leg[2] else leg[1] != leg[3])) return 0.0
        lo = max(lo, if (vertical) min(leg[1], leg[3]) else min(leg[0], leg[2]))
        hi = min(hi, if (vertical) max(leg[1], leg[3]) else max(leg[0], leg[2]))
        val p = routes[stack[a]]
        need += (if (vertical) p.label.height else p.label.width + 8) + LABEL_GAP
        for (b in 0 until a) {
            val q = routes[stack[b]]
            // Labels are respread only when at least two of them currently overlap, allowing 4 px
            // of padding on each side horizontally.
            if (abs(p.lx - q.lx) < (p.label.width + q.label.width) / 2 + 2 * 4 &&
                abs(p.ly - q.ly) < (p.label.height + q.label.height) / 2
            ) crowded = true
        }
    }
    if (!crowded) return 0.0
    // The shared span keeps 8 px clear at each end. Example: three vertical labels 20 px high need
    // -4 + 3 * 24 = 68 px; a 60 px span leaves room for 44, so 24 is returned for widen to add.
    if (need > hi - lo - 2 * 8) return need - (hi - lo - 2 * 8)

    val along = ArrayList<Double>()
    // Labels are laid end to end, centred in the span. If any new spot would sit on an obstacle,
    // the function returns before any label moves, so a stack is either fully respread or left as
    // routed.
    var next = (lo + hi - need) / 2
    for (i in stack) {
        val label = routes[i].label
        val lx = routes[i].lx
        val ly = routes[i].ly
        val size = if (vertical) label.height else label.width + 8
        val at = next + size / 2
        if (covers(if (vertical) lx else at, if (vertical) at else ly, label.width + 8, label.height, s, t, obstacles)) return 0.0
        along.add(at)
        next += size + LABEL_GAP
    }
    for ((k, i) in stack.withIndex()) {
        if (vertical) routes[i].ly = along[k] else routes[i].lx = along[k]
    }
    return 0.0
}

/**
 * Widen the row or column gap between the children of the nearest common ancestor that hold
 * s and t; false when there is no such gap to widen.
 */
private fun widen(
    parents: Map<Int, View>,
    s: View,
    t: View,
    vertical: Boolean,
    d: Double,
    base: IdentityHashMap<List<Double?>, List<Double?>>,
): Boolean {
    // Finds the nearest common ancestor by collecting s and all its ancestors, then climbing from
    // t until one is reached. tb is the ancestor's child that holds t, and sb the child that holds
    // s. When t is s or an ancestor of s, tb stays null; when s contains t, box is s. Neither case
    // has a gap between siblings, so both return false.
    val chain = HashSet<View>()
    var cv: View? = s
    while (cv != null) { chain.add(cv); cv = parents[cv.index] }
    var b: View? = t
    var tb: View? = null
    while (b != null && b !in chain) { tb = b; b = parents[b.index] }
    val box = b
    if (box == null || tb == null || box === s) return false
    var sb = s
    while (parents[sb.index] !== box) sb = parents[sb.index]!!

    val at: Int
    // A vertical leg means the two children sit in different rows, so the gap before the lower row
    // (index max row - 1) grows. Horizontally, the children must not share a column, and the gap
    // before the right child's column grows.
    if (vertical) {
        if (sb.row == tb.row) return false
        at = (max(sb.row, tb.row) - 1).toInt()
        // The shared empty sentinel is replaced with this view's own list before anything is
        // written.
        if (box.rowGaps === NO_GAPS) box.rowGaps = ArrayList()
    } else {
        val l = if (sb.col < tb.col) sb else tb
        val r = if (sb.col < tb.col) tb else sb
        if (r.col < l.col + l.span) return false
        at = (r.col - 1).toInt()
        if (box.colGaps === NO_GAPS) box.colGaps = ArrayList()
    }

    @Suppress("UNCHECKED_CAST")
    val gaps = (if (vertical) box.rowGaps else box.colGaps) as MutableList<Double?>
    // base records each gap list, by identity, as it was before this settle pass first touched it.
    // Several stacks on one gap therefore take the largest need instead of adding up: with a base
    // gap of 0, needs of 24 and 10 leave 24, not 34.
    if (base[gaps] == null) base[gaps] = ArrayList(gaps)
    val value = max(gaps.getOrNull(at) ?: 0.0, ((base[gaps]!!).getOrNull(at) ?: 0.0) + d)
    // Gap slots before `at` that do not exist yet are padded with null.
    while (gaps.size <= at) gaps.add(null)
    gaps[at] = value
    return true
}

/**
 * Hands drawing to tighten, which calls draw with the tight flag. Tight mode wraps narrower, caps
 * the gap at 6 px and widens only vertical stacks.
 */
public fun renderBlock(model: BlockModel, config: Map<String, Any?>, options: RenderOptions): Rendered =
    tighten(options) { tight -> draw(model, config, options, tight) }

@Suppress("UNCHECKED_CAST")
private fun draw(model: BlockModel, config: Map<String, Any?>, options: RenderOptions, tight: Boolean): Rendered {
    // Edge labels use seven eighths of the font size, rounded: 16 gives 14.
    val size: Double = options.fontSize ?: 16.0
    val edgeSize: Double = jsRound(size * 0.875)
    val measurer = options.measurer ?: defaultMeasurer(options.fontFamily, options.fontFamilyMono)
    val pad: Double = options.padding ?: 8.0
    val icons = options.icons

    // A configured block padding is used only when it is a non-negative Double, and it is capped
    // at WRAP.
    val blockMap = config["block"] as? Map<String, Any?>
    val configured = blockMap?.get("padding")
    val padDefault = if (configured is Double && configured >= 0.0) min(configured, WRAP) else GAP
    val gap = min(padDefault, if (tight) 6.0 else Double.POSITIVE_INFINITY)
    val wrap = if (tight) 80.0 else WRAP

    // Views are created breadth-first, so each view's index is its position in order; widths,
    // parents and the pair keys below rely on that. Spaces are left out of byId, so edges cannot
    // reach them.
    val root = makeView(size, measurer, wrap, tight, options, gap, model, model.root, 0)
    root.nw = 0.0; root.nh = 0.0
    val order = ArrayList<View>()
    val parents = HashMap<Int, View>()
    val byId = HashMap<String, View>()
    order.add(root)
    var oi = 0
    while (oi < order.size) {
        val parent = order[oi++]
        if (parent.kind != 2) continue
        for (child in parent.block.children ?: NO_BLOCKS) {
            val v = makeView(size, measurer, wrap, tight, options, gap, model, child, order.size)
            parent.children.add(v)
            parents[v.index] = parent
            order.add(v)
            if (v.kind != 3) byId[child.id!!] = v
        }
    }

    // Obstacles are the block and arrow boxes, so a label steps out of the nodes it would sit on.
    val obstacles = ArrayList<View>()
    val titles = ArrayList<TitleBox>()
    // Natural widths, restored before every layout pass.
    val widths = order.map { it.nw }
    // The first layout fills obstacles and titles, which the edge routing below reads.
    var content: Content = placeViews(order, widths, root, gap, obstacles, titles)

    // Resolve the edges to drawn views.
    val pairs = HashMap<Long, Int>()
    val labelled = HashSet<Long>()
    val ends = ArrayList<Pair<View, View>>()
    val drawn = ArrayList<Block>()
    // Edges whose start or end is not a drawn block are dropped. The pair key is the same for both
    // directions: with 10 views, an edge from index 7 to 3 gets 3 * 10 + 7 = 37, like one from 3
    // to 7.
    for (edge in model.edges) {
        val s = byId[edge.start ?: ""] ?: continue
        val t = byId[edge.end ?: ""] ?: continue
        val key = min(s.index, t.index).toLong() * order.size + max(s.index, t.index).toLong()
        pairs[key] = (pairs[key] ?: 0) + 1
        if (!edge.label.isNullOrEmpty()) labelled.add(key)
        ends.add(Pair(s, t))
        drawn.add(edge)
    }

    // With too many edges and boxes, obstacle checks are turned off. Routing then keeps its first
    // L choice and each label sits at its leg's middle.
    val check: List<View>? = if (drawn.size.toDouble() * obstacles.size <= OBSTACLE_BUDGET) obstacles else null
    val routes = ArrayList<Route>()
    val stacks = LinkedHashMap<Long, MutableList<Int>>()
    val legs = arrayOfNulls<DoubleArray>(drawn.size)
    var minX = 0.0; var minY = 0.0; var maxX = 0.0; var maxY = 0.0

    // Extends the running bounds to hold a box given by its centre and size.
    fun grow(x: Double, y: Double, w: Double, h: Double) {
        if (x - w / 2 < minX) minX = x - w / 2
        if (x + w / 2 > maxX) maxX = x + w / 2
        if (y - h / 2 < minY) minY = y - h / 2
        if (y + h / 2 > maxY) maxY = y + h / 2
    }

    // Restarts from the content box, adds self-loop arcs and edge labels that may stick out of it,
    // and returns the resulting width.
    fun bound(): Double {
        minX = 0.0; minY = 0.0; maxX = content.width; maxY = content.height
        for (i in routes.indices) {
            val route = routes[i]
            if (route.loop > 0) {
                val arc = loopArc(ends[i].first, route.loop)
                grow(arc[0], arc[1], 2 * arc[2] + 2, 2 * arc[2] + 2)
            }
            if (route.label.width > 0) grow(route.lx, route.ly, route.label.width + 8, route.label.height)
        }
        return maxX - minX
    }

    // Relayout happens only when the first settle widened a gap, and that settle may widen only
    // when the squared edge count fits the budget. The loop then re-lays out and re-routes up to
    // three times while gaps keep growing. Growth is allowed in the first two rounds only, so a
    // third round just re-routes against the final gaps.
    if (settleRoutes(check, stacks, ends, routes, legs, tight, parents, drawn, order, pairs, measurer, edgeSize, labelled, titles, drawn.size.toDouble() * drawn.size <= OBSTACLE_BUDGET)) {
        val before = overlapArea(routes)
        val narrow = bound()
        var grown = true
        var round = 0
        while (round < 3 && grown) {
            content = placeViews(order, widths, root, gap, obstacles, titles)
            grown = settleRoutes(check, stacks, ends, routes, legs, tight, parents, drawn, order, pairs, measurer, edgeSize, labelled, titles, round < 2)
            round++
        }
        val wide = bound()
        val maxWidth = options.maxWidth
        val room = if (maxWidth != null && maxWidth > 0) maxWidth else Double.POSITIVE_INFINITY
        // Widening is undone when label overlap did not shrink by at least 1 square pixel, or when
        // the wider drawing no longer fits the max width. Undoing resets every gap, re-lays out
        // and re-routes without growth.
        if (overlapArea(routes) > before - 1 || (wide > narrow && ceil(wide + 2 * pad) > room)) {
            for (v in order) { v.rowGaps = NO_GAPS; v.colGaps = NO_GAPS }
            content = placeViews(order, widths, root, gap, obstacles, titles)
            settleRoutes(check, stacks, ends, routes, legs, tight, parents, drawn, order, pairs, measurer, edgeSize, labelled, titles, false)
        }
    }
    // Recomputes the extents so they match the final routes.
    bound()

    // The title takes its height plus 12 px. The content is centred under a title wider than it,
    // and the offset moves the top-left extent to the padding.
    val title = titleLabel(model.title, measurer, size, if (tight) titleRoom(options) else 4000.0)
    val titleHeight = if (title.height > 0) title.height + 12 else 0.0
    val inner = max(maxX - minX, title.width)
    val ox = pad - minX + (inner - (maxX - minX)) / 2
    val oy = pad + titleHeight - minY
    // Views move here, so loop paths built later use final coordinates. Straight route points and
    // label positions are still pre-offset and are shifted as they are drawn.
    for (v in order) { v.x += ox; v.y += oy }
    val width = ceil(inner + 2 * pad)
    val height = ceil(maxY - minY + titleHeight + 2 * pad)

    var clusters = ""
    var nodes = ""
    val fills = ArrayList<Fill>()
    // Index 0 is the root, which is not drawn itself; spaces draw nothing.
    for (i in 1 until order.size) {
        val v = order[i]
        if (v.kind == 3) continue
        val classes = v.block.classes ?: NO_CLASSES
        val classes1 = classNames(classes.joinToString(" "))
        val id = escText(v.block.id!!)
        if (v.kind == 2) {
            val top = v.y - v.h / 2
            // Painted cluster rectangles are recorded so that edges crossing them can take a
            // colour from overFills.
            if (paints(v.style.shape)) fills.add(Fill(doubleArrayOf(v.x - v.w / 2, top, v.x + v.w / 2, top + v.h), v.style.shape))
            clusters += "<g class=\"pele-cluster" + classes1 + "\" data-id=\"" + id + "\">" +
                "<rect x=\"" + num(v.x - v.w / 2) + "\" y=\"" + num(top) +
                "\" width=\"" + num(v.w) + "\" height=\"" + num(v.h) +
                "\" fill=\"var(--_a)\"" + (if (setsFill(v.style.shape)) "" else " fill-opacity=\"0.5\"") +
                " stroke=\"var(--_b)\"" + rounded(v.style.shape) + "/>" +
                labelSvg(v.label, v.x, top + (v.head + gap) / 2 + 2, " class=\"pele-cluster-label\"" + inkFill(v.style, "var(--_m)") + v.style.text, icons) +
                "</g>"
            continue
        }
        val arrow = v.kind == 1
        // Block arrows are drawn from their direction mask, other kinds through the shape drawer.
        // Either way the label is offset by the view's dx, dy inside the translated group.
        val shapePart = if (arrow) drawArrow(v.mask, v.bw, v.bh, SHAPE_ATTRS + v.style.shape)
            else drawShape(v.shape, v.bw, v.bh, SHAPE_ATTRS + v.style.shape, LINE_ATTRS + v.style.line)
        // A label fill is set only for arrows and for shapes that shapeFilled reports as filled.
        val fillPart = if (arrow || shapeFilled(v.shape)) inkFill(v.style) else ""
        nodes += "<g class=\"pele-node pele-shape-" + (if (arrow) "block-arrow" else v.shape) + classes1 + "\" data-id=\"" + id + "\"" +
            " transform=\"translate(" + num(v.x) + "," + num(v.y) + ")\">" + shapePart +
            labelSvg(v.label, v.dx, v.dy, " class=\"pele-label\"" + fillPart + v.style.text, icons) + "</g>"
    }

    // Marker casings are drawn beneath the edge layer.
    var casings = ""
    var edges = ""
    var labels = ""
    for (i in routes.indices) {
        val edge = routes[i].edge
        val points = routes[i].points
        val loop = routes[i].loop
        val label = routes[i].label
        val startType = edge.arrowTypeStart ?: ""
        val endType = edge.arrowTypeEnd ?: ""

        val path: EdgePath
        if (loop > 0) {
            path = loopPath(ends[i].first, loop, markerTrim(startType), markerTrim(endType))
        } else {
            var k = 0
            // Route points were computed before the offset, so they are shifted in place here;
            // loop paths use the already shifted view.
            while (k < points.size) { points[k] += ox; points[k + 1] += oy; k += 2 }
            path = trace(points, markerTrim(startType), markerTrim(endType))
        }

        // When overFills returns an empty string, the edge gets a casing drawn beneath the edge
        // layer. A non-empty result instead becomes the edge's stroke and marker colour, and no
        // casing is added.
        val over = overFills(path.d, doubleArrayOf(path.sx, path.sy, path.ex, path.ey), fills)
        if (over == "") casings += edgeCasing(path, startType, endType, "", edge.thickness == "thick")

        val id = escText(edge.id!!)
        edges += "<g class=\"pele-edge\" data-id=\"" + id + "\"" + (if (!over.isNullOrEmpty()) " stroke=\"" + over + "\"" else "") +
            "><path d=\"" + path.d + "\"" + (if (edge.thickness == "thick") " stroke-width=\"2.5\"" else "") +
            (if (edge.pattern == "dotted") " stroke-dasharray=\"3 4\"" else "") + "/>" +
            marker(startType, path.sx, path.sy, path.sdx, path.sdy, if (!over.isNullOrEmpty()) over else "var(--_l)") +
            marker(endType, path.ex, path.ey, path.edx, path.edy, if (!over.isNullOrEmpty()) over else "var(--_l)") + "</g>"

        if (label.width > 0) {
            val x = routes[i].lx + ox
            val y = routes[i].ly + oy
            labels += edgeLabelSvg(edge.id!!, label, x, y, "", icons)
        }
    }

    // Groups are written in paint order: title, clusters, casings, edges, nodes, then edge labels.
    // Nodes therefore cover edge ends, and labels sit on top of everything.
    val body = labelSvg(title, width / 2, pad + title.height / 2, " class=\"pele-title\" font-weight=\"var(--_tw)\"") +
        (if (clusters != "") "<g class=\"pele-clusters\">$clusters</g>" else "") +
        casingsSvg(casings) +
        (if (edges != "") "<g class=\"pele-edges\" fill=\"none\" stroke=\"var(--_l)\" stroke-linecap=\"round\">$edges</g>" else "") +
        "<g class=\"pele-nodes\">$nodes</g>" +
        (if (labels != "") "<g class=\"pele-edge-labels\" font-size=\"" + jsStr(edgeSize) + "\">$labels</g>" else "")
    val svg = svgDocument("block", width, height, size, options, model, body)
    return Rendered(svg, width, height, ArrayList())
}

/** Measure one block into a view that is not placed yet. */
private fun makeView(
    size: Double,
    measurer: TextMeasurer,
    wrap: Double,
    tight: Boolean,
    options: RenderOptions,
    gap: Double,
    model: BlockModel,
    block: Block,
    index: Int,
): View {
    // Composites size from their title and spaces measure nothing; every other kind is sized from
    // its label. The kind code passed to View follows the codes noted above isRound.
    val type = block.type
    val style = if (type == "space") resolveStyle(NO_CLASSES) else styleOf(model, block)
    val textStyle = (if (style.bold) 1 else 0) or (if (style.italic) 2 else 0)
    val fontSize = style.fontSize ?: size

    if (type == "composite") {
        val label = layoutLabel(block.label, false, measurer, fontSize, if (tight) titleRoom(options) else 4000.0, textStyle)
        // The head is the title height plus 4, or 0 without a title. The natural size is the title
        // plus the gap on every side.
        val head = if (label.height > 0) label.height + 4 else 0.0
        val nw = label.width + 2 * gap
        val nh = head + 2 * gap
        return View(block, 2, index, "", label, style, 0, 0.0, 0.0, block.columns ?: -1.0, block.widthInColumns ?: 1.0, false, head, nw, nh)
    }
    if (type == "space") {
        val label = layoutLabel(null, false, measurer, fontSize, wrap)
        return View(block, 3, index, "", label, style, 0, 0.0, 0.0, -1.0, 1.0, true, 0.0, 0.0, 0.0)
    }
    if (type == "block_arrow") {
        val label = layoutLabel(block.label, false, measurer, fontSize, wrap, textStyle)
        // A block arrow whose label holds no icon and only blank text is sized as if it had no
        // label.
        val blank = label.lines.all { line -> line.all { part -> part.icon == null && jsTrim(part.text) == "" } }
        val mask = arrowMask(block.directions)
        val size1 = if (blank) arrowSize(mask, 0.0, 0.0) else arrowSize(mask, label.width, label.height)
        return View(block, 1, index, "", label, style, mask, size1.dx, size1.dy, -1.0, block.widthInColumns ?: 1.0, false, 0.0, size1.w, size1.h)
    }
    // Unknown types fall back to a plain rectangle, and a cylinder is at least 40 px taller than
    // its label.
    val shape = SHAPES[type] ?: "rect"
    val label = layoutLabel(block.label, false, measurer, fontSize, wrap, textStyle)
    val s = shapeSize(shape, label.width, label.height)
    var nh = s.h
    if (shape == "cyl") nh = max(nh, label.height + 40)
    return View(block, 0, index, shape, label, style, 0, 0.0, s.dy, -1.0, block.widthInColumns ?: 1.0, false, 0.0, s.w, nh)
}

/**
 * Restore the natural widths, run the layout, then size each box and collect the label
 * obstacles and cluster title boxes.
 */
private fun placeViews(order: List<View>, widths: List<Double>, root: View, gap: Double, obstacles: MutableList<View>, titles: MutableList<TitleBox>): Content {
    // Natural widths are restored first, so every pass starts from the measured sizes whatever the
    // previous pass left in nw.
    for (v in order) v.nw = widths[v.index]
    val content = layout(root, gap)
    obstacles.clear()
    titles.clear()
    for (v in order) {
        // Fixed shapes keep their natural size, and an arrow spanning more than one column takes
        // its cell width. Wide shapes take the cell width with their natural height; everything
        // else fills its cell.
        if (v.kind == 0 && v.shape in FIXED) { v.bw = v.nw; v.bh = v.nh }
        else if (v.kind == 1) { v.bw = if (v.span > 1) v.w else v.nw; v.bh = v.nh }
        else { v.bw = v.w; v.bh = if (v.kind == 0 && v.shape in WIDE) v.nh else v.h }
        // A cylinder's cap offset is bw / 14 clamped to 6..12, then halved: a 100 px wide cylinder
        // gets about 3.57.
        if (v.kind == 0 && v.shape == "cyl") v.dy = min(12.0, max(6.0, v.bw / 14)) / 2
        // Only shapes and arrows become obstacles. A titled composite contributes its title box
        // instead, centred where draw later writes the cluster label.
        if (v.kind == 0 || v.kind == 1) obstacles.add(v)
        else if (v.head > 0) titles.add(TitleBox(v.x, v.y - v.h / 2 + (v.head + gap) / 2 + 2, v.label.width, v.label.height))
    }
    return content
}

/**
 * Reroute every edge against the placed boxes, placing each label and collecting the
 * labelled edges that share a pair of endpoints.
 */
private fun routeEdges(
    routes: MutableList<Route>,
    stacks: LinkedHashMap<Long, MutableList<Int>>,
    drawn: List<Block>,
    ends: List<Pair<View, View>>,
    order: List<View>,
    pairs: Map<Long, Int>,
    measurer: TextMeasurer,
    edgeSize: Double,
    labelled: Set<Long>,
    check: List<View>?,
    legs: Array<DoubleArray?>,
) {
    // seen counts how many edges of each pair have been routed so far, giving each edge its index
    // k within that pair's total.
    val seen = HashMap<Long, Int>()
    routes.clear()
    stacks.clear()
    for (i in drawn.indices) {
        val s = ends[i].first
        val t = ends[i].second
        val key = min(s.index, t.index).toLong() * order.size + max(s.index, t.index).toLong()
        val total = pairs[key] ?: 1
        val k = seen[key] ?: 0
        seen[key] = k + 1
        val label = layoutLabel(drawn[i].label, false, measurer, edgeSize, WRAP)
        var points: DoubleArray
        var lx = 0.0; var ly = 0.0
        // Self-loops get no points; their label sits just right of the arc, half a radius above
        // its centre.
        if (s === t) {
            val arc = loopArc(s, k + 1)
            lx = arc[0] + arc[2] + 6 + label.width / 2
            ly = arc[1] - arc[2] / 2
            points = DoubleArray(0)
        } else {
            // Parallel edges between one pair fan out around the middle: with 3 edges and a 14 px
            // step, the shifts are -14, 0 and 14. Labelled pairs use a wider step, 23 px at an
            // edge font size of 14.
            val step = if (key in labelled) jsRound(edgeSize * 1.5) + 2 else 14.0
            val shift = (k - (total - 1) / 2.0) * step
            points = routeEdge(s, t, shift, check)
            val n = points.size
            val firstLeg = abs(points[2] - points[0]) + abs(points[3] - points[1])
            val lastLeg = abs(points[n - 2] - points[n - 4]) + abs(points[n - 1] - points[n - 3])
            // On an L-shaped route the label goes on the longer leg, comparing summed axis
            // lengths.
            val at = if (n == 6 && lastLeg > firstLeg) 2 else 0
            val spot = if (label.width > 0) labelSpot(points, at, label.width + 8, label.height, s, t, check) else 0.5
            lx = points[at] + (points[at + 2] - points[at]) * spot
            ly = points[at + 1] + (points[at + 3] - points[at + 1]) * spot
            // Only labelled edges in a pair with more than one edge keep their leg and join that
            // pair's stack for stackLabels.
            if (label.width > 0 && total > 1) {
                legs[i] = points.copyOfRange(at, at + 4)
                val stack = stacks[key]
                if (stack != null) stack.add(i) else stacks[key] = arrayListOf(i)
            }
        }
        routes.add(Route(drawn[i], points, if (s === t) (k + 1) else 0, label, lx, ly))
    }
}

/**
 * Route every edge, then spread the labels of edges that share a pair; returns `true` when a
 * crowded stack widened a gap and the layout has to run again.
 */
private fun settleRoutes(
    check: List<View>?, stacks: LinkedHashMap<Long, MutableList<Int>>, ends: List<Pair<View, View>>,
    routes: MutableList<Route>, legs: Array<DoubleArray?>, tight: Boolean, parents: Map<Int, View>,
    drawn: List<Block>, order: List<View>, pairs: Map<Long, Int>, measurer: TextMeasurer, edgeSize: Double,
    labelled: Set<Long>, titles: List<TitleBox>, grow: Boolean,
): Boolean {
    routeEdges(routes, stacks, drawn, ends, order, pairs, measurer, edgeSize, labelled, check, legs)
    // Title boxes are added to the obstacles only for stacking, so spread labels also avoid
    // cluster titles. base is fresh on each call, so each pass widens from the gaps it started
    // with.
    val blocked: MutableList<Any>? = check?.let { val list = ArrayList<Any>(it); list.addAll(titles); list }
    val base = IdentityHashMap<List<Double?>, List<Double?>>()
    var grown = false
    for (stack in stacks.values) {
        if (stack.size < 2) continue
        val s = ends[stack[0]].first
        val t = ends[stack[0]].second
        val needed = stackLabels(stack, routes, legs, s, t, blocked)
        val vertical = legs[stack[0]]!![0] == legs[stack[0]]!![2]
        // A stack widens its gap only when growth is allowed for this pass and it actually needs
        // room; in tight mode its legs must also be vertical.
        if (grow && needed > 0 && (vertical || !tight) && widen(parents, s, t, vertical, ceil(needed), base)) {
            grown = true
        }
    }
    return grown
}

/** Total area where edge label boxes overlap one another. */
private fun overlapArea(routes: List<Route>): Double {
    // Each pair of labelled edges adds the area where their boxes intersect, with 4 px of padding
    // on the left and right; unlabelled edges count for nothing.
    var area = 0.0
    for (i in routes.indices) {
        val p = routes[i]
        for (j in i + 1 until routes.size) {
            val q = routes[j]
            val pw = (p.label.width + 2 * 4) / 2
            val qw = (q.label.width + 2 * 4) / 2
            val w = min(p.lx + pw, q.lx + qw) - max(p.lx - pw, q.lx - qw)
            val h = min(p.ly + p.label.height / 2, q.ly + q.label.height / 2) -
                max(p.ly - p.label.height / 2, q.ly - q.label.height / 2)
            if (p.label.width > 0 && q.label.width > 0 && w > 0 && h > 0) area += w * h
        }
    }
    return area
}

/**
 * Splits each style string on semicolons and appends the parts in order.
 */
private fun addStyleParts(declarations: ArrayList<String>, styles: List<String>) {
    for (style in styles) {
        for (part in jsSplit(style, ";")) declarations.add(part)
    }
}

/**
 * A block's resolved style: the declarations of its classes (or of the default class when it
 * has none), followed by its own styles.
 */
private fun styleOf(model: BlockModel, block: Block): ResolvedStyle {
    // Falls back to the default class when the block has none. The block's own styles come after
    // the class declarations in the list given to resolveStyle.
    val declarations = ArrayList<String>()
    val blockClasses = block.classes
    val classes = if (blockClasses != null && blockClasses.size > 0) blockClasses else DEFAULT_CLASS
    for (name in classes) {
        val def = model.classes[name]
        if (def != null) addStyleParts(declarations, def.styles)
    }
    val blockStyles = block.styles
    if (blockStyles != null) addStyleParts(declarations, blockStyles)
    return resolveStyle(declarations)
}
