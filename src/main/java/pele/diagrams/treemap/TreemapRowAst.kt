/*
 * Row variant pairing an item AST with an optional numeric indent.
 */
package pele.diagrams.treemap

class TreemapRowAst(var indent: Double? = null, val item: TreemapItemAst) : TreemapRowsAst()
