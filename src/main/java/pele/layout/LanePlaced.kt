package pele.layout

/** The result of laning: the canvas size, the routed entries, the margins, and the placement work. */
internal class LanePlaced(
    val width: Double,
    val height: Double,
    val routed: IntArray,
    val margins: IntArray,
    val work: Double,
)
