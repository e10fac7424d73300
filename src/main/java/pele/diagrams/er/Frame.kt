package pele.diagrams.er

/** A keyword frame on the subgraph parse stack. */
internal class Frame(
  val id: String,
  val title: String,
  val list: MutableList<Any>,
)
