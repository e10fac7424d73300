/*
 * Holds a plot's type, title, string-keyed nullable values and optional point labels.
 */
package pele.diagrams.xychart

class Plot(
  val type: String,
  val title: String,
  val data: List<Pair<String, Double?>>,
  var pointLabels: List<String>? = null,
)
