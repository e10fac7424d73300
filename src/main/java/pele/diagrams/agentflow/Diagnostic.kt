/*
 * Carries one diagnostic's id, severity and message; the node id, edge id and position default to
 * null.
 */
package pele.diagrams.agentflow

class Diagnostic(
    val id: String,
    val severity: String,
    val message: String,
    nodeId: String? = null,
    edgeId: String? = null,
    position: ElementPosition? = null
) {
    /**
     * These are mutable, so a location can be attached after construction.
     */
    var nodeId: String? = nodeId
    var edgeId: String? = edgeId
    var position: ElementPosition? = position
}
