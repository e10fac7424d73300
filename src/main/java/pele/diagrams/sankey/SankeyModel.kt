/*
 * A read-only view of a Sankey diagram, giving its type, nodes, links, title and accessibility
 * text.
 */
package pele.diagrams.sankey

import pele.svg.Accessible

interface SankeyModel : Accessible {
    val type: String
    val nodes: List<SankeyNode>
    val links: List<SankeyLink>

    val title: String?
    override val accTitle: String?
    override val accDescr: String?
}
