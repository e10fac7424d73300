package pele.diagrams.wardley

// A `component` belonging to a pipeline.
class PipelineComponentAst(
  val name: String,
  var evolution: Double,
  var label: LabelAst? = null
)
