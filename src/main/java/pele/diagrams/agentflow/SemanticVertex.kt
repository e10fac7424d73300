package pele.diagrams.agentflow

/**
 * A parsed node, exposed for external consumers.
 */
class SemanticVertex(
    val id: String,
    var label: String? = null,
    var shape: String? = null,
    var vertexKind: String? = null,
    var metadata: MutableMap<String, Any?>? = null,
)
