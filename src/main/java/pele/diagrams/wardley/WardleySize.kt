package pele.diagrams.wardley

/**
 * The canvas size set by a `size` statement, in pixels.
 */
class WardleySize(val width: Double, val height: Double)
