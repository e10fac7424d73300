/*
 * Holds a stage name with an optional boundary and second name.
 */
package pele.diagrams.wardley

class StageAst(
  val name: String,
  var boundary: Double? = null,
  var secondName: String? = null,
)
