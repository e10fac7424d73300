/*
 * Integer constants naming token kinds, numbered 0 through 6.
 */
package pele.diagrams.ishikawa

object T {
  const val END = 0
  const val EOF = 1
  const val SPACELINE = 2
  const val NL = 3
  const val ISHIKAWA = 4
  const val SPACELIST = 5
  const val TEXT = 6
}
