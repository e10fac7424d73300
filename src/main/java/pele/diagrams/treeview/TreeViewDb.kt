package pele.diagrams.treeview

class TreeViewDb {
    /**
     * Starts at 1 because id 0 belongs to the synthetic root.
     */
    var count: Int = 1
    /**
     * Level -1 sits below any real indent, so the root is never popped from the stack.
     */
    val root: TreeNode = TreeNode(
        id = 0,
        level = -1.0,
        name = "/",
        nodeType = "directory",
    )
    /**
     * Holds the open ancestor chain from the root to the last inserted node.
     */
    private val stack = mutableListOf(root)

    /**
     * Inserts an item under the nearest shallower ancestor. Entries on the
     * stack at equal or deeper indentation are closed first.
     */
    fun addNode(
        level: Double,
        name: String,
        nodeType: String,
        cssClass: String? = null,
        icon: String? = null,
        description: String? = null,
    ) {
        // Pops siblings and deeper nodes; for example, with levels 0, 2, 4 open, a new level 2
        // pops 4 and 2.
        while (level <= stack.last().level) {
            stack.removeAt(stack.lastIndex)
        }
        val node = TreeNode(
            id = count++,
            level = level,
            name = name,
            nodeType = nodeType,
            icon = icon,
            cssClass = cssClass,
            description = description,
        )
        // Parent is the nearest open node with a strictly smaller level.
        stack.last().children.add(node)
        stack.add(node)
    }
}
