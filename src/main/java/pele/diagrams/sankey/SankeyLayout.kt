/*
 * Pairs the placed nodes with the placed links of one computed layout.
 */
package pele.diagrams.sankey

class SankeyLayout(
    val nodes: List<PlacedNode>,
    val links: List<PlacedLink>,
)
