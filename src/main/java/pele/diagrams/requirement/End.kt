package pele.diagrams.requirement

/** One end of an edge route. */
internal class End(val route: MutableList<Double>, val at: Int, val toward: Double)
