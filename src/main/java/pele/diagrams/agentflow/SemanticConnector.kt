/*
 * A connector with a required id and an optional title and metadata.
 */
package pele.diagrams.agentflow

class SemanticConnector(val id: String, var title: String? = null, var metadata: Map<String, Any?>? = null)
