package pele.diagrams.agentflow

/** A graph node with its label, shape, styling and link data. */
class GraphNode(
    override val id: String,
    var label: String?,
    var labelType: String,
    override var shape: String,
    private val isGroup: Boolean,
    var parentId: String?,
    var cssStyles: List<String>,
    var cssCompiledStyles: List<String>,
    var cssClasses: String,
    var dir: String?,
    var link: String? = null,
    var linkTarget: String? = null,
    var tooltip: String? = null,
    override var colorIndex: Int? = null,
    override var kind: String? = null,
    var metadata: Map<String, Any?>? = null,
) : SlotNode, ShapedNode {
    /**
     * The constructor flag is private and exposed only through this method, so the SlotNode and
     * ShapedNode contracts read group status through a call rather than a property.
     */
    override fun isGroup(): Boolean = isGroup
}
