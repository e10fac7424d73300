package pele.diagrams.classdiagram

import pele.js.jsStr
import pele.svg.marker
import pele.svg.markerTrim
import pele.svg.num

// Relation endpoint markers for class diagrams. "aggregation" is drawn as a
// hollow diamond and "composition" as a filled one. Every marker is oriented
// along the relation's final segment via the (x, y, dx, dy) tip/direction
// contract used by `pele.svg.marker`, and each trims the relation line so its
// stroke stops at the marker's base rather than running under it.

/** Path length each class-relation marker pulls the line back from the node. */
fun classMarkerTrim(type: String): Double = when (type) {
    "extension" -> TRIANGLE
    "aggregation", "composition" -> DIAMOND
    "lollipop" -> RING * 2
    "dependency" -> markerTrim("arrow_point")
    else -> 0.0                               // no marker drawn
}

/**
 * The SVG for one class-relation endpoint marker, with its tip at (x, y) and
 * pointing along (dx, dy). The composition diamond is filled with [color].
 */
fun classMarker(type: String, x: Double, y: Double, dx: Double, dy: Double, color: String): String {
    // (px, py) is (dx, dy) turned a quarter turn, so it spans the marker's width; for direction
    // (1, 0) it is (0, 1).
    val px = -dy
    val py = dx
    return when (type) {
        "extension" -> {          // hollow triangle
            // The triangle's base centre sits TRIANGLE units back from the tip, matching the trim
            // classMarkerTrim returns for "extension".
            val bx = x - dx * TRIANGLE
            val by = y - dy * TRIANGLE
            "<path class=\"pele-marker\" d=\"" +
                "M${num(x)},${num(y)}L${num(bx + px * HALF)},${num(by + py * HALF)}" +
                "L${num(bx - px * HALF)},${num(by - py * HALF)}Z\" stroke-linejoin=\"round\"/>"
        }
        "aggregation", "composition" -> { // hollow (aggregation) / filled (composition) diamond
            val bx = x - dx * DIAMOND
            val by = y - dy * DIAMOND
            // The diamond's side corners lie halfway along its length; with direction (1, 0) and
            // tip (100, 0) they are at (92, ±5) and the back corner at (84, 0).
            val mx = x - dx * DIAMOND / 2
            val my = y - dy * DIAMOND / 2
            val half = 5.0
            "<path class=\"pele-marker\" d=\"" +
                "M${num(x)},${num(y)}L${num(mx + px * half)},${num(my + py * half)}" +
                "L${num(bx)},${num(by)}L${num(mx - px * half)},${num(my - py * half)}Z\" " +
                "stroke-linejoin=\"round\"" +
                    (if (type == "composition") " fill=\"$color\"" else "") + "/>"
        }
        "lollipop" -> {           // interface ball
            // The circle centre is one radius back, so the ball just touches (x, y) and its far
            // edge is RING * 2 away, the lollipop trim.
            val cx = x - dx * RING
            val cy = y - dy * RING
            "<circle class=\"pele-marker\" cx=\"${num(cx)}\" cy=\"${num(cy)}\" r=\"${jsStr(RING)}\"/>"
        }
        "dependency" -> marker("arrow_point", x, y, dx, dy, color)
        else -> ""                // unknown: line only
    }
}

/**
 * Each length here must agree with classMarkerTrim, or the line stroke will show under the marker
 * or stop short of it.
 */
private const val TRIANGLE = 12.0
private const val DIAMOND = 16.0
private const val HALF = 6.0
private const val RING = 5.0
