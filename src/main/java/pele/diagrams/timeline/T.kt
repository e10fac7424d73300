/*
 * Token ids shared by the lexer and the parser; each value must equal its index in `TOKEN_NAMES`,
 * which the parser looks up for error messages.
 */
package pele.diagrams.timeline

/** Token-stream constants for the timeline LALR grammar. */
object T {
  const val END = 0
  const val EOF = 1
  const val INVALID = 2
  const val NEWLINE = 3
  const val timeline = 4
  const val timeline_lr = 5
  const val timeline_td = 6
  const val title = 7
  const val acc_title = 8
  const val acc_title_value = 9
  const val acc_descr = 10
  const val acc_descr_value = 11
  const val acc_descr_multiline_value = 12
  const val section = 13
  const val period = 14
  const val event = 15
}
