/*
 * Holds a mutable list of Double route values with an Int at and a Double toward.
 */
package pele.diagrams.usecase

internal class End(val route: MutableList<Double>, val at: Int, val toward: Double)
