/*
 * Builds the mindmap tree as the outline parser reports nodes in parse order. A stack of open
 * nodes, one per ancestor, gives each new node its parent from its relative indent, and
 * decorateNode changes only the most recently added node.
 */
package pele.diagrams.mindmap

import pele.PeleError
import pele.PeleErrorCode
import pele.PeleErrorInfo
import pele.diagrams.common.Decoration
import pele.diagrams.common.OutlineDb

/**
 * The parser's mutable builder for a mindmap. Indentation builds the tree, but
 * `id` is a *global* counter (assigned in parse order, not render order).
 */
class MindmapDb : MindmapModel, OutlineDb {
    override val type = "mindmap"
    override var title: String? = null
    override val nodes: MutableList<MindmapNode> = mutableListOf()

    private var baseLevel = 0
    private val open: MutableList<MindmapNode> = mutableListOf()

    override fun getType(start: String, end: String): Int = pele.diagrams.common.getType(start, end)

    override fun addNode(level: Int, id: String, descr: String, type: Int, shapeData: String?) {
        val isRoot = nodes.isEmpty()
        // The first node fixes the base indent; e.g. a root at indent 4 and a child at indent 8
        // store levels 0 and 4.
        if (isRoot) baseLevel = level
        val relative = level - baseLevel

        var depth = open.size
        // Pops entries at or deeper than the new level: open levels [0, 2, 4] and a new level of 2
        // leave depth 1, so the root becomes the parent.
        while (depth > 0 && open[depth - 1].level >= relative) depth--
        val parent = open.getOrNull(depth - 1)

        // A parent is missing only when a later node is indented no deeper than the root.
        if (parent == null && !isRoot) {
            throw PeleError(
                "There can be only one root. No parent could be found for (\"$descr\")",
                PeleErrorCode.SEMANTIC,
                PeleErrorInfo("mindmap"),
            )
        }

        val node = MindmapNode(
            id = nodes.size,
            nodeId = id,
            level = relative,
            descr = descr,
            type = type,
            children = mutableListOf(),
            isRoot = isRoot,
        )
        if (parent != null) {
            // First-level branches cycle through 11 palette sections; deeper nodes inherit.
            node.section = if (parent.isRoot) parent.children.size % 11 else parent.section
            parent.children.add(node)
        }

        // The new node replaces the popped entries, so following deeper lines attach under it.
        while (open.size > depth) open.removeAt(open.size - 1)
        open.add(node)
        nodes.add(node)
    }

    override fun decorateNode(decoration: Decoration) {
        val node = nodes.getOrNull(nodes.size - 1) ?: return
        if (!decoration.icon.isNullOrEmpty()) node.icon = decoration.icon
        if (!decoration.`class`.isNullOrEmpty()) node.`class` = decoration.`class`
    }
}
