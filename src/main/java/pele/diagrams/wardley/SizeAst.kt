package pele.diagrams.wardley

/**
 * A `size [width, height]` statement, both values integers.
 */
class SizeAst(val width: Double, val height: Double)
