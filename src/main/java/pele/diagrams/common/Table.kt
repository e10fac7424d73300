package pele.diagrams.common

/**
 * longer may hold null entries, so a lookup there can yield no array.
 */
internal class Table(val starting: Array<IntArray>, val every: IntArray, val longer: List<IntArray?>)
