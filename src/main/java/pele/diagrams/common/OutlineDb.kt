package pele.diagrams.common

// Receiver for the nodes of an outline: resolves a shape type from its start and
// end markers, adds nodes by level, and applies a decoration to a node.
interface OutlineDb {
    fun getType(start: String, end: String): Int

    /**
     * [level] sets the node's depth in the outline, and [type] is a shape code, which may be a
     * value from [getType].
     */
    fun addNode(level: Int, id: String, descr: String, type: Int, shapeData: String? = null)

    fun decorateNode(decoration: Decoration)
}
