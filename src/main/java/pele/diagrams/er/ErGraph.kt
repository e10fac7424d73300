/*
 * Nodes, with subgraphs included as nodes flagged isGroup, plus the edges joining them.
 */
package pele.diagrams.er

class ErGraph(val nodes: List<ErGraphNode>, val edges: List<ErGraphEdge>)
