package pele.diagrams.state

import pele.svg.ResolvedStyle
import pele.text.Label

/** A node's measured view: its style, label, text lines and size. [titleH] is the height of
 * the title stacked above the lines. */
internal class View(
  val node: StateNode?,
  val kind: Int,
  var style: ResolvedStyle?,
  var label: Label,
  val lines: MutableList<Label>,
  var w: Double,
  var h: Double,
  var titleH: Double,
)
