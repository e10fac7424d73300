package pele.diagrams.agentflow

/** The exported semantic model. */
class SemanticModel(
    var direction: String? = null,
    val vertices: List<SemanticVertex>,
    val edges: List<SemanticEdge>,
    val subGraphs: List<SemanticSubgraph>,
    val connectors: List<SemanticConnector>,
    val diagnostics: List<Diagnostic>,
)
