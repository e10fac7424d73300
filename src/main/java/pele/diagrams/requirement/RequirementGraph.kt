package pele.diagrams.requirement

/**
 * Rendering graph for a requirement diagram: its nodes, edges and layout
 * direction.
 */
class RequirementGraph(
    val nodes: List<GraphNode>,
    val edges: List<GraphEdge>,
    val direction: String,
)
