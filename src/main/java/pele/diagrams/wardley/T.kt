/*
 * Assigns each token kind a distinct Int code, numbered consecutively from 0 to 38.
 */
package pele.diagrams.wardley

/**
 * As const Ints, the codes work in when branches and as array indices. A new kind needs an unused
 * value, such as 39, to stay distinct.
 */
internal object T {
  const val lbracket = 0
  const val comma = 1
  const val rbracket = 2
  const val at = 3
  const val slash = 4
  const val lparen = 5
  const val rparen = 6
  const val minus = 7
  const val lbrace = 8
  const val rbrace = 9
  const val number = 10
  const val arrow = 11
  const val linkPort = 12
  const val linkArrow = 13
  const val linkLabel = 14
  const val strategy = 15
  const val wardley = 16
  const val size = 17
  const val evolution = 18
  const val anchor = 19
  const val component = 20
  const val label = 21
  const val inertia = 22
  const val evolve = 23
  const val pipeline = 24
  const val note = 25
  const val annotations = 26
  const val annotation = 27
  const val accelerator = 28
  const val deaccelerator = 29
  const val name = 30
  const val ws = 31
  const val accDescr = 32
  const val accTitle = 33
  const val title = 34
  const val int = 35
  const val string = 36
  const val id = 37
  const val newline = 38
}
