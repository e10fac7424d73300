package pele.diagrams.state

/** One layout edge: id, start and end node ids, label, classes and an optional
 *  line pattern. */
class StateEdge(
    val id: String,
    val start: String,
    val end: String,
    val label: String,
    val classes: String,
    val pattern: String? = null,
)
