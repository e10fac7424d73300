package pele.diagrams.common

/**
 * A tokenized view of one diagram's source: parallel lists of token kind
 * and start/end offsets into [src].
 */
class Tokens(
  val kinds: List<Int>,
  val starts: List<Int>,
  val ends: List<Int>,
  val src: String,
)
