/*
 * Gives each token kind of the lexer a fixed integer id, counting up from END at 0 to EOF at 41
 * with no gaps or repeats, so tokens can be stored and compared as plain Ints.
 */
package pele.diagrams.quadrant

// Token types of the quadrant-chart lexer.
object T {
  const val END = 0
  const val ERROR = 1
  const val NEWLINE = 2
  /**
   * Some lowercase names here, such as title and point_x, match state names in S, but their
   * numbers differ (title is 3 here and 1 there), so the two sets must never be mixed.
   */
  const val title = 3
  const val title_value = 4
  const val acc_title = 5
  const val acc_title_value = 6
  const val acc_descr = 7
  const val acc_descr_value = 8
  const val acc_descr_multiline_value = 9
  const val X_AXIS = 10
  const val Y_AXIS = 11
  const val DELIMITER = 12
  const val QUADRANT_1 = 13
  const val QUADRANT_2 = 14
  const val QUADRANT_3 = 15
  const val QUADRANT_4 = 16
  const val CLASSDEF = 17
  const val MD_STR = 18
  const val STR = 19
  const val class_name = 20
  const val point_start = 21
  const val point_x = 22
  const val point_y = 23
  const val QUADRANT = 24
  const val ALPHA = 25
  const val UNICODE_TEXT = 26
  const val COLON = 27
  const val PLUS = 28
  const val COMMA = 29
  const val EQUALS = 30
  const val MULT = 31
  const val BRKT = 32
  const val UNDERSCORE = 33
  const val DOT = 34
  const val AMP = 35
  const val MINUS = 36
  const val NUM = 37
  const val SPACE = 38
  const val SEMI = 39
  const val PUNCTUATION = 40
  const val EOF = 41
}
