package pele.diagrams.sankey

/**
 * Identity is the id; index is assigned by SankeyDb.
 */
class SankeyNode(
    val id: String,
    /** Position in the diagram's node list, in order of first mention. */
    val index: Int,
)
