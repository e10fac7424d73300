/*
 * Places Venn circles from subset sizes and builds SVG path strings for the regions they form.
 * layoutCircles gives each set a circle whose area matches its single-set size.
 * ensurePairwiseSubsets fills in missing pairs, and distanceForOverlap, which inverts lensArea,
 * turns each pair's overlap into a wanted center distance. Two circles are placed directly, three
 * as a triangle that findSpot checks for label room, and four or more by relaxation; every step
 * mutates the Circle objects in place. regionPath intersects the given circles into corner points
 * joined by arcs.
 */
package pele.diagrams.venn

import pele.js.jsHypot
import pele.js.jsonStringify
import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign
import kotlin.math.sin
import kotlin.math.sqrt

private const val TAU = 2 * PI

// Circle layout and SVG region paths for Venn diagrams.

// Euclidean length of the 2-D vector (a, b) via jsHypot.
fun hypot(a: Double, b: Double): Double =
    jsHypot(a, b)

/**
 * Adds any pair inside a subset of three or more sets that the input lacks. Its size is a quarter
 * of the smaller single-set size, or 2.5 when either single size is unknown. For example, a triple
 * {A,B,C} with A=8, B=20 and no single C adds {A,B} of size 2 and {A,C}, {B,C} of size 2.5.
 */
fun ensurePairwiseSubsets(subsets: List<VennSubset>): List<VennSubset> {
    val present = mutableSetOf<String>()
    val sizes = mutableMapOf<String, Double>()
    for (subset in subsets) {
        // Keys are the JSON of the sorted names, so ["B","A"] and ["A","B"] count as the same
        // subset.
        present += jsonStringify(subset.sets.sorted())
        if (subset.sets.size == 1) sizes[subset.sets[0]] = subset.size
    }
    val added = mutableListOf<VennSubset>()
    for (subset in subsets) {
        if (subset.sets.size < 3) continue
        val members = subset.sets.sorted()
        for (i in 0 until members.size - 1) {
            for (j in i + 1 until members.size) {
                val pair = listOf(members[i], members[j])
                val key = jsonStringify(pair)
                if (key in present) continue
                present += key
                val a = sizes[pair[0]]
                val b = sizes[pair[1]]
                added += VennSubset(pair, if (a != null && b != null) min(a, b) / 4 else 2.5, "")
            }
        }
    }
    // The input list itself is returned when nothing was added.
    return if (added.isEmpty()) subsets else subsets + added
}

/**
 * Intersection area of two circles whose centers are d apart: zero when they are disjoint or
 * tangent, the whole smaller disc when one contains the other.
 */
fun lensArea(r1: Double, r2: Double, d: Double): Double {
    if (d >= r1 + r2) return 0.0
    val smallRadius = min(r1, r2)
    if (d <= kotlin.math.abs(r1 - r2)) return PI * smallRadius * smallRadius
    // a1 and a2 are the circular sectors cut off at each center. a3 is the kite formed by the two
    // centers and the two crossing points, twice the triangle area from Heron's formula.
    val a1 = r1 * r1 * acos((d * d + r1 * r1 - r2 * r2) / (2 * d * r1))
    val a2 = r2 * r2 * acos((d * d + r2 * r2 - r1 * r1) / (2 * d * r2))
    // The max with zero keeps rounding from giving sqrt a slightly negative product.
    val a3 = 0.5 * sqrt(max((-d + r1 + r2) * (d + r1 - r2) * (d - r1 + r2) * (d + r1 + r2), 0.0))
    return a1 + a2 - a3
}

/**
 * Center distance at which two circles overlap by the given area. Zero, negative or NaN areas give
 * touching circles; an area at least the smaller disc gives containment.
 */
fun distanceForOverlap(r1: Double, r2: Double, area: Double): Double {
    if (!(area > 0)) return r1 + r2
    if (area >= PI * (min(r1, r2) * min(r1, r2))) return kotlin.math.abs(r1 - r2)
    var low = kotlin.math.abs(r1 - r2)
    var high = r1 + r2
    // Lens area shrinks as distance grows, so an area still too large moves the lower bound up. 48
    // halvings narrow the interval by 2^48.
    repeat(48) {
        val mid = (low + high) / 2
        if (lensArea(r1, r2, mid) > area) low = mid else high = mid
    }
    return (low + high) / 2
}

/**
 * Margin of a candidate point: min over "inside" circles of (r - dist) and "outside" of
 * (dist - r). Once the running min drops below [floor], that value is returned at once,
 * since callers only ask whether the margin exceeds the floor.
 */
private fun margin(
    circles: List<Circle>, inside: List<Int>, outside: List<Int>, x: Double, y: Double, floor: Double,
): Double {
    // With both lists empty the margin stays positive infinity.
    var m = Double.POSITIVE_INFINITY
    for (index in inside) {
        val c = circles[index]
        val dx = x - c.x
        val dy = y - c.y
        val value = c.r - sqrt(dx * dx + dy * dy)
        if (value < m) {
            if (value < floor) return value
            m = value
        }
    }
    for (index in outside) {
        val c = circles[index]
        val dx = x - c.x
        val dy = y - c.y
        val value = sqrt(dx * dx + dy * dy) - c.r
        if (value < m) {
            if (value < floor) return value
            m = value
        }
    }
    return m
}

/**
 * Best label point for a region: pick the grid candidate around the smallest inside circle with
 * the largest margin (ties broken toward the mean of the inside centers), then refine it with a
 * pattern search in eight directions, halving the step whenever no direction improves.
 */
internal fun findSpot(circles: List<Circle>, inside: List<Int>, outside: List<Int>): Spot {
    // Seed at the mean of the inside centers.
    var cx = 0.0
    var cy = 0.0
    // inside must be non-empty; the grid and all tolerances scale with the smallest inside radius.
    var smallest = circles[inside[0]]
    for (index in inside) {
        val c = circles[index]
        cx += c.x / inside.size
        cy += c.y / inside.size
        if (c.r < smallest.r) smallest = c
    }
    val r = smallest.r

    var bestX = cx
    var bestY = cy
    // A floor of negative infinity gets the full, unshortened margin of the seed.
    var bestScore = margin(circles, inside, outside, bestX, bestY, Double.NEGATIVE_INFINITY)
    var bestDist = 0.0
    fun consider(px: Double, py: Double): Boolean {
        // A candidate wins on a clearly higher margin, or on an equal margin within r·1e-9 when it
        // lies closer to the seed. Otherwise the best point and the return value are unchanged.
        val score = margin(circles, inside, outside, px, py, bestScore - r * 1e-9)
        if (!(score > bestScore - r * 1e-9)) return false
        val distance = hypot(px - cx, py - cy)
        if (score > bestScore + r * 1e-9 || distance < bestDist - r * 1e-9) {
            bestX = px
            bestY = py
            bestDist = distance
            bestScore = score
            return true
        }
        return false
    }

    val GRID = 10
    for (gy in -GRID..GRID) {
        for (gx in -GRID..GRID) {
            // Keeps only offsets within a disc of radius GRID, so 317 points r/10 apart cover the
            // smallest circle.
            if (gx * gx + gy * gy > GRID * GRID) continue
            consider(smallest.x + gx * r / GRID, smallest.y + gy * r / GRID)
        }
    }

    // Local refinement: pattern search around the best grid candidate.
    var step = r / 10
    for (iter in 0 until 40) {
        if (!(step > r * 1e-6)) break
        // All eight directions are tried each round, in order, and each one measures from the best
        // point as moved by the earlier ones.
        val found = BooleanArray(8) { k ->
            val angle = k * TAU / 8
            consider(bestX + cos(angle) * step, bestY + sin(angle) * step)
        }
        if (!found.any()) step /= 2
    }

    return Spot(bestX, bestY, bestScore)
}

internal fun layoutCircles(subsets: List<VennSubset>): List<Circle> {
    val sizes = mutableMapOf<String, Double>()
    for (subset in subsets) {
        for (id in subset.sets) {
            // Sets named only in multi-set subsets get a default size of 10; the next loop
            // replaces it with any single-set size.
            if (id !in sizes) sizes[id] = 10.0
        }
    }
    for (subset in subsets) {
        if (subset.sets.size == 1) sizes[subset.sets[0]] = subset.size
    }
    val ids = sizes.keys.toList()
    val index = ids.withIndex().associate { (i, id) -> id to i }
    val maxSize = sizes.values.filter { it.isFinite() && it > 0 }.maxOrNull() ?: 10.0
    val base = sqrt(maxSize / PI)
    val n = ids.size
    val circles = Array(n) { i ->
        val size = sizes[ids[i]]!!
        // A radius of sqrt(size/π) makes the area equal the size, floored at 30% of the largest
        // radius. Sizes 100 and 1 give base ≈ 5.64, and the small radius 0.56 rises to 1.69.
        Circle(ids[i], 0.0, 0.0, max(if (size.isFinite() && size > 0) sqrt(size / PI) else 0.0, base * 0.3))
    }
    if (n < 2) return circles.toList()

    val wantDist = mutableMapOf<Pair<Int, Int>, Double>()
    for (subset in ensurePairwiseSubsets(subsets)) {
        if (subset.sets.size != 2) continue
        // Every name in the ensured subsets came from the input, so it is in index.
        val ia = index[subset.sets[0]]!!
        val ib = index[subset.sets[1]]!!
        if (ia == ib) continue
        // A pair listed more than once keeps the last size.
        wantDist[min(ia, ib) to max(ia, ib)] =
            distanceForOverlap(circles[min(ia, ib)].r, circles[max(ia, ib)].r, subset.size)
    }
    val gap = base * 0.15
    // Pairs with no overlap target are held just apart by gap.
    fun dist(a: Int, b: Int): Double = wantDist[a to b] ?: (circles[a].r + circles[b].r + gap)

    if (n == 2) {
        // The first circle stays at the origin and the second goes on the x axis.
        circles[1].x = dist(0, 1)
        return circles.toList()
    }
    if (n == 3) {
        // Place the triangle from the wanted distances; when a triple region exists, shrink the
        // triangle until that region has room for a label.
        var ab = dist(0, 1)
        var ac = dist(0, 2)
        var bc = dist(1, 2)
        val hasTriple = subsets.any { it.sets.toSet().size == 3 }
        repeat(40) {
            // Law of cosines gives the third center's x coordinate. The clamp to ±ac keeps y real
            // when the three distances break the triangle inequality.
            val bx = if (ab > 0) (ab * ab + ac * ac - bc * bc) / (2 * ab) else 0.0
            circles[1].x = ab
            circles[2].x = max(-ac, min(ac, bx))
            circles[2].y = sqrt(max(ac * ac - bx * bx, 0.0))
            if (!hasTriple) return circles.toList()
            if (findSpot(circles.toList(), listOf(0, 1, 2), emptyList()).margin > base * 0.12) {
                return circles.toList()
            }
            // Each round shrinks all sides by 6%. After 40 rounds the triangle is about 8.4% of
            // its first size.
            ab *= 0.94
            ac *= 0.94
            bc *= 0.94
        }
        return circles.toList()
    }

    // n >= 4: seed on a ring (or a grid), then relax pairwise distances toward their targets.
    var total = 0.0
    for (c in circles) total += 2 * c.r + gap
    // The pair loop costs n² per pass, so passes drop as n grows: 300 up to n=100, then 75 at
    // n=200.
    val iterations = min(300.0, floor(3_000_000.0 / (n.toDouble() * n))).toInt()
    if (n <= 64) {
        // A ring whose circumference is about the sum of diameters and gaps seats neighbours
        // roughly side by side.
        val seedRadius = total / TAU
        for (i in 0 until n) {
            val angle = i * TAU / n - PI / 2
            circles[i].x = seedRadius * cos(angle)
            circles[i].y = seedRadius * sin(angle)
        }
    } else {
        // More than 64 circles: seed on a square grid.
        val columns = ceil(sqrt(n.toDouble()))
        val cell = 2 * base + gap
        for (i in 0 until n) {
            // columns is a Double, so the row and column come from floating-point division.
            circles[i].x = i % columns * cell
            circles[i].y = floor(i / columns) * cell
        }
    }
    val dx = DoubleArray(n)
    val dy = DoubleArray(n)
    val pulls = IntArray(n)
    repeat(iterations) {
        dx.fill(0.0)
        dy.fill(0.0)
        pulls.fill(0)
        for (a in 0 until n) {
            for (b in a + 1 until n) {
                val target = wantDist[a to b]
                val apart = circles[a].r + circles[b].r + gap
                var ux = circles[b].x - circles[a].x
                var uy = circles[b].y - circles[a].y
                var length = hypot(ux, uy)
                if (target == null && length >= apart) continue // merely-separate pairs exert no pull
                // Coincident centers get a fixed direction derived from a+b, so they separate the
                // same way on every run.
                if (length < 1e-9) {
                    ux = cos((a + b).toDouble())
                    uy = sin((a + b).toDouble())
                    length = 1.0
                }
                // Each circle moves half the error: a length of 10 against a target of 6 gives
                // move 0.2, pulling each center 2 units toward the other.
                val move = (length - (target ?: apart)) / 2 / length
                val ex = ux * move
                val ey = uy * move
                dx[a] += ex
                dy[a] += ey
                dx[b] -= ex
                dy[b] -= ey
                pulls[a]++
                pulls[b]++
            }
        }
        for (i in 0 until n) {
            if (pulls[i] == 0) continue
            // Averaging over the pulls a circle received damps circles with many constraints.
            circles[i].x += dx[i] / pulls[i]
            circles[i].y += dy[i] / pulls[i]
        }
    }
    return circles.toList()
}

/**
 * SVG path for the region inside all [circles]. A plain circle when there are fewer than two
 * intersection corners and the smallest circle lies inside all others (empty otherwise);
 * else the corners sorted around their centroid, joined by the bounding circular arc that
 * bulges the least.
 */
internal fun regionPath(circles: List<Circle>, format: (Double) -> String): String {
    if (circles.size == 1) return regionPathWhole(format, circles[0])
    val corners = mutableListOf<Corner>()
    for (i in circles.indices) {
        for (j in i + 1 until circles.size) {
            val a = circles[i]
            val b = circles[j]
            val d = hypot(b.x - a.x, b.y - a.y)
            // Disjoint, nested and concentric pairs have no crossing points.
            if (d >= a.r + b.r || d <= kotlin.math.abs(a.r - b.r) || d == 0.0) continue
            // Distance from a's center, along the line of centers, to the common chord; up is half
            // the chord's length.
            val alongA = (a.r * a.r - b.r * b.r + d * d) / (2 * d)
            val up = sqrt(max(a.r * a.r - alongA * alongA, 0.0))
            val mx = a.x + (b.x - a.x) * alongA / d
            val my = a.y + (b.y - a.y) * alongA / d
            for (sign in intArrayOf(1, -1)) {
                val x = mx + sign * up * (b.y - a.y) / d
                val y = my - sign * up * (b.x - a.x) / d
                // Only crossings inside every other circle are corners of the shared region.
                if (regionPathWithin(circles, x, y, a, b)) corners += Corner(x, y, a, b)
            }
        }
    }
    if (corners.size < 2) {
        var smallest = circles[0]
        for (c in circles) if (c.r < smallest.r) smallest = c
        for (c in circles) {
            // With fewer than two corners the region is the smallest circle when every other
            // circle contains it, and empty otherwise.
            if (c !== smallest && hypot(c.x - smallest.x, c.y - smallest.y) + smallest.r > c.r * (1 + 1e-9)) return ""
        }
        return regionPathWhole(format, smallest)
    }
    var cx = 0.0
    var cy = 0.0
    for (p in corners) {
        cx += p.x / corners.size
        cy += p.y / corners.size
    }
    // Ordering the corners by angle around their centroid traces the boundary once around.
    corners.sortWith { p, q ->
        (atan2(p.y - cy, p.x - cx) - atan2(q.y - cy, q.x - cx)).sign.toInt()
    }
    var d = ""
    for (i in corners.indices) {
        val from = corners[i]
        val to = corners[(i + 1) % corners.size]
        if (i == 0) d += "M${format(from.x)},${format(from.y)}"
        // Tightest-bounding supporting circle for this edge.
        var arc: Circle? = null
        var large = 0
        var narrowest = Double.POSITIVE_INFINITY
        for (c in listOf(from.a, from.b)) {
            // Only a circle through both corners can carry the arc between them.
            if (c !== to.a && c !== to.b) continue
            val start = atan2(from.y - c.y, from.x - c.x)
            var sweep = atan2(to.y - c.y, to.x - c.x) - start
            // The sweep is taken counter to atan2's range so it lies in (0, 2π].
            if (sweep <= 0) sweep += TAU
            val mx = c.x + c.r * cos(start + sweep / 2)
            val my = c.y + c.r * sin(start + sweep / 2)
            // Width is the gap between the arc's midpoint and the chord's midpoint. The circle
            // with the smallest gap bounds the region most tightly.
            val width = hypot(mx - (from.x + to.x) / 2, my - (from.y + to.y) / 2)
            if (width < narrowest) {
                narrowest = width
                arc = c
                large = if (sweep > PI) 1 else 0
            }
        }
        d += if (arc == null) {
            "L${format(to.x)},${format(to.y)}"
        } else {
            "A${format(arc.r)},${format(arc.r)} 0 $large 1 ${format(to.x)},${format(to.y)}"
        }
    }
    return "${d}Z"
}

// Whole circle as an SVG path: two half-arcs.
private fun regionPathWhole(format: (Double) -> String, c: Circle): String =
    "M${format(c.x - c.r)},${format(c.y)}" +
        "A${format(c.r)},${format(c.r)} 0 1 1 ${format(c.x + c.r)},${format(c.y)}" +
        "A${format(c.r)},${format(c.r)} 0 1 1 ${format(c.x - c.r)},${format(c.y)}Z"

/**
 * True when the point lies inside every circle except the two that produced it, allowing a
 * relative slack of 1e-9 for rounding.
 */
private fun regionPathWithin(circles: List<Circle>, x: Double, y: Double, skip: Circle, other: Circle): Boolean {
    for (c in circles) {
        if (c === skip || c === other) continue
        if (hypot(x - c.x, y - c.y) > c.r * (1 + 1e-9)) return false
    }
    return true
}
