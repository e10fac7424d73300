package pele.diagrams.radar

/**
 * A point in the chart's centre-origin coordinates (or a unit direction along an axis).
 */
internal class Point(val x: Double, val y: Double)
