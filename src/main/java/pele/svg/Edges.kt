package pele.svg

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sign
import kotlin.math.sqrt
import pele.js.JsNumberArray
import pele.js.JsRegExp
import pele.js.charCodeAt
import pele.js.jsHypot
import pele.js.jsNumber
import pele.js.jsParseFloat
import pele.js.jsReplace
import pele.js.jsRound
import pele.js.jsSlice
import pele.js.jsTrim
import pele.layout.CEdge
import pele.layout.CNode
import pele.layout.ease
import pele.text.Label

// Edge drawing: route smoothing, markers, fill detection, casings, edge
// labels, and self-loops.

/** Length of an arrow_point marker, from its tip to its base. */
internal const val ARROW = 8.0

/** How far a marker type trims the path back from its endpoint. */
internal fun markerTrim(type: String): Double = when (type) {
    "arrow_point" -> ARROW - 1.0
    "arrow_circle" -> ARROW
    "arrow_cross" -> 4.0
    else -> 0.0
}

/** Marker markup for an end at (x, y), reached along the unit direction (dx, dy). */
internal fun marker(type: String, x: Double, y: Double, dx: Double, dy: Double, color: String, stroke: String = "none"): String {
    // (px, py) is the direction turned a quarter turn, used for the marker's width.
    val px = -dy
    val py = dx
    return when (type) {
        "arrow_point" -> {
            val lx = x - dx * ARROW
            val ly = y - dy * ARROW
            // The half-width is 0.42 * 8 = 3.36.
            val w = ARROW * 0.42
            """<path class="pele-marker" d="M${num(x)},${num(y)}L${num(lx + px * w)},${num(ly + py * w)}L${num(lx - px * w)},${num(ly - py * w)}Z" fill="$color" stroke="$stroke"/>"""
        }

        "arrow_circle" -> """<circle class="pele-marker" cx="${num(x - dx * 4)}" cy="${num(y - dy * 4)}" r="3.5" fill="$color" stroke="$stroke"/>"""
        "arrow_cross" -> {
            val cx = x - dx * 4
            val cy = y - dy * 4
            val r = 3.5
            // The cross arms lie at 45 degrees to the direction, each reaching r * sqrt(2) from
            // the centre.
            val ax = (dx + px) * r
            val ay = (dy + py) * r
            val bx = (dx - px) * r
            val by = (dy - py) * r
            """<path class="pele-marker" d="M${num(cx - ax)},${num(cy - ay)}L${num(cx + ax)},${num(cy + ay)}M${num(cx - bx)},${num(cy - by)}L${num(cx + bx)},${num(cy + by)}"/>"""
        }

        else -> ""
    }
}

/** Largest fillet at a stepped curve's corner. */
private const val CORNER = 12.0

/** How far a curve's control points reach, as a fraction of the way to
 *  the turn. */
private const val HANDLE = 0.62

/** Default reach past a trimmed end. */
internal const val LEAD = 6.0

internal fun sideReach(): SideReach = SideReach()

/** Corner-smoothed path through the route's (x, y, axis) triples,
 *  trimmed by [startTrim] at the first point and [endTrim] at the last.
 *  A curving or turning end gets a straight lead-in of up to
 *  [startReach]/[endReach]; a lead-in under a pixel is left out. */
internal fun routePath(
    route: List<Double>, curve: String?, startTrim: Double, endTrim: Double,
    startReach: Double = if (startTrim > 0) startTrim + LEAD else 0.0,
    endReach: Double = if (endTrim > 0) endTrim + LEAD else 0.0,
): EdgePath {
    val linear = curve == "linear"
    val stepped = curve == "step" || curve == "stepBefore" || curve == "stepAfter"
    val xs = JsNumberArray()
    val ys = JsNumberArray()
    val axes = JsNumberArray()
    fun near(ax: Double, ay: Double, bx: Double, by: Double) = abs(ax - bx) < 0.01 && abs(ay - by) < 0.01
    var i = 0
    while (i < route.size) {
        val x = route[i]
        val y = route[i + 1]
        val a = route[i + 2]
        // Stepped curves fill in the bend between two off-axis waypoints
        // with axis-aligned runs.
        val prev = xs.size - 1
        if (stepped && prev >= 0 && abs(x - xs[prev]) >= 0.01 && abs(y - ys[prev]) >= 0.01) {
            val px = xs[prev]
            val py = ys[prev]
            val my = if (curve == "stepBefore") py else if (curve == "stepAfter") y else (py + y) / 2
            val mx = if (curve == "stepBefore") px else if (curve == "stepAfter") x else (px + x) / 2
            // Axis 0 traces vertically: the bend goes vertical, then horizontal at my, then
            // vertical again. Any other axis mirrors this through mx. Bend points that coincide
            // with an end are not added.
            val bends = if (a == 0.0) doubleArrayOf(px, my, x, my) else doubleArrayOf(mx, py, mx, y)
            for (k in 0 until 4 step 2) if (!near(bends[k], bends[k + 1], px, py) && !near(bends[k], bends[k + 1], x, y)) {
                xs.add(bends[k])
                ys.add(bends[k + 1])
                axes.add(a)
            }
        }
        xs.add(x)
        ys.add(y)
        axes.add(a)
        i += 3
    }
    var last = xs.size - 1
    // A hop is axis-aligned when either coordinate holds within 0.01.
    fun aligned(at: Int) = abs(xs[at] - xs[at - 1]) < 0.01 || abs(ys[at] - ys[at - 1]) < 0.01
    fun straight(at: Int) = linear || aligned(at)
    // Unit direction of the hop a..b; a hop not drawn straight points
    // along its traced axis.
    fun unit(a: Int, b: Int, axis: Double): DoubleArray {
        if (!straight(maxOf(a, b))) return if (axis == 0.0) {
            // A zero or NaN sign falls back to 1 so the direction is never zero.
            doubleArrayOf(0.0, sign(ys[b] - ys[a]).let { if (it != 0.0 && !it.isNaN()) it else 1.0 })
        } else {
            doubleArrayOf(sign(xs[b] - xs[a]).let { if (it != 0.0 && !it.isNaN()) it else 1.0 }, 0.0)
        }
        val dx = xs[b] - xs[a]
        val dy = ys[b] - ys[a]
        // A zero-length hop divides by 1 instead of 0 and gives a zero direction.
        val len = jsHypot(dx, dy).let { if (it != 0.0 && !it.isNaN()) it else 1.0 }
        return doubleArrayOf(dx / len, dy / len)
    }
    val (sdx, sdy) = unit(0, 1, axes[1])
    val (edx, edy) = unit(last - 1, last, axes[last])
    val sx = xs[0]
    val sy = ys[0]
    val ex = xs[last]
    val ey = ys[last]
    // The ends are pulled in along their hop by the trims. sx, sy, ex and ey keep the untrimmed
    // ends, where the markers sit.
    xs[0] += sdx * startTrim
    ys[0] += sdy * startTrim
    xs[last] -= edx * endTrim
    ys[last] -= edy * endTrim
    fun amt(i: Int) = abs(xs[i] - xs[i - 1]) + abs(ys[i] - ys[i - 1])
    // A turn joins two aligned hops of non-zero length that run on
    // different axes.
    fun turns(i: Int) = !linear && i > 0 && i < last && aligned(i) && aligned(i + 1) &&
        amt(i) >= 0.01 && amt(i + 1) >= 0.01 &&
        ((abs(xs[i] - xs[i - 1]) < 0.01) != (abs(xs[i + 1] - xs[i]) < 0.01))
    // Length of hop i projected on the direction (ux, uy).
    fun along(i: Int, ux: Double, uy: Double) = abs(xs[i] - xs[i - 1]) * abs(ux) + abs(ys[i] - ys[i - 1]) * abs(uy)
    // Length of a straight lead-in, kept within the reach past the trim
    // and a share of the run.
    fun lead(reach: Double, trim: Double, run: Double): Double {
        // For example, reach 20, trim 7 and run 40 give stub = min(7, 10) = 7, and the lead is 7 +
        // min(6, 33/4) = 13. With reach 13 the stub is 0 and the lead is 6.
        val stub = minOf(maxOf(0.0, reach - 6.0 - trim), run / 4)
        return stub + minOf(reach - trim - stub, (run - stub) / 4)
    }
    // Ends that curve or turn get a straight lead-in.
    val endLead = if (endReach > endTrim && (!straight(last) || turns(last - 1))) lead(endReach, endTrim, along(last, edx, edy)) else 0.0
    val startLead = if (startReach > startTrim && (!straight(1) || turns(1))) lead(startReach, startTrim, along(1, sdx, sdy)) else 0.0
    // The lead-in becomes a waypoint before the last point or after the
    // first.
    if (endLead >= 1.0) {
        // The end lead-in is inserted before the start one. Inserting at index 1 first would shift
        // the last point one place past `last`.
        xs.add(last, xs[last] - edx * endLead)
        ys.add(last, ys[last] - edy * endLead)
        axes.add(last, axes[last])
        last++
    }
    if (startLead >= 1.0) {
        xs.add(1, xs[0] + sdx * startLead)
        ys.add(1, ys[0] + sdy * startLead)
        axes.add(1, axes[1])
        last++
    }
    val tokens = ArrayList<Double>()
    // Every coordinate is also recorded, rounded as written, in the same command, count and
    // arguments form that tokenize produces. This lets fillUnder sample the path without reparsing
    // d.
    fun tok(v: Double): String { tokens.add(written(v)); return num(v) }
    tokens.add('M'.code.toDouble()); tokens.add(2.0)
    val d = StringBuilder().append("M").append(tok(xs[0])).append(",").append(tok(ys[0]))
    var cx = xs[0]
    var cy = ys[0]
    // Skips a point that coincides with the pen position.
    fun lineTo(x: Double, y: Double) {
        if (!near(x, y, cx, cy)) {
            tokens.add('L'.code.toDouble()); tokens.add(2.0)
            d.append("L").append(tok(x)).append(",").append(tok(y))
            cx = x
            cy = y
        }
    }
    var c = 1
    while (c <= last) {
        val x = xs[c]
        val y = ys[c]
        if (!straight(c)) {
            // An off-axis hop draws as a cubic that leaves and arrives
            // along its traced axis.
            val vertical = axes[c] == 0.0
            val run = if (vertical) y - cy else x - cx
            val rise = if (vertical) x - cx else y - cy
            val a = abs(run) * ease(rise, run)
            val h1x = if (vertical) 0.0 else sign(run) * a
            val h1y = if (vertical) sign(run) * a else 0.0
            tokens.add('C'.code.toDouble()); tokens.add(6.0)
            d.append("C").append(tok(cx + h1x)).append(",").append(tok(cy + h1y)).append(" ").append(tok(x - h1x)).append(",").append(tok(y - h1y)).append(" ").append(tok(x)).append(",").append(tok(y))
            cx = x; cy = y
        } else if (!turns(c)) {
            // A positive dot product of the incoming and outgoing hops means the path runs on in
            // the same direction, so the middle point is skipped.
            if (!(c < last && aligned(c) && aligned(c + 1) &&
                    // a straight-through waypoint adds nothing to the path
                    (x - xs[c - 1]) * (xs[c + 1] - x) + (y - ys[c - 1]) * (ys[c + 1] - y) > 0)
            ) lineTo(x, y)
        }
        else {
            // A turn rounds off with a fillet reaching half of a hop shared
            // with another turn; stepped curves use a quadratic with equal
            // fillets capped at [CORNER].
            var r1 = if (turns(c - 1)) amt(c) / 2 else amt(c)
            var r2 = if (turns(c + 1)) amt(c + 1) / 2 else amt(c + 1)
            if (stepped) {
                val rr = minOf(CORNER, r1, r2)
                r1 = rr
                r2 = rr
            }
            val h = unit(c - 1, c, axes[c])
            val out = unit(c, c + 1, axes[c + 1])
            var e1x = x - h[0] * r1
            var e1y = y - h[1] * r1
            lineTo(e1x, e1y)
            e1x = x + out[0] * r2
            e1y = y + out[1] * r2
            cx = e1x
            cy = e1y
            if (stepped) {
                tokens.add('Q'.code.toDouble()); tokens.add(4.0)
                d.append("Q").append(tok(x)).append(",").append(tok(y)).append(" ").append(tok(e1x)).append(",").append(tok(e1y))
            } else {
                val k = 1 - HANDLE
                tokens.add('C'.code.toDouble()); tokens.add(6.0)
                d.append("C").append(tok(x - h[0] * r1 * k)).append(",").append(tok(y - h[1] * r1 * k)).append(" ").append(tok(x + out[0] * r2 * k)).append(",").append(tok(y + out[1] * r2 * k)).append(" ").append(tok(e1x)).append(",").append(tok(e1y))
            }
        }
        c++
    }
    return EdgePath(d.toString(), tokens, sx, sy, -sdx, -sdy, ex, ey, edx, edy)
}

/** Powers of ten from 1e0 to 1e22, for hand-parsed decimals. */
private val TENS = DoubleArray(23) { jsNumber("1e$it") }

private fun pathPoints(d: String): List<Double> = sample(tokenize(d))

/** Splits path data into groups of command code, argument count and
 *  arguments. Plain decimals parse by hand; exponents, long mantissas
 *  and many places go through [jsNumber]. */
private fun tokenize(d: String): List<Double> {
    val out = ArrayList<Double>()
    // Numbers read before any command have no group to join and are dropped.
    var at = -1
    var i = 0
    while (i < d.length) {
        val c = d.charCodeAt(i)
        // Uppercase letters start a command, except E, which only ever appears as an exponent. The
        // command group's count starts at zero and grows with each number after it.
        if (c in 65..90 && c != 69) {
            at = out.size + 1
            out.add(c.toDouble())
            out.add(0.0)
            i++
            continue
        }
        if (c != 45 && c != 46 && (c < 48 || c > 57)) {
            i++
            continue
        }
        // A leading minus is skipped here and applied after the hand parse, so "-.5" reads as
        // -(0.5).
        var j = if (c == 45) i + 1 else i
        var m = 0.0
        var places = -1
        var k = d.charCodeAt(j)
        while (k in 48..57 || k == 46 && places < 0) {
            if (k == 46) {
                places = 0
            } else {
                m = m * 10 + k - 48
                if (places >= 0) places++
            }
            j++
            k = d.charCodeAt(j)
        }
        var v: Double
        // An exponent, a mantissa past 2^53 - 1 or more than 22 places would lose exactness by
        // hand, so the whole literal, sign and exponent included, is re-read through jsNumber.
        if ((d.charCodeAt(j) or 0x20) == 101 || m > 9.007199254740991E15 || places > 22) {
            k = d.charCodeAt(j)
            while (k == 46 || k == 101 || k == 69 || k in 48..57 ||
                (k == 45 || k == 43) && (d.charCodeAt(j - 1) or 0x20) == 101
            ) {
                j++
                k = d.charCodeAt(j)
            }
            v = jsNumber(d.jsSlice(i, j))
        } else {
            // For example, "12.5" gives m = 125 and places = 1, so the value is 125 / 10 = 12.5. A
            // bare "." gives m = 0 with no places and reads as 0.
            v = if (places > 0) m / TENS[places] else m
            if (c == 45) v = -v
        }
        if (at >= 0) {
            out.add(v)
            out[at] = out[at] + 1
        }
        i = j
    }
    return out
}

/** The value as written to two places, with negative zero folded to zero. */
private fun written(v: Double): Double {
    val n = jsRound(v * 100)
    // Values that round to zero, negative zero included, come back as plain 0.0.
    return if (n == 0.0) 0.0 else n / 100
}

/** Flattens tokenized path data into x, y pairs; curves and arcs sample
 *  eight points each, and a NaN pair separates subpaths. */
private fun sample(tokens: List<Double>): List<Double> {
    val out = ArrayList<Double>()
    var x = 0.0
    var y = 0.0
    var i = 0
    while (i < tokens.size) {
        val cmd = tokens[i].toInt()
        val count = tokens[i + 1].toInt()
        val s = i + 2
        val e = s + count
        i = e
        when (cmd) {
            65 -> {
                var k = s
                // Arc arguments come in sevens. The rotation argument at k + 2 is not read, so
                // ellipses are sampled unrotated.
                while (k + 7 <= e) {
                    arc(out, x, y, tokens[k], tokens[k + 1], tokens[k + 3], tokens[k + 4], tokens[k + 5], tokens[k + 6])
                    x = tokens[k + 5]
                    y = tokens[k + 6]
                    k += 7
                }
            }

            67, 81 -> {
                val cubic = cmd == 67
                val step = if (cubic) 6 else 4
                var k = s
                while (k + step <= e) {
                    val x1 = tokens[k]
                    val y1 = tokens[k + 1]
                    val x2 = tokens[k + 2]
                    val y2 = tokens[k + 3]
                    // A quadratic reuses its end point as the third control, and only the first
                    // two lerp levels run.
                    val x3 = if (cubic) tokens[k + 4] else x2
                    val y3 = if (cubic) tokens[k + 5] else y2
                    // Steps of 0.125 are exact in binary, so the loop stops at exactly t = 1 after
                    // eight samples.
                    var t = 0.125
                    while (t <= 1.0) {
                        var ax = x + (x1 - x) * t
                        var ay = y + (y1 - y) * t
                        var bx = x1 + (x2 - x1) * t
                        var by = y1 + (y2 - y1) * t
                        if (cubic) {
                            val qx = x2 + (x3 - x2) * t
                            val qy = y2 + (y3 - y2) * t
                            ax += (bx - ax) * t
                            ay += (by - ay) * t
                            bx += (qx - bx) * t
                            by += (qy - by) * t
                        }
                        out.add(ax + (bx - ax) * t)
                        out.add(ay + (by - ay) * t)
                        t += 0.125
                    }
                    x = x3
                    y = y3
                    k += step
                }
            }

            72, 86 -> for (k in s until e) {
                if (cmd == 72) x = tokens[k] else y = tokens[k]
                out.add(x)
                out.add(y)
            }

            else -> {
                var k = s
                while (k + 2 <= e) {
                    // Only the first pair after an M starts a subpath. The NaN pair keeps sampling
                    // from joining separate subpaths.
                    if (cmd == 77 && k == s && out.size > 0) {
                        out.add(Double.NaN)
                        out.add(Double.NaN)
                    }
                    x = tokens[k]
                    y = tokens[k + 1]
                    out.add(x)
                    out.add(y)
                    k += 2
                }
            }
        }
    }
    return out
}

/** Samples an elliptical arc from (x1, y1) to (x2, y2) as eight points;
 *  a zero radius or a zero-length arc adds just the end point. */
private fun arc(
    out: MutableList<Double>, x1: Double, y1: Double, rxIn: Double, ryIn: Double, large: Double,
    sweep: Double, x2: Double, y2: Double,
) {
    var rx = rxIn
    var ry = ryIn
    val hx = (x1 - x2) / 2
    val hy = (y1 - y2) / 2
    if (rx != 0.0 && ry != 0.0 && (hx != 0.0 || hy != 0.0)) {
        // Radii too small to span the endpoints are scaled up until they just do. The sign of k
        // then picks one of the two candidate centres from the large-arc and sweep flags.
        val scale = maxOf(1.0, sqrt(hx * hx / (rx * rx) + hy * hy / (ry * ry)))
        rx *= scale
        ry *= scale
        val k = (if (large == sweep) -1 else 1) * sqrt(
            maxOf(
                0.0,
                (rx * rx * ry * ry - rx * rx * hy * hy - ry * ry * hx * hx) / (rx * rx * hy * hy + ry * ry * hx * hx),
            ),
        )
        val cx = k * rx * hy / ry + (x1 + x2) / 2
        val cy = -k * ry * hx / rx + (y1 + y2) / 2
        val from = StrictMath.atan2((y1 - cy) / ry, (x1 - cx) / rx)
        var turn = StrictMath.atan2((y2 - cy) / ry, (x2 - cx) / rx) - from
        val swept = sweep != 0.0 && !sweep.isNaN()
        // Forces the swept angle to run positive for sweep 1 and negative for sweep 0.
        if (swept && turn < 0.0) {
            turn += 2 * PI
        } else if (!swept && turn > 0.0) {
            turn -= 2 * PI
        }
        for (i in 1..8) {
            out.add(cx + rx * StrictMath.cos(from + turn * i / 8))
            out.add(cy + ry * StrictMath.sin(from + turn * i / 8))
        }
        return
    }
    out.add(x2)
    out.add(y2)
}

/** Whether the segment from (x, y) along (dx, dy) crosses the box
 *  l, t, r, b (Liang–Barsky clipping). */
private fun clips(x: Double, y: Double, dx: Double, dy: Double, l: Double, t: Double, r: Double, b: Double): Boolean {
    var lo = 0.0
    var hi = 1.0
    for (side in 0 until 4) {
        val p = when (side) {
            0 -> -dx
            1 -> dx
            2 -> -dy
            else -> dy
        }
        val q = when (side) {
            0 -> x - l
            1 -> r - x
            2 -> y - t
            else -> b - y
        }
        // A segment parallel to a side and outside it can never enter, so hi = -1 forces the final
        // test to fail.
        if (p == 0.0) {
            if (q < 0.0) hi = -1.0
        } else if (p < 0.0) {
            lo = maxOf(lo, q / p)
        } else {
            hi = minOf(hi, q / p)
        }
    }
    return lo < hi
}

/** Whether any segment of the sampled polyline passes through the box. */
private fun enters(points: List<Double>, l: Double, t: Double, r: Double, b: Double): Boolean {
    var k = 0
    while (k + 2 < points.size) {
        val x = points[k]
        val y = points[k + 1]
        val x2 = points[k + 2]
        val y2 = points[k + 3]
        k += 2
        // Segments entirely to one side of the box are rejected before clipping. A NaN separator
        // makes these comparisons false and its clip values NaN, so lo < hi fails and the
        // separator never counts as entering.
        if (!(x < l && x2 < l) && !(x > r && x2 > r) && !(y < t && y2 < t) && !(y > b && y2 > b) &&
            clips(x, y, x2 - x, y2 - y, l, t, r, b)
        ) return true
    }
    return false
}

/**
 * The smallest fill wholly holding a path that touches it, "" when the
 * path or a marker tip touches a fill it leaves, or null when it touches
 * none. [tokens], when given, are sampled instead of parsing [d].
 */
internal fun fillUnder(d: String, tips: DoubleArray, fills: List<Fill>, tokens: List<Double>? = null): Any? {
    if (fills.isEmpty()) return null
    val points = if (tokens != null) sample(tokens) else pathPoints(d)
    var minX = Double.POSITIVE_INFINITY
    var minY = Double.POSITIVE_INFINITY
    var maxX = Double.NEGATIVE_INFINITY
    var maxY = Double.NEGATIVE_INFINITY
    var k = 0
    while (k < points.size + tips.size) {
        val x = if (k < points.size) points[k] else tips[k - points.size]
        val y = if (k < points.size) points[k + 1] else tips[k + 1 - points.size]
        if (x < minX) minX = x
        if (x > maxX) maxX = x
        if (y < minY) minY = y
        if (y > maxY) maxY = y
        k += 2
    }
    var holder: Fill? = null
    var least = Double.POSITIVE_INFINITY
    for (fill in fills) {
        val l = fill.box[0]
        val t = fill.box[1]
        val r = fill.box[2]
        val b = fill.box[3]
        // Fill boxes are inset by half a pixel, so a path that only grazes a border does not touch
        // the fill.
        if (!(maxX < l + 0.5) && !(minX > r - 0.5) && !(maxY < t + 0.5) && !(minY > b - 0.5)) {
            var touched = enters(points, l + 0.5, t + 0.5, r - 0.5, b - 0.5)
            var j = 0
            while (j < tips.size && !touched) {
                touched = tips[j] > l + 0.5 && tips[j] < r - 0.5 && tips[j + 1] > t + 0.5 && tips[j + 1] < b - 0.5
                j += 2
            }
            if (touched) {
                // Containment uses the full box, while touching uses the inset one.
                if (!(minX < l) && !(maxX > r) && !(minY < t) && !(maxY > b)) {
                    val area = (r - l) * (b - t)
                    if (area < least) {
                        least = area
                        holder = fill
                    }
                    continue
                }
                // The first touched fill that does not hold the whole path and its tips ends the
                // search with "".
                return ""
            }
        }
    }
    return holder
}

private val RE_STROKE_DECL = JsRegExp("[\";]stroke:")
private val RE_FILL_DECL = JsRegExp("[\";]fill:([^;\"]*)")
private val RE_BG_FILL = JsRegExp(" fill=\"var\\(--_bg\\)\"", "g")

/** Ink for an edge drawn over [fill], unless [line] sets its own stroke. */
internal fun edgeInk(fill: Fill, line: String = ""): String =
    (if (RE_STROKE_DECL.test(line)) null else ink(fill.shape)) ?: ""

/** Hollow markers filled with the fill's color instead of the background. */
internal fun hollowOn(markers: String, fill: Fill): String {
    val color = RE_FILL_DECL.exec(fill.shape)?.get(1)?.jsTrim()
    return if (!color.isNullOrEmpty()) markers.jsReplace(RE_BG_FILL, " fill=\"$color\"") else markers
}

/** Edge ink for the fill under the path, "" when it crosses a fill's
 *  edge, or null when it is over no fill. */
internal fun overFills(d: String, tips: DoubleArray, fills: List<Fill>, line: String = "", tokens: List<Double>? = null): String? {
    val fill = fillUnder(d, tips, fills, tokens)
    // Anything that is not a Fill here is "" or null, passed through as it is.
    return if (fill is Fill) edgeInk(fill, line) else fill as String?
}

/** Width a casing adds around its line. */
private const val CASE = 4.0

private val RE_DECLS = listOf("stroke", "stroke-width", "opacity", "stroke-opacity")
    .associateWith { prop -> JsRegExp("[\";]$prop:([^;\"]+);") }
private val RE_PX_WIDTH = JsRegExp("^[\\d.]+(?:px)?\$")
private val RE_MARKER_CLASS = JsRegExp(" class=\"pele-marker\"", "g")

/** Background-colored casing under an edge and its markers, widened to
 *  the line's own stroke width; "" for an invisible stroke. */
internal fun casing(d: String, markers: String, line: String = "", thick: Boolean = false): String {
    val decl = { prop: String -> if (line.contains(prop)) RE_DECLS.getValue(prop).exec(line)?.get(1)?.jsTrim() else null }
    val stroke = decl("stroke")
    // No casing is drawn under an invisible stroke.
    if (stroke == "none" || stroke == "transparent") return ""
    val width = if (thick) "2.5" else decl("stroke-width")
    var attrs = ""
    var style = ""
    if (width != null && RE_PX_WIDTH.test(width)) {
        // A 1 px width needs no attribute, because the casings group's default width of 5 already
        // equals 1 + CASE.
        if (jsParseFloat(width) != 1.0) attrs = " stroke-width=\"${num(jsParseFloat(width) + CASE)}\""
    } else if (width != null) {
        // A width that is not plain pixels is widened in CSS with calc.
        style += "stroke-width:calc($width + 4px);"
    }
    for (prop in listOf("opacity", "stroke-opacity")) {
        val value = decl(prop)
        if (value != null) style += "$prop:$value;"
    }
    // The marker class is stripped from the casing copies of the markers.
    val body = "<path d=\"$d\"/>" + markers.jsReplace(RE_MARKER_CLASS, "")
    return if (attrs == "" && style == "") body
    else "<g$attrs${if (style != "") " style=\"$style\"" else ""}>$body</g>"
}

internal fun edgeCasing(path: EdgePath, startType: String, endType: String, line: String = "", thick: Boolean = false): String =
    casing(
        path.d,
        marker(startType, path.sx, path.sy, path.sdx, path.sdy, "var(--_bg)", "var(--_bg)") +
            marker(endType, path.ex, path.ey, path.edx, path.edy, "var(--_bg)", "var(--_bg)"),
        line, thick,
    )

internal fun casingsSvg(casings: String): String =
    if (casings != "") """<g class="pele-casings" fill="none" stroke="var(--_bg)" stroke-width="5" stroke-linecap="round" stroke-linejoin="round" pointer-events="none">$casings</g>"""
    else ""

/** Edge label on a background-colored box. */
internal fun edgeLabelSvg(id: String, label: Label, x: Double, y: Double, attrs: String, icons: ((String) -> String)? = null): String {
    // The box adds 4 px of padding on each side of the label.
    val w = label.width + 8
    val h = label.height
    return """<g class="pele-edge-label" data-id="${escText(id)}"><rect x="${num(x - w / 2)}" y="${num(y - h / 2)}" width="${num(w)}" height="${num(h)}" rx="3" fill="var(--_bg)"/>""" +
        labelSvg(label, x, y, attrs, icons) + "</g>"
}

/**
 * Self-loop on a node's right side (or bottom when [sideways]); the
 * [k]-th loop reaches and spreads further. Also places the edge's label
 * past the loop.
 */
internal fun loopPath(c: CNode, w: Double, h: Double, k: Int, sideways: Boolean, base: Double, trim: Double, e: CEdge): EdgePath {
    val half = (if (sideways) w else h) / 2
    // The spread is kept 4 px inside half the side, so the loop's ends stay on the node. For k = 0
    // it is 8 px.
    val spread = minOf(half - 4, 8.0 + k * 6)
    val reach = base + k * 8
    // A zero or NaN length falls back to 1.
    val len = jsHypot(reach, spread).let { if (it != 0.0 && !it.isNaN()) it else 1.0 }
    val at = { out: Double, along: Double ->
        if (sideways) "${num(c.x + along)},${num(c.y + h / 2 + out)}"
        else "${num(c.x + w / 2 + out)},${num(c.y + along)}"
    }
    // The end is trimmed along the chord from the loop's tip back to its end, not along the side.
    val tx = reach / len * trim
    val ty = spread / len * trim
    if (sideways) {
        e.labelX = c.x
        // The label sits 4 px beyond the loop's reach, centred on the node's axis.
        e.labelY = c.y + h / 2 + reach + 4 + e.labelH / 2
    } else {
        e.labelX = c.x + w / 2 + reach + 4 + e.labelW / 2
        e.labelY = c.y
    }
    return EdgePath(
        "M" + at(0.0, -spread) + "C" + at(reach, -spread * 2) + " " + at(reach, spread * 2) + " " + at(tx, spread + ty),
        sx = if (sideways) c.x - spread else c.x + w / 2,
        sy = if (sideways) c.y + h / 2 else c.y - spread,
        sdx = if (sideways) 0.0 else -1.0,
        sdy = if (sideways) -1.0 else 0.0,
        ex = if (sideways) c.x + spread else c.x + w / 2,
        ey = if (sideways) c.y + h / 2 else c.y + spread,
        edx = if (sideways) -spread / len else -reach / len,
        edy = if (sideways) -reach / len else -spread / len,
    )
}
