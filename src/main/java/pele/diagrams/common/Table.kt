package pele.diagrams.common

/**
 * starting may hold null entries, so a lookup there can yield no array.
 */
private class Table(val starting: Array<IntArray?>, val every: IntArray, val longer: List<IntArray>)
