/*
 * An edge between start and end ids, which are fixed; every other field is optional and mutable.
 */
package pele.diagrams.agentflow

class SemanticEdge(
    val start: String,
    val end: String,
    var id: String? = null,
    var label: String? = null,
    var type: String? = null,
    var stroke: String? = null,
    var edgeSemantic: String? = null,
    var length: Double? = null,
    var metadata: Map<String, Any?>? = null,
)
