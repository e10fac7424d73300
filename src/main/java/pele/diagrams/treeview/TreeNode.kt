/*
 * A tree node holds its name, type, optional icon, class and description, plus an ordered mutable
 * list of children.
 */
package pele.diagrams.treeview

class TreeNode(
    val id: Int,
    val level: Double,
    val name: String,
    val nodeType: String,
    val icon: String? = null,
    val cssClass: String? = null,
    val description: String? = null,
    val children: MutableList<TreeNode> = ArrayList(),
)
