package pele.svg

/** A filled shape: its bounding box and its SVG markup. */
class Fill(
    val box: DoubleArray,
    /** The SVG markup of the shape. */
    val shape: String
)
