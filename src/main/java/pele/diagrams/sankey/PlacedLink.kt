/*
 * Holds a weighted link between two node indices, with mutable thickness and y positions at each
 * end.
 */
package pele.diagrams.sankey

class PlacedLink(
  val source: Int,
  val target: Int,
  val value: Double,
  var thickness: Double,
  var sourceY: Double,
  var targetY: Double
)
