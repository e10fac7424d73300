/*
 * Pairs a node with its parent's id and a fixed first flag.
 */
package pele.diagrams.state

internal class Pending(
  val parentId: String,
  val node: Any,
  val first: Boolean,
)
