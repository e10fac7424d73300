package pele.diagrams.wardley

/**
 * A map position in percent: x is evolution and y visibility, both 0-100 with 0 at the bottom left.
 */
class WardleyPoint(val x: Double, val y: Double)
