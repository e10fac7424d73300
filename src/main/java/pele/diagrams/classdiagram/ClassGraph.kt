package pele.diagrams.classdiagram

/** Nodes and edges of a class diagram graph. */
class ClassGraph(
    val nodes: List<GraphNode>,
    val edges: List<GraphEdge>,
)
