/*
 * Holds mutable radar display settings, of which only max may be null.
 */
package pele.diagrams.radar

class RadarOptions(
    var showLegend: Boolean,
    var ticks: Double,
    var max: Double?,
    var min: Double,
    var graticule: String,
)
