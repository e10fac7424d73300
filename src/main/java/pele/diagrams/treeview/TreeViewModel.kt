/*
 * A finished tree ready for rendering, with its root node and count; accTitle and accDescr fulfil
 * Accessible.
 */
package pele.diagrams.treeview

import pele.svg.Accessible

class TreeViewModel(
    val type: String,
    val title: String?,
    override val accTitle: String?,
    override val accDescr: String?,
    val root: TreeNode,
    val count: Int,
) : Accessible
