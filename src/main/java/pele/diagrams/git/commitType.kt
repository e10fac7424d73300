package pele.diagrams.git

/** a commit's type, as a numeric enum */
object commitType {
  /**
   * The parser reads only the first three as commit types.
   */
  const val NORMAL = 0
  const val REVERSE = 1
  const val HIGHLIGHT = 2
  const val MERGE = 3
  const val CHERRY_PICK = 4
}
