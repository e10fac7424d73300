/*
 * Gives each token kind of the architecture diagram lexer its own integer id, 0 through 25 in
 * declaration order. Because the object is private, these constants are visible only inside this
 * file.
 */
package pele.diagrams.architecture

/** Token type ids for architecture diagrams. */
private object TokenType {

  const val header: Int = 0

  const val junction: Int = 1

  const val service: Int = 2

  const val column: Int = 3

  const val group: Int = 4

  const val align: Int = 5

  const val row: Int = 6

  const val dashes: Int = 7

  /**
   * Backticks are needed because in is a Kotlin keyword.
   */
  const val `in`: Int = 8

  const val colon: Int = 9

  const val dash: Int = 10

  const val direction: Int = 11

  const val arrowGroup: Int = 12

  const val into: Int = 13

  const val accDescr: Int = 14

  const val accTitle: Int = 15

  const val title: Int = 16

  const val string: Int = 17

  const val id: Int = 18

  const val newline: Int = 19

  const val whitespace: Int = 20

  const val yaml: Int = 21

  const val directive: Int = 22

  const val comment: Int = 23

  const val icon: Int = 24

  const val label: Int = 25
}
