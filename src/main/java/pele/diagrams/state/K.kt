/*
 * Assigns the integer codes 0 through 10 to kinds of state-diagram node, visible only in this
 * file.
 */
package pele.diagrams.state

private object K {
  const val State = 0
  const val Described = 1
  const val Start = 2
  const val End = 3
  const val Choice = 4
  const val Fork = 5
  const val Join = 6
  const val Note = 7
  const val Composite = 8
  const val Region = 9
  const val Hidden = 10
}
