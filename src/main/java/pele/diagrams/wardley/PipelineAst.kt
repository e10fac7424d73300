package pele.diagrams.wardley

// A `pipeline` statement.
class PipelineAst(
  val parent: String,
  val components: MutableList<PipelineComponentAst>
)
