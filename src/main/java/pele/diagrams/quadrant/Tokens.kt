package pele.diagrams.quadrant

/** A tokenized quadrant-chart source: parallel token type, text, and offset streams. */
class Tokens(
  val types: List<Int>,
  val texts: List<String>,
  val starts: List<Int>,
)
