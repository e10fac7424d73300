/*
 * Gives each token kind a distinct integer id, numbered consecutively from END at 0 through
 * SHAPE_DATA at 13.
 */
package pele.diagrams.common

/** Token kind ids. */
object T {
  const val END        = 0
  const val ERROR      = 1
  const val SPACELINE  = 2

  const val NL         = 3
  const val EOF        = 4
  const val KEYWORD    = 5
  const val SPACELIST  = 6

  const val ICON       = 7
  const val CLASS      = 8

  const val NODE_DSTART = 9
  const val NODE_ID    = 10
  const val NODE_DESCR = 11
  const val NODE_DEND  = 12

  const val SHAPE_DATA  = 13
}
