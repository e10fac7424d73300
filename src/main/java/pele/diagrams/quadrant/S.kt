/*
 * Gives each lexer state a fixed integer id, counting up from INITIAL at 0 with no gaps, so states
 * can be stored and compared as plain Ints.
 */
package pele.diagrams.quadrant

// Lexer state IDs of the quadrant-chart grammar.
internal object S {
  const val INITIAL = 0
  const val title = 1
  const val acc_title = 2
  const val acc_descr = 3
  const val acc_descr_multiline = 4
  const val string = 5
  const val md_string = 6
  const val class_name = 7
  const val point_start = 8
  const val point_x = 9
  const val point_y = 10
}
