package pele.diagrams.quadrant

/** A resolved point/class style. */
open class PointStyle(
    var radius: Double? = null,
    var color: String? = null,
    var strokeColor: String? = null,
    var strokeWidth: String? = null,
)
