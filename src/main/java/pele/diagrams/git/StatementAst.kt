package pele.diagrams.git

/** A statement within a git-graph document. */
sealed class StatementAst {
  /**
   * A string tag naming the statement kind, such as "Merge".
   */
  abstract val `$type`: String
}
