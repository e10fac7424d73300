package pele.layout

/** A candidate route: its points, its cost, and the lane it takes. */
internal class Around(val pts: DoubleArray, val cost: Double, val lane: Int)
