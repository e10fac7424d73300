package pele.svg

/** A shape's drawn size plus the y offset of its label anchor from the node
 *  center. */
class ShapeSize(val w: Double, val h: Double, val dy: Double)
