package pele.diagrams.agentflow

/** Public semantic shape of an agentedgen subgraph. */
class SemanticSubgraph(
    val id: String,
    var type: String? = null,
    var title: String? = null,
    val nodes: MutableList<String>,
    var metadata: MutableMap<String, Any?>? = null,
    var direction: String? = null,
)
