package pele.diagrams.usecase

/**
 * Parallel arrays: index i holds the type, start and end of token i.
 */
internal class Tokens(
  val types: IntArray,
  val starts: IntArray,
  val ends: IntArray,
)
