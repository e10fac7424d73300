package pele.diagrams.block

/**
 * One box of the grid layout. The measure pass reads [columns], [span], [space], [head] and the
 * natural size [nw]/[nh], and sets [col], [row], [cols] and the row [heights]; the arrange pass
 * sets the centre [x]/[y] and the size [w]/[h]. [rowGaps] and [colGaps] are the extra gaps after
 * each row and column; the shared empty lists stand for none.
 */
open class Cell(
  var columns: Double = -1.0,
  var span: Double = 1.0,
  var space: Boolean = false,
  var head: Double = 0.0,
  var nw: Double = 0.0,
  var nh: Double = 0.0,
  var heights: List<Double> = NO_HEIGHTS,
  var colGaps: List<Double?> = NO_GAPS,
  var rowGaps: List<Double?> = NO_GAPS,
) {
  val children: MutableList<Cell> = ArrayList()
  var col: Double = 0.0
  var row: Double = 0.0
  var cols: Double = 0.0
  var x: Double = 0.0
  var y: Double = 0.0
  var w: Double = 0.0
  var h: Double = 0.0
}

/** A grid position: column [px] and row [py]. */
class BlockPosition(val px: Double, val py: Double)

/** The laid-out size of the whole grid. */
class Content(val width: Double, val height: Double)
