/*
 * numbers for the lexer's start conditions, one per lexing mode, each a distinct int from 0 to 15.
 */
package pele.diagrams.block

// block: lexer start conditions
private object S {
  const val INITIAL = 0
  const val string = 1
  const val md_string = 2
  const val NODE = 3
  const val BLOCK_ARROW = 4
  const val ARROW_DIR = 5
  const val LLABEL = 6
  const val CLASSDEF = 7
  const val CLASSDEFID = 8
  const val CLASS = 9
  const val CLASS_STYLE = 10
  const val STYLE_STMNT = 11
  const val STYLE_DEFINITION = 12
  const val acc_title = 13
  const val acc_descr = 14
  const val acc_descr_multiline = 15
}
