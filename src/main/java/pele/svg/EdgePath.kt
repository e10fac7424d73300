package pele.svg

/** The rendered route of one edge: its path data `d` plus its start and end points and directions. */
class EdgePath(
    val d: String,
    /** The route values the path was built from, if any. */
    val tokens: List<Double>? = null,
    val sx: Double, val sy: Double, val sdx: Double, val sdy: Double,
    val ex: Double, val ey: Double, val edx: Double, val edy: Double
)
