/*
 * Turns direction words into a four-bit mask, sizes an arrow-shaped block around its label, and
 * renders that shape as an SVG polygon string. arrowSize and drawArrow both call arrowAxis, which
 * picks one of three shapes: a horizontal arrow, a vertical arrow, or a box with a triangular nub
 * on each flagged side. drawArrow takes a width and height such as arrowSize returns and centres
 * the outline on the origin.
 */
package pele.diagrams.block

import pele.js.jsTrim
import pele.svg.num

/** Arrow-shaped blocks. Direction flags are bitfields: RIGHT 1, LEFT 2, UP 4, DOWN 8. */

const val RIGHT: Int = 1

const val LEFT: Int = 2

const val UP: Int = 4

const val DOWN: Int = 8

const val OVERHANG: Double = 7.0

private const val MAX_DEPTH: Double = 20.0

private const val NUB: Double = 12.0

/** Bitfield for a direction string list. */
fun arrowMask(directions: List<String>?): Int {
  var mask = 0
  // A null list gives 0, which later selects a plain box with no nubs.
  if (directions == null) return mask
  for (raw in directions) {
    // Unknown words are ignored, and repeats are harmless because flags are ORed; e.g. ["x", "up"]
    // gives 1|2|4 = 7.
    when (raw.jsTrim()) {
      "x" -> mask = mask or RIGHT or LEFT
      "y" -> mask = mask or UP or DOWN
      "up" -> mask = mask or UP
      "down" -> mask = mask or DOWN
      "left" -> mask = mask or LEFT
      "right" -> mask = mask or RIGHT
    }
  }
  return mask
}

/** `(flag & mask) !== 0 ? 1 : 0`. */
private fun bit(mask: Int, flag: Int): Double = if ((mask and flag) != 0) 1.0 else 0.0

/** Axis of a single-axis direction mask (`""` for two-axis or none). */
fun arrowAxis(mask: Int): String = when {
  // Horizontal flags only give "x", e.g. LEFT|RIGHT = 3; vertical flags only give "y"; a mix such
  // as RIGHT|UP = 5, or 0, gives "".
  mask != 0 && (mask and (UP or DOWN)) == 0 -> "x"
  mask != 0 && (mask and (LEFT or RIGHT)) == 0 -> "y"
  else -> ""
}

/** Arrow bounding box for a mask and label size (`arrowSize`). */
fun arrowSize(mask: Int, tw: Double, th: Double): ArrowSize {
  val axis = arrowAxis(mask)
  // dirX is +1 for LEFT alone, -1 for RIGHT alone, and 0 for both or neither; dirY works the same
  // way, with UP positive.
  val dirX = bit(mask, LEFT) - bit(mask, RIGHT)
  val dirY = bit(mask, UP) - bit(mask, DOWN)
  return when (axis) {
    "x" -> {
      // For th = 10: h = max(18, 14) + 14 = 32 and maxD = min(16, 20) = 16; a two-headed mask 3
      // adds the head depth to the width twice.
      val h = kotlin.math.max(th + 8.0, 14.0) + 14.0
      val maxD = kotlin.math.min(h / 2.0, MAX_DEPTH)
      // The label moves half a head depth away from the head, e.g. RIGHT alone with maxD 16 gives
      // dx = -8.
      ArrowSize(kotlin.math.max(tw + NUB, 16.0) + maxD * (if (mask == 3) 2.0 else 1.0), h, dirX * maxD / 2.0, 0.0)
    }
    "y" -> {
      val w = kotlin.math.max(tw + 16.0, 14.0) + 14.0
      val maxD = kotlin.math.min(w / 2.0, MAX_DEPTH)
      ArrowSize(w, kotlin.math.max(th + 8.0, 16.0) + maxD * (if (mask == 12) 2.0 else 1.0), 0.0, dirY * maxD / 2.0)
    }
    else -> ArrowSize(
      kotlin.math.max(tw + 16.0, 24.0) + NUB * (bit(mask, RIGHT) + bit(mask, LEFT)),
      kotlin.math.max(th + 8.0, 24.0) + NUB * (bit(mask, UP) + bit(mask, DOWN)),
      dirX * NUB / 2.0, dirY * NUB / 2.0,
    )
  }
}

/** Polygon outline of an arrow of size (w, h) centred on the origin.
 *  `attrs` is a trailing attribute string (` class="..." …`). */
fun drawArrow(mask: Int, w: Double, h: Double, attrs: String): String {
  val axis = arrowAxis(mask)
  val cx = w / 2.0
  val cy = h / 2.0
  val p = ArrayList<Double>()

  if (axis == "x") {
    val maxD = kotlin.math.min(cy, MAX_DEPTH)
    // The shaft is inset by OVERHANG from the top and bottom edges so the head flares 7 units
    // beyond it.
    val oy = cy - OVERHANG
    val x1 = if ((mask and LEFT) != 0) -cx + maxD else -cx
    val x2 = if ((mask and RIGHT) != 0) cx - maxD else cx
    // Points run from the shaft's top-left corner, with a three-point head inserted after the top
    // edge for RIGHT and after the bottom edge for LEFT.
    p += listOf(x1, -oy, x2, -oy)
    if ((mask and RIGHT) != 0) p += listOf(x2, -cy, cx, 0.0, x2, cy)
    p += listOf(x2, oy, x1, oy)
    if ((mask and LEFT) != 0) p += listOf(x1, cy, -cx, 0.0, x1, -cy)
  } else if (axis == "y") {
    val maxD = kotlin.math.min(cx, MAX_DEPTH)
    val ox = cx - OVERHANG
    val y1 = if ((mask and UP) != 0) -cy + maxD else -cy
    val y2 = if ((mask and DOWN) != 0) cy - maxD else cy
    p += listOf(ox, y1, ox, y2)
    if ((mask and DOWN) != 0) p += listOf(cx, y2, 0.0, cy, -cx, y2)
    p += listOf(-ox, y2, -ox, y1)
    if ((mask and UP) != 0) p += listOf(-cx, y1, 0.0, -cy, cx, y1)
  } else {
    val x1 = if ((mask and LEFT) != 0) -cx + NUB else -cx
    val x2 = if ((mask and RIGHT) != 0) cx - NUB else cx
    val y1 = if ((mask and UP) != 0) -cy + NUB else -cy
    val y2 = if ((mask and DOWN) != 0) cy - NUB else cy
    val mx = (x1 + x2) / 2.0
    val my = (y1 + y2) / 2.0
    // Nub half-widths are capped at 10 and at half the side length.
    val mdx = kotlin.math.min(10.0, (x2 - x1) / 2.0)
    val mdy = kotlin.math.min(10.0, (y2 - y1) / 2.0)
    p += listOf(x1, y1)
    if ((mask and UP) != 0) p += listOf(mx - mdx, y1, mx, -cy, mx + mdx, y1)
    p += listOf(x2, y1)
    if ((mask and RIGHT) != 0) p += listOf(x2, my - mdy, cx, my, x2, my + mdy)
    p += listOf(x2, y2)
    if ((mask and DOWN) != 0) p += listOf(mx + mdx, y2, mx, cy, mx - mdx, y2)
    p += listOf(x1, y2)
    if ((mask and LEFT) != 0) p += listOf(x1, my + mdy, -cx, my, x1, my - mdy)
  }

  val points = buildString {
    var i = 0
    while (i < p.size) {
      if (i != 0) append(' ')
      // Every append adds whole x,y pairs, so p has an even size and p[i + 1] stays in range.
      append(num(p[i])).append(',').append(num(p[i + 1]))
      i += 2
    }
  }
  return "<polygon points=\"$points\" stroke-linejoin=\"round\"$attrs/>"
}
