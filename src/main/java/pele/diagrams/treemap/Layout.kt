package pele.diagrams.treemap

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import pele.js.jsRound

// Nested squarified treemap layout:
//   - a section's value is the sum of its descendant leaf values
//   - siblings are laid out by value, largest first
//   - each cell is inset by half the gap and clamped to its parent's content box;
//     sections with enough room get a header strip and side padding around their children

private fun box(n: TreemapNode, parent: Box?, series: Int): Box {
  // Only a leaf with a positive finite value keeps it; sections start at 0 and get their sum
  // later, and NaN, negative or infinite leaf values count as 0.
  val v = n.value
  return Box(
    n, parent, series,
    if (n.children == null && v != null && v > 0 && abs(v) <= Double.MAX_VALUE) v else 0.0,
  )
}

/**
 * Written as !(v >= lo) so a NaN v clamps to lo; if lo > hi the result is hi.
 */
private fun clamp(v: Double, lo: Double, hi: Double): Double =
  if (!(v >= lo)) lo else min(v, hi)

private fun squarify(
  n: List<Box>, value: Double,
  x: Double, y: Double, w: Double, h: Double, gap: Double,
) {
  var x = x
  var y = y
  var w = w
  var h = h
  var value = value
  var i0 = 0
  while (i0 < n.size) {
    // Scale from value units to area: k * value always equals the remaining w * h.
    val k = w * h / value
    val m = min(w, h)
    var sum = n[i0].value * k
    val largest = sum
    // Worst aspect ratio of a one-item row laid along the shorter side m.
    var worst = max(m * m * largest / (sum * sum), (sum * sum) / (m * m * largest))
    // keep adding items to the row while the worst aspect ratio does not get worse
    var i1 = i0 + 1
    while (i1 < n.size) {
      val v = n[i1].value * k
      val nsum = sum + v
      // Only the newly added item v is checked for the thin side, since items are sorted
      // descending and v is the smallest so far.
      val z = max(m * m * largest / (nsum * nsum), (nsum * nsum) / (m * m * v))
      if (z > worst) break
      worst = z
      sum = nsum
      i1++
    }
    // Row thickness: the row's total area spread along the short side m.
    val dice = sum / m
    var off = 0.0
    for (i in i0 until i1) {
      val r = n[i]
      // The last cell in the row takes whatever length is left, so rounding never leaves a gap at
      // the row's end.
      val v = if (i == i1 - 1) m - off else r.value * k / dice
      val rx = if (w >= h) x else x + off
      val ry = if (w >= h) y + off else y
      val rw = if (w >= h) dice else v
      val rh = if (w >= h) v else dice
      // Inset by half the gap only if the cell still keeps a positive rounded size; tiny cells
      // stay uninset.
      val px = if (jsRound(rx + rw - gap / 2) > jsRound(rx + gap / 2)) gap / 2 else 0.0
      val py = if (jsRound(ry + rh - gap / 2) > jsRound(ry + gap / 2)) gap / 2 else 0.0
      r.x = jsRound(rx + px)
      r.y = jsRound(ry + py)
      // Width is a difference of rounded edges, so neighbouring cells share an exact pixel
      // boundary.
      r.w = jsRound(rx + rw - px) - jsRound(rx + px)
      r.h = jsRound(ry + rh - py) - jsRound(ry + py)
      off += v
      value -= r.value
    }
    // Cut the row off the longer side, then lay out the rest of the items in what remains.
    if (w >= h) { x += dice; w -= dice } else { y += dice; h -= dice }
    i0 = i1
  }
}

fun layoutTreemap(roots: List<TreemapNode>, width: Double, height: Double, insets: Insets): List<Box> {
  val top = roots.mapIndexed { i, r -> box(r, null, i) }
  val all = mutableListOf<Box>()
  all.addAll(top)
  // breadth-first flatten (descendants after ancestors)
  var i = 0
  // The list grows while looping; every child is appended after its parent, so the reverse loop
  // below sees children before parents.
  while (i < all.size) {
    val p = all[i]
    for (c in p.node.children ?: emptyList()) {
      val cb = box(c, p, p.series)
      p.children.add(cb)
      all.add(cb)
    }
    i++
  }
  // values bottom-up (reverse order)
  for (j in all.indices.reversed()) {
    val b = all[j]
    // Adds into the parent's value, so each section ends up with the sum of all leaves below it.
    b.parent?.run { value += b.value }
  }
  val gap = insets.gap
  val header = insets.header
  val short = insets.short
  val side = insets.side

  val placed = mutableListOf<Box>()
  fun place(children: List<Box>, x: Double, y: Double, w: Double, h: Double) {
    val kids = children.filter { it.value > 0 }.sortedByDescending { it.value }
    val value = kids.fold(0.0) { s, c -> s + c.value }
    // Zero-value children are dropped and stay out of placed; an infinite sum skips the whole
    // level.
    if (kids.isEmpty() || !value.isFinite()) return
    val nw = max(0.0, w)
    val nh = max(0.0, h)
    // With an empty area squarify is skipped and cells keep their zeroed or previous coordinates,
    // which the clamp below pins into the box.
    if (nw > 0 && nh > 0) {
      // grow the area by half a gap on every edge; squarify insets each cell by the same amount
      squarify(kids, value, x - gap / 2, y - gap / 2, nw + gap, nh + gap, gap)
    }
    // clamp each cell to the content box (after rounding)
    for (c in kids) {
      val cx = clamp(c.x, x, x + nw)
      val cy = clamp(c.y, y, y + nh)
      c.w = clamp(c.x + c.w, cx, x + nw) - cx
      c.h = clamp(c.y + c.h, cy, y + nh) - cy
      c.x = cx
      c.y = cy
      placed.add(c)
    }
  }

  place(top, 0.0, 0.0, width, height)
  var j = 0
  // placed grows as sections place their children, so this walks the tree breadth first.
  while (j < placed.size) {
    val p = placed[j]
    if (p.children.isNotEmpty()) {
      // Use the full header only if at least 12 units of content height would remain; otherwise
      // fall back to the short header.
      val headerRoom = if (p.h - header - side >= 12.0) header else short
      // A header is drawn only when the box is wider than 24 and twice the side padding, with 8
      // units of height left for children.
      p.headed = p.w > max(24.0, 2 * side)
        && p.h - headerRoom - side >= 8.0
      p.header = if (p.headed) headerRoom else 0.0
      if (p.headed) {
        place(p.children, p.x + side, p.y + p.header, p.w - 2 * side, p.h - p.header - side)
      } else {
        // Without a header, children fill the whole parent box with no padding.
        place(p.children, p.x, p.y, p.w, p.h)
      }
    }
    j++
  }
  return placed
}
