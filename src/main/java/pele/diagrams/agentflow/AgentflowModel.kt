/*
 * Read-only view of an agentflow diagram that extends Accessible, exposing its nodes, edges,
 * subgraphs, styling defaults, mappings and diagnostics, and building a SemanticModel on request
 * through semanticModel().
 */
package pele.diagrams.agentflow

import pele.svg.Accessible

interface AgentflowModel : Accessible {
    val type: String
    val direction: String?
    val nodes: Map<String, AgentNode>
    val edges: List<AgentEdge>
    val subgraphs: List<AgentSubgraph>
    val connectors: Map<String, AgentNode>
    val classes: Map<String, AgentClassDef>
    val tooltips: Map<String, String>
    val defaultEdgeStyle: List<String>?
    val defaultInterpolate: String?
    val mappings: List<ElementMapping>
    val diagnostics: List<Diagnostic>
    val title: String?
    fun semanticModel(): SemanticModel
}
