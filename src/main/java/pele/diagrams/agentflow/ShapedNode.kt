package pele.diagrams.agentflow

/** Duck-typed view used by normaliseNodeShapes. */
interface ShapedNode {
    /**
     * Writable so normaliseNodeShapes can replace the value in place.
     */
    var shape: String
    val isGroup: Boolean?
    val id: String
}
