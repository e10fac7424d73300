package pele.diagrams.er

import pele.text.Label

/** A looping edge label with its placement. */
internal class Loop(
  val label: Label,
  /** Perpendicular offset of the label. */
  var band: Double,
  /** Position along the edge the label centres on. */
  var at: Double,
)
