package pele.diagrams.treeview

import pele.text.Label

/** One flattened tree row: a node positioned on its stem. */
internal class Row(
    val node: TreeNode,
    val x: Double,
    val cy: Double,
    val icon: String?,
    val text: String,
    val labelX: Double,
    val highlighted: Boolean,
    val label: Label?,
    val description: Label?,
    val top: Double,
    val height: Double,
)
