package pele.diagrams.c4

/**
 * The fields are fixed, though the points array stays mutable.
 */
internal class Way(val points: DoubleArray, val side: Int, val p0: Double, val p1: Double, val step: Int)
