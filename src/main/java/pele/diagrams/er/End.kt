package pele.diagrams.er

// -- Edge routing ----------------------------------------------------------
internal class End(val route: List<Double>, val at: Int, val toward: Double)
