package pele.diagrams.flowchart

/** A subgraph: its member node ids, title, classes and optional direction. */
class FlowSubgraph(
    val id: String,
    var nodes: MutableList<String>,
    val title: String,
    val classes: MutableList<String>,
    val dir: String? = null,
    val labelType: String,
    var metadata: MutableMap<String, Any?>? = null,
)
