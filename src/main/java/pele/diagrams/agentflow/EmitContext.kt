/*
 * Holds an optional node id and edge id, both null by default.
 */
package pele.diagrams.agentflow

class EmitContext(val nodeId: String? = null, val edgeId: String? = null)
