/*
 * One directed link from a source node to a target node, weighted by a numeric value.
 */
package pele.diagrams.sankey

class SankeyLink(
    val source: SankeyNode,
    val target: SankeyNode,
    val value: Double,
)
