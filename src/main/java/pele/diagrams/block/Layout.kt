/*
 * Lays out a tree of Cells as nested grids. layout lists the tree breadth-first, then measures
 * boxes with children from last to first, so every child's natural size is known before its
 * parent's. It then fixes the root at its natural size, with its top-left at the origin. Boxes are
 * then arranged from first to last, giving each child its final x, y, w and h. Children fill
 * row-major slots. The root uses no inset, while nested boxes use the gap as their inset.
 */
package pele.diagrams.block

import pele.PeleError
import pele.PeleErrorCode
import pele.PeleErrorInfo
import pele.js.isInteger
import pele.js.jsStr
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

// Measure + arrange: gap/row-gap/column-gap aware grid placement with a
// bottom-up measure pass and a top-down arrange pass.

private const val MAX_SPAN = 1000.0

// Unit cells and the row-major position resolver.

fun cell(nw: Double, nh: Double, span: Double = 1.0): Cell =
  Cell(span = span, nw = nw, nh = nh)

/**
 * A negative column count puts every slot in row 0; e.g. columns 3, position 7 gives column 1, row
 * 2.
 */
fun calculateBlockPosition(columns: Double, position: Double): BlockPosition {
  if (columns == 0.0 || !isInteger(columns)) {
    throw PeleError("Columns must be an integer !== 0.", PeleErrorCode.SEMANTIC, PeleErrorInfo("block"))
  }
  if (position < 0 || !isInteger(position)) {
    throw PeleError("Position must be a non-negative integer." + jsStr(position), PeleErrorCode.SEMANTIC, PeleErrorInfo("block"))
  }
  if (columns < 0) return BlockPosition(position, 0.0)
  return BlockPosition(position % columns, floor(position / columns))
}

private fun measure(box: Cell, gap: Double, inset: Double) {
  val columns = box.columns
  val heights = mutableListOf<Double>()
  var position = 0.0
  var cols = 0.0
  var cw = 0.0
  var tallest = 0.0
  for (child in box.children) {
    val pos = calculateBlockPosition(columns, position)
    val px = pos.px
    val py = pos.py
    // Spans below 1 become 1 and are capped at MAX_SPAN. With a fixed column count, a span is also
    // clipped to the columns left in its row, e.g. 3 columns, px 2, span 4 gives span 1.
    var span = if (child.span >= 1) min(child.span, MAX_SPAN) else 1.0
    if (columns > 0 && span > columns - px) span = columns - px
    child.span = span
    child.col = px
    child.row = py
    position += span

    cols = max(cols, px + span)
    if (py == heights.size.toDouble()) heights.add(0.0)
    val row = py.toInt()
    if (child.children.size == 0) {
      heights[row] = -1.0 // no children: filled with the tallest child height below
    } else if (heights[row] >= 0) {
      heights[row] = max(heights[row], child.nh)
    }
    if (!child.space) {
      // The column width is the largest per-column share after removing the inner gaps a span
      // covers, e.g. nw 110, gap 10, span 2 gives 50.
      cw = max(cw, (child.nw - gap * (span - 1)) / span)
      tallest = max(tallest, child.nh)
    }
  }
  var height = (heights.size - 1) * gap + total(box.rowGaps)
  for (row in heights.indices) {
    if (heights[row] < 0) heights[row] = tallest
    height += heights[row]
  }
  box.cols = cols
  box.heights = heights
  box.nw = max(box.nw, cols * cw + (cols - 1) * gap + total(box.colGaps) + 2 * inset)
  box.nh = height + 2 * inset + box.head
}

private fun arrange(box: Cell, gap: Double, inset: Double) {
  val cols = box.cols
  val heights = box.heights
  val rowGaps = box.rowGaps
  val colGaps = box.colGaps
  val rows = heights.size
  val cw = (box.w - 2 * inset - (cols - 1) * gap - total(colGaps)) / cols
  val room = box.h - 2 * inset - box.head - (rows - 1) * gap - total(rowGaps)
  val offsets = mutableListOf<Double?>()
  if (colGaps.size > 0) {
    var sum = 0.0
    var col = 0
    while (col < cols) {
      offsets.add(sum)
      sum += colGaps.getOrNull(col) ?: 0.0
      col++
    }
  }
  var needed = 0.0
  for (height in heights) needed += height
  // Rows with natural heights scale proportionally to fill the room; if they total zero, the room
  // is split evenly.
  val scale = if (needed > 0) room / needed else 0.0
  val share = if (needed > 0) 0.0 else room / rows
  val left = box.x - box.w / 2 + inset
  var top = box.y - box.h / 2 + inset + box.head
  var row = 0
  for (child in box.children) {
    // Children arrive in row order, so top moves past each earlier row with its gap and any extra
    // row gap.
    while (row < child.row) {
      top += heights[row] * scale + share + gap + (rowGaps.getOrNull(row) ?: 0.0)
      row++
    }
    // Offsets hold the running sum of extra column gaps, so a spanning child absorbs the extra
    // gaps between its first and last column.
    val before = gapAtOffsets(offsets, child.col) ?: 0.0
    val after = gapAtOffsets(offsets, child.col + child.span - 1) ?: 0.0
    child.w = cw * child.span + gap * (child.span - 1) + after - before
    child.h = heights[row] * scale + share
    child.x = left + child.col * (cw + gap) + before + child.w / 2
    child.y = top + child.h / 2
  }
}

private fun gapAtOffsets(offsets: List<Double?>, at: Double): Double? {
  if (at < 0 || at >= offsets.size || at != floor(at)) return null
  return offsets[at.toInt()]
}

private fun total(gaps: List<Double?>): Double {
  var sum = 0.0
  for (gap in gaps) sum += (gap ?: 0.0)
  return sum
}

fun layout(root: Cell, gap: Double): Content {
  val order = arrayListOf(root)
  var i = 0
  while (i < order.size) { for (child in order[i].children) order.add(child); i++ }
  for (j in order.indices.reversed()) {
    val box = order[j]
    if (box.children.size > 0) measure(box, gap, if (j == 0) 0.0 else gap)
  }
  root.w = root.nw
  root.h = root.nh
  root.x = root.w / 2
  root.y = root.h / 2
  for (j in order.indices) {
    val box = order[j]
    if (box.children.size > 0) arrange(box, gap, if (j == 0) 0.0 else gap)
  }
  return Content(root.w, root.h)
}
