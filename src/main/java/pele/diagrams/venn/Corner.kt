package pele.diagrams.venn

/** A pairwise circle intersection record. */
internal class Corner(
    val x: Double,
    val y: Double,
    val a: Circle,
    val b: Circle,
)
