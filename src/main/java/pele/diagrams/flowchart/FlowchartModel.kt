/*
 * Exposes the resolved flowchart as read-only views: nodes and class definitions keyed by id,
 * ordered edges and subgraphs, tooltips and optional defaults.
 */
package pele.diagrams.flowchart

import pele.svg.Accessible

/** Resolved flowchart-family model. */
interface FlowchartModel : Accessible {
    val type: String
    val direction: String?
    val nodes: Map<String, FlowNode>
    val edges: List<FlowEdge>
    val subgraphs: List<FlowSubgraph>
    val classes: Map<String, FlowClassDef>
    val tooltips: Map<String, String>
    val defaultEdgeStyle: List<String>?
    val defaultInterpolate: String?
    val title: String?
}
