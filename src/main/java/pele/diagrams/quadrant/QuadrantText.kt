package pele.diagrams.quadrant

/** A label with its render type. */
class QuadrantText(
    var text: String,
    val type: String,
)
