/*
 * Holds an optional id, a raw string, a size, a base and a replaceable label.
 */
package pele.diagrams.venn

import pele.text.Label

internal class Line(
  val id: String?,
  val raw: String,
  val size: Double,
  val base: Int,
  var label: Label,
)
