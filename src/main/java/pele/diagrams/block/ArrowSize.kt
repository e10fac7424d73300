package pele.diagrams.block

/** Size of one arrow shape plus the offset of its label (result of [arrowSize]). */
class ArrowSize(val w: Double, val h: Double, val dx: Double, val dy: Double)
