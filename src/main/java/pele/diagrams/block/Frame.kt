/*
 * Holds a flattened block list with a cursor, parent, collected children and column count.
 */
package pele.diagrams.block

internal class Frame(
  val list: List<Block>, var at: Int, val parent: Block,
  val children: MutableList<Block>, val columns: Double,
)
