package pele.diagrams.requirement

/** One end of an edge route. */
internal class End(val route: List<Double>, val at: Int, val toward: Double)
