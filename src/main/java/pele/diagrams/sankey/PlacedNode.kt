/*
 * Holds a node's layer index and value, with a mutable x, y position and height.
 */
package pele.diagrams.sankey

class PlacedNode(
  val layer: Int,
  val value: Double,
  var x: Double,
  var y: Double,
  var height: Double
)
