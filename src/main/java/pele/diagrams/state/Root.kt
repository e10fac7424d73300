package pele.diagrams.state

/**
 * Id paired with its doc, which may be null or replaced later.
 */
private class Root(
  val id: String,
  var doc: List<Any?>?,
)
