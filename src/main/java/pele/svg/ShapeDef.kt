package pele.svg

/** A node shape: its size and its outline path drawn around the center, plus
 *  the constraints the label needs — the side inset and the span. */
internal class ShapeDef(
    val size: (w: Double, h: Double) -> ShapeSize,
    val draw: (w: Double, h: Double, attrs: String, ext: String) -> String,
    val inset: ((w: Double, h: Double, side: Int, pad: Double) -> Double)? = null,
    val span: ((w: Double, h: Double, horizontal: Boolean) -> Double)? = null,
    /** The shape is drawn without a label. */
    val noLabel: Boolean = false,
    /** A decoration with no box of its own. */
    val bare: Boolean = false,
)
