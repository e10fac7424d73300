package pele.diagrams.state

/** The layout graph of a state diagram: its nodes and edges. */
class StateGraph(
    val nodes: MutableList<StateNode>,
    val edges: MutableList<StateEdge>,
)
