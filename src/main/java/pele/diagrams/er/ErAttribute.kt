/*
 * One attribute row of an entity; addAttributes substitutes empty keys and comment for nulls.
 */
package pele.diagrams.er

class ErAttribute(
  val type: String,
  val name: String,
  val keys: List<String>,
  val comment: String,
)
