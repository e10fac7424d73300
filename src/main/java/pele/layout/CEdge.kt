package pele.layout

/**
 * Routes are read in steps of three; only each step's first two values, x then y, are used.
 */
class CEdge(
    var src: Int,
    var dst: Int,
    var minlen: Double,
    var labelW: Double,
    var labelH: Double,
    var route: MutableList<Double> = mutableListOf(),
    var labelX: Double = 0.0,
    var labelY: Double = 0.0,
)
