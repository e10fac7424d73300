package pele.diagrams.state

/**
 * A node waiting to be placed under parentId; first flags the first child.
 */
private class Pending(
  val parentId: String,
  val node: Any,
  val first: Boolean,
)
