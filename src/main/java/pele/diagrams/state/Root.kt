/*
 * Holds an id and a replaceable, nullable list of statements.
 */
package pele.diagrams.state

internal class Root(
  val id: String,
  var doc: MutableList<Any>?,
)
