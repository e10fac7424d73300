package pele.diagrams.c4

/**
 * Private to this file; the fields are fixed, though the points array stays mutable.
 */
private class Way(val points: DoubleArray, val side: Int, val p0: Double, val p1: Double, val step: Int)
