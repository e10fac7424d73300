/*
 * Describes one subgraph whose member list holds plain strings; type defaults to "flow", while dir
 * and metadata default to null.
 */
package pele.diagrams.agentflow

class AgentSubgraph(
    val id: String,
    var nodes: MutableList<String>,
    var title: String,
    val classes: MutableList<String>,
    var dir: String? = null,
    val labelType: String,
    val type: String = "flow",
    var metadata: MutableMap<String, Any?>? = null,
)
