/*
 * Edge from the start node id to the end node id, with an arrow type for each end and a line
 * pattern.
 */
package pele.diagrams.er

class ErGraphEdge(
  val id: String,
  val start: String,
  val end: String,
  val label: String,
  val arrowTypeStart: String,
  val arrowTypeEnd: String,
  val pattern: String,
)
