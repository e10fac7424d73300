package pele.diagrams.block

// Block node kinds.
internal object Kind {
  const val Leaf = 0
  const val Arrow = 1
  const val Composite = 2
  const val Space = 3
}
