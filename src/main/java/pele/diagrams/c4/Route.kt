package pele.diagrams.c4

/**
 * All fields are read-only, though the contents of the points array can still change.
 */
class Route(
    val d: String,
    val sx: Double, val sy: Double, val sdx: Double, val sdy: Double,
    val ex: Double, val ey: Double, val edx: Double, val edy: Double,
    val x0: Double, val y0: Double, val x1: Double, val y1: Double,
    val nx: Double, val ny: Double,
    val lean: Double, val room: Double,
    val points: DoubleArray,
)
