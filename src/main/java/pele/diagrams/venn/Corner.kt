package pele.diagrams.venn

/** A pairwise circle intersection record. */
private class Corner(
    val x: Double,
    val y: Double,
    val a: Circle,
    val b: Circle,
)
