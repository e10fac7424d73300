package pele.diagrams.flowchart

/** The pure graph structure: nodes and edges. */
class FlowGraph(
    val nodes: MutableList<GraphNode>,
    val edges: MutableList<GraphEdge>,
)
