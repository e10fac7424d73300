package pele.svg

/** The view a vertex shape reads. */
interface ShapeView {
    /**
     * Shape name and box size are all a vertex shape reads.
     */
    val shape: String; val w: Double; val h: Double
}
