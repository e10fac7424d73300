/*
 * Bundles set names, inside indices, a spot, an appendable list of lines, a resolved style and an
 * across flag.
 */
package pele.diagrams.venn

import pele.svg.ResolvedStyle

internal class Region(
  val sets: List<String>,
  val inside: List<Int>,
  val spot: Spot,
  val lines: MutableList<Line>,
  val style: ResolvedStyle,
  val across: Boolean,
)
