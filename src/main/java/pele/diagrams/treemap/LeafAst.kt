/*
 * Leaf entry of the treemap AST: a name, a numeric value and an optional class.
 */
package pele.diagrams.treemap

class LeafAst(
  override val name: String,
  val value: Double,
  override var classSelector: String? = null,
) : TreemapItemAst()
