package pele.svg

import pele.js.jsRound
import pele.layout.CNode
import pele.text.Label
import kotlin.math.abs
import kotlin.math.pow

/**
 * Index a route's points by rounded y: in every group of three values of [route], the first is an x and the
 * second its y. Read back by [clusterTitleX] and [titleCrossed].
 */
fun markCrossings(
    crossings: HashMap<Double, MutableList<Double>>,
    route: List<Double>,
) {
    var k = 0
    while (k < route.size) {
        // Adding 0.0 turns -0.0 into 0.0, so keys that round to zero match the lookups here.
        crossings.getOrPut(jsRound(route[k + 1]) + 0.0) { mutableListOf() }.add(route[k])
        k += 3
    }
}

/**
 * x of a cluster title of [width] on the cluster's top edge. Candidates are the left inset, the center and the
 * right inset ([pad] from the sides); the first one with at least 6px clear of every crossing inside the cluster
 * wins, else the one with the most clearance. A [width] of 0 keeps the center; no crossings keeps the left inset.
 */
fun clusterTitleX(
    c: CNode,
    width: Double,
    crossings: HashMap<Double, MutableList<Double>>,
    pad: Double,
): Double {
    // A title with zero width has nothing to place, so it stays centred.
    if (width == 0.0) return c.x
    val y = c.y - c.h / 2
    val left = c.x - c.w / 2
    val half = width / 2
    // Left inset, center, right inset.
    val candidates = doubleArrayOf(left + pad - 6 + half, c.x, left + c.w - pad + 6 - half)
    val xs = crossings[jsRound(y) + 0.0] ?: return candidates[0]
    var best = candidates[0]
    var bestGap = -1.0
    for (x in candidates) {
        // Gap to the nearest crossing (beyond the title's own +-w/2 box): >= 6px clears; else
        // the most-clear candidate wins, ties (within 0.5px) keeping the earlier.
        var gap = Double.POSITIVE_INFINITY
        // Only crossings strictly inside the cluster's horizontal span count; a negative gap means
        // the crossing falls under the title.
        for (cx in xs) if (cx > left && cx < left + c.w) gap = kotlin.math.min(gap, abs(cx - x) - half)
        // The first candidate with enough clearance wins, so the left inset is preferred over the
        // centre and the right.
        if (gap >= 6.0) return x
        if (gap > bestGap + 0.5) { bestGap = gap; best = x }
    }
    return best
}

/**
 * True when a crossing inside the cluster lies on its top edge within the title's half-width plus 4px of [x].
 */
fun titleCrossed(
    c: CNode,
    width: Double,
    x: Double,
    crossings: HashMap<Double, MutableList<Double>>,
): Boolean {
    // Written as !(width > 0), so a NaN width also returns false.
    if (!(width > 0.0)) return false
    val xs = crossings[jsRound(c.y - c.h / 2) + 0.0] ?: return false
    val left = c.x - c.w / 2
    return xs.any { it > left && it < left + c.w && abs(it - x) < width / 2 + 4 }
}

/**
 * A cluster title drawn over a crossing edge: a thick stroked copy of the label underneath hides the edge behind
 * the glyphs. The stroke colour mixes the accent into the background by the cluster's nesting depth (up to 8).
 */
fun struckTitle(
    label: Label,
    x: Double,
    y: Double,
    attrs: String,
    id: String,
    nodes: List<CNode>,
    index: Int,
    icons: ((String) -> String)? = null,
): String {
    var depth = 1
    var parent = nodes[index].parent
    // The depth is capped at 8: depth 1 gives a 50% mix, depth 2 gives 75%, and deeper nesting
    // approaches the full accent.
    while (parent >= 0 && depth < 8) {
        depth++
        parent = nodes[parent].parent
    }
    val fill = "color-mix(in srgb,var(--_a) ${num(100 * (1 - 0.5.pow(depth)))}%,var(--_bg))"
    // The stroked copy comes first, so the real label is painted on top of its halo.
    return """<g class="pele-cluster-title" data-id="$id">""" +
        labelSvg(
            label, x, y,
            """ fill="none" stroke="$fill" stroke-width="5" stroke-linejoin="round"""",
            icons,
        ) + labelSvg(label, x, y, attrs, icons) + "</g>"
}
