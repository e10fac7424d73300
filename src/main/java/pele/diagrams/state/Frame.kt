package pele.diagrams.state

/** A pending source — the top-level document, or the children of a composite state. */
internal class Frame(
  val item: StateStmt?,
  val doc: List<Any>,
  var at: Int,
  val alt: Boolean,
)
