package pele.layout

/**
 * Holds node, label and level values as flat double arrays, plus routes and a CompoundResult.
 */
internal class Snapshot(val nodes: DoubleArray, val routes: List<List<Double>>, val labels: DoubleArray, val levels: DoubleArray, val total: CompoundResult)
