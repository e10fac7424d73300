/*
 * A parsed tree diagram: an optional title, accessibility texts, and a row list that starts empty.
 */
package pele.diagrams.treeview

class TreeViewAst(
    var title: String? = null,
    var accTitle: String? = null,
    var accDescr: String? = null,
    val nodes: MutableList<TreeNodeAst> = mutableListOf(),
)
