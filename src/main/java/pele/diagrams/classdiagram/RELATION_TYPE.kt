/*
 * Names integer codes 0 through 4, one per constant.
 */
package pele.diagrams.classdiagram

object RELATION_TYPE {
  const val AGGREGATION = 0
  const val EXTENSION = 1
  const val COMPOSITION = 2
  const val DEPENDENCY = 3
  const val LOLLIPOP = 4
}
