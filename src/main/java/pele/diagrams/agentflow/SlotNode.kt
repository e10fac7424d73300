package pele.diagrams.agentflow

/**
 * Any graph node the agent-flow slot logic reads/writes colour/kind on.
 */
interface SlotNode {
    /**
     * Shape is read-only and nullable here, unlike in ShapedNode.
     */
    val id: String
    val shape: String?
    val isGroup: Boolean?
    var colorIndex: Int?
    var kind: String?
}
