package pele.diagrams.architecture

/**
 * One end of an edge: its position (`x`, `y`), its direction (`dx`, `dy`), the route points
 * `x0,y0` and `x1,y1`, a `gap`, and whether it is wired.
 */
internal data class Port(
    var x: Double,
    var y: Double,
    val dx: Double,
    val dy: Double,
    var x0: Double,
    var y0: Double,
    var x1: Double,
    var y1: Double,
    var gap: Double,
    var wire: Boolean,
)
