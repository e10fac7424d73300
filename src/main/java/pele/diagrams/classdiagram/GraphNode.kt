package pele.diagrams.classdiagram

/** A graph node: a class box, a namespace group, a note, or a lollipop interface.
 *  [parentId] is the declared id of the enclosing group; [parent] resolves that id to the node index. */
class GraphNode(
    val id: String,                 // node id (class id / namespace id / note id / interface id)
    val label: String,
    val isGroup: Boolean,           // namespace (rect) vs leaf
    val shape: String,              // "classBox" | "rect" | "note" | "interface"
    val parentId: String?,          // declared parent namespace id, null for interfaces and flat groups
    var parent: Int,                // -1 → root
    val classNode: ClassNode? = null,
    val colorIndex: Int? = null,    // 0..classCount-1 for class nodes
)
