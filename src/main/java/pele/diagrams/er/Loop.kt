package pele.diagrams.er

import pele.text.Label

/** A looping edge label with its placement. */
internal class Loop(
  val label: Label,
  /** Length of side the loop occupies along the box. */
  var band: Double,
  /** Position along the edge the label centres on. */
  var at: Double,
)
