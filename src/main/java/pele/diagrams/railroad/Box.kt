package pele.diagrams.railroad

/** One laid-out node of a railroad diagram. */
internal class Box(
    /** The box's kind. */
    val kind: Int,
    /** The box's width. */
    val width: Double,
    /** The distance from the baseline to the top of the box. */
    val up: Double,
    /** The distance from the baseline to the bottom of the box. */
    val down: Double,
    /** The laid-out child boxes. */
    val kids: List<Box>,
    /** The box's text. */
    val text: String,
    /** The box's id. */
    val id: String,
    val reach: Double,
)
