/*
 * Holds one curve's name, display label and numeric entry values.
 */
package pele.diagrams.radar

class RadarCurve(
    val name: String,
    val label: String,
    val entries: List<Double>,
)
