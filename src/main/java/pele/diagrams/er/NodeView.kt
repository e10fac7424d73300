package pele.diagrams.er

import pele.svg.ResolvedStyle
import pele.text.Label

/** A measured node ready for layout-provided coordinates. */
internal class NodeView(
  val node: ErGraphNode,
  /** Resolved entity style. */
  val style: ResolvedStyle,
  /** The node's title label. */
  val label: Label,
  /** Box width. */
  var w: Double,
  /** Box height. */
  var h: Double,
  /** Title-band height. */
  var headH: Double,
  /** Attribute rows. */
  val rows: MutableList<Row>,
  /** Column boundaries from the left edge. */
  val cols: MutableList<Double>,
  /** Font size of attribute cells. */
  val rowSize: Double,
  val keySize: Double,
  val mono: Int,
  val below: Boolean,
)
