package pele.diagrams.mindmap

/**
 * A node in the mindmap tree.
 *
 * @property id Global, monotonically incrementing per parser instance (deterministic).
 * @property level Indent level relative to the document's first node.
 * @property type Shape constant from [getType].
 * @property isRoot True for the single root node.
 * @property section Palette index for first-level branches; inherited by descendants.
 */
class MindmapNode(
    val id: Int,
    val nodeId: String,
    val level: Int,
    val descr: String,
    val type: Int,
    val children: MutableList<MindmapNode>,
    val isRoot: Boolean,
    var section: Int? = null,
    var `class`: String? = null,
    var icon: String? = null,
)
