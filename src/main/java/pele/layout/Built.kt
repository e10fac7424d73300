package pele.layout

/** The expanded graph: its layered nodes and edges, plus the `dummies` indices. */
internal class Built(
    val lnodes: List<LNode>,   // nodes + dummies + label/port nodes
    val ledges: List<LEdge>,   // expanded edges
    val dummies: IntArray
)
