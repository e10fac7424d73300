package pele.layout

/**
 * Routes are flattened as (x, y, axis) triples. A point's axis tells how the step into it is traced
 * when not drawn straight: 0 runs along y (vertically), any other value along x.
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
