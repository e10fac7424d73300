package pele.diagrams.quadrant

/** A plotted point with its resolved style. */
class QuadrantPoint(
    val x: Double,
    val y: Double,
    val text: QuadrantText,
    val className: String,
    radius: Double?,
    color: String?,
    strokeColor: String?,
    strokeWidth: String?,
) : PointStyle(radius, color, strokeColor, strokeWidth)
