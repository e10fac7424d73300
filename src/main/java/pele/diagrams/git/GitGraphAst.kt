package pele.diagrams.git

/** A git-graph document. */
class GitGraphAst(
  var `$type`: String,
  var dir: String? = null,
  var title: String? = null,
  var accTitle: String? = null,
  var accDescr: String? = null,
  val statements: MutableList<StatementAst> = mutableListOf(),
)
