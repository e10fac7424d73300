package pele.diagrams.agentflow

/** A graph node with its label, shape, styling and link data. */
class GraphNode(
    override val id: String,
    var label: String?,
    var labelType: String,
    override var shape: String,
    override val isGroup: Boolean,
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
) : SlotNode, ShapedNode
