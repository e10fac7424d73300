package pele.diagrams.block

import pele.text.Label

// one laid-out edge: its polyline and label position
internal class Route(
  val edge: Block,
  // polyline coordinates
  val points: DoubleArray,
  val loop: Int,
  val label: Label,
  var lx: Double,
  var ly: Double
)
