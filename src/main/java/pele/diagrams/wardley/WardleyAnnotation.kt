/*
 * Numbered annotation placed at one or more points, with optional text.
 */
package pele.diagrams.wardley

class WardleyAnnotation(
  val number: Double,
  val coordinates: List<WardleyPoint>,
  val text: String? = null,
)
