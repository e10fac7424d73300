/*
 * Tags a span with a kind string, a generated flag and an optional label.
 */
package pele.diagrams.usecase

internal class Origin(
  val kind: String,
  val span: IntArray,
  val generated: Boolean,
  val label: String? = null,
)
