/*
 * Entity keyed by name in ErDb; alias is set only while empty, and cssClasses is space-joined.
 */
package pele.diagrams.er

class ErEntity(
  val id: String,
  val label: String,
  var alias: String,
  val attributes: MutableList<ErAttribute>,
  var cssClasses: String,
  val cssStyles: MutableList<String>,
)
