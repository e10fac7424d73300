/*
 * Pairs a TreeNode with an integer depth and a boolean slot flag.
 */
package pele.diagrams.treeview

internal class Pending(val node: TreeNode, val depth: Int, val slot: Boolean)
