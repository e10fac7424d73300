package pele.diagrams.sankey

class SankeyDb : SankeyModel {
    override val type = "sankey"
    override val nodes: MutableList<SankeyNode> = ArrayList()
    override val links: MutableList<SankeyLink> = ArrayList()
    override var title: String? = null
    override var accTitle: String? = null
    override var accDescr: String? = null

    /**
     * Keyed by id and kept beside nodes so a repeated id returns the same node instead of
     * appending a duplicate.
     */
    private val lookup = LinkedHashMap<String, SankeyNode>()

    /** A node claims its index on first mention; later mentions of the same id reuse it. */
    fun findOrCreateNode(id: String): SankeyNode = lookup.getOrPut(id) {
        SankeyNode(id, nodes.size).also { nodes.add(it) }
    }

    fun addLink(
        source: SankeyNode,
        target: SankeyNode,
        value: Double,
    ) {
        // No check that value is positive or that source differs from target; links keep insertion
        // order.
        links.add(SankeyLink(source, target, value))
    }
}
