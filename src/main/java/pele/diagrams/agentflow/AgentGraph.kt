/*
 * Pairs a mutable list of GraphNode with a mutable list of GraphEdge.
 */
package pele.diagrams.agentflow

class AgentGraph(val nodes: MutableList<GraphNode>, val edges: MutableList<GraphEdge>)
