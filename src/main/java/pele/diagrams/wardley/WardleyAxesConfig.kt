/*
 * Axis labels and stages. The null fields let WardleyBuilder.setAxes merge partial settings.
 */
package pele.diagrams.wardley

class WardleyAxesConfig(
  val xLabel: String? = null,
  val yLabel: String? = null,
  val stages: List<String>? = null,
  val stageBoundaries: List<Double>? = null,
)
