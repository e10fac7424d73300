package pele.diagrams.c4

import java.util.IdentityHashMap
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Channel reservation for the C4 router. Edges claim their axis-aligned runs
 * and box frames are registered, so later runs can be checked for clearance
 * against every claimed run and every frame. An instance is mutated as edges
 * are routed.
 */
internal class Lanes {
    private val upright = ArrayList<Double>()        // verticals we've claimed: x, y0, y1
    private val level = ArrayList<Double>()          // horizontals we've claimed: y, x0, x1
    private val frames = arrayOf(ArrayList<Double>(), ArrayList<Double>()) // box edges, vertical then horizontal: at, lo, hi
    private val taken = IdentityHashMap<Box, ArrayList<Double>>()          // claimed ports per box: side, at
    var squeezed = 0

    /** Does this channel cross open space, off every running edge and box frame? */
    fun free(upright: Boolean, at: Double, a0: Double, a1: Double): Boolean {
        val lo = min(a0, a1); val hi = max(a0, a1)
        // A run within 6 of a claimed parallel run, overlapping it along the axis, counts as
        // taken; frames use a tighter 3.
        if (freeNear(at, hi, lo, if (upright) this.upright else level, 6.0)) return false // parallel overlap
        return !freeNear(at, hi, lo, frames[if (upright) 0 else 1], 3.0)
    }

    /**
     * Counts how many claimed perpendicular runs each segment of the polyline strictly crosses;
     * touching an endpoint is not a crossing.
     */
    fun crossings(points: DoubleArray): Int {
        var n = 0
        for (i in 2 until points.size step 2) {
            // Equal x with the previous point means a vertical segment; otherwise it is treated as
            // horizontal.
            val up = points[i] == points[i - 2]
            val at = if (up) points[i] else points[i + 1]
            val lo = min(if (up) points[i - 1] else points[i - 2], if (up) points[i + 1] else points[i])
            val hi = max(if (up) points[i - 1] else points[i - 2], if (up) points[i + 1] else points[i])
            val other = if (up) level else upright
            var j = 0
            while (j < other.size) {
                val o = other[j]; val a = other[j + 1]; val b = other[j + 2]
                // Strict comparisons mean runs that only meet at an end or share a line are never
                // counted.
                if (o > lo && o < hi && a < at && b > at) n++
                j += 3
            }
        }
        return n
    }

    /** Register a box's frame so other runs detour around it. */
    fun frame(box: Box) {
        // Each box adds two vertical frame runs (left and right) as at, lo, hi triples, so the
        // list stays in steps of three.
        frames[0].addAll(arrayOf(box.x, box.y, box.y + box.h, box.x + box.w, box.y, box.y + box.h).asList())
        frames[1].addAll(arrayOf(box.y, box.x, box.x + box.w, box.y + box.h, box.x, box.x + box.w).asList())
    }

    /** Claim the edge's runs so later edges keep clear. */
    fun take(points: DoubleArray) {
        // Points are flat x, y pairs; a diagonal segment matches neither test and is never
        // claimed.
        var i = 2
        while (i < points.size) {
            if (points[i] == points[i - 2]) upright.addAll(arrayOf(points[i], min(points[i - 1], points[i + 1]), max(points[i - 1], points[i + 1])).asList())
            else if (points[i + 1] == points[i - 1]) level.addAll(arrayOf(points[i + 1], min(points[i - 2], points[i]), max(points[i - 2], points[i])).asList())
            i += 2
        }
    }

    /**
     * Candidate attach offsets for a face: `want` first, then offsets alternating
     * to either side, kept within [lo, hi] and at least 12 away from ports already
     * claimed on that side. Never empty: falls back to `want`.
     */
    fun ports(box: Box, side: Int, want: Double, lo: Double, hi: Double): List<Double> {
        // A box with no claimed ports gets an empty list, so every offset in range is clear.
        val used = taken[box] ?: ArrayList()
        val out = ArrayList<Double>()
        for (k in 0 until 9) {
            if (out.size >= 4) break
            // k = 0, 1, 2, 3, 4 gives want, want+12, want-12, want+24, want-24; at most nine tries
            // and four results.
            val at = want + (if (k and 1 != 0) 1.0 else -1.0) * ceil(k / 2.0) * 12.0
            if (at < lo || at > hi) continue
            var clear = true
            var i = 0
            while (i < used.size) {
                // Only ports on the same side conflict, when closer than 12.
                if (used[i] == side.toDouble() && abs(used[i + 1] - at) < 12.0) clear = false
                i += 2
            }
            if (clear) out.add(at)
        }
        return if (out.isNotEmpty()) out else listOf(want)
    }

    fun claim(box: Box, side: Int, at: Double) {
        // Appends a side and offset pair, creating the box's list on its first claim.
        taken[box]?.addAll(arrayOf(side.toDouble(), at).asList()) ?: run { taken[box] = arrayListOf(side.toDouble(), at) }
    }

    private fun freeNear(at: Double, hi: Double, lo: Double, list: List<Double>, gap: Double): Boolean {
        var j = 0
        while (j < list.size) {
            // Matches an entry whose position is within `gap` of `at` and whose span overlaps the
            // open interval (lo, hi).
            if (abs(list[j] - at) < gap && list[j + 1] < hi && list[j + 2] > lo) return true
            j += 3
        }
        return false
    }
}
